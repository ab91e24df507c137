package de.melvinia.web.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.melvinia.lib.xml.XMLHelper;

public class ParentServletTest {
	@Test
	public void parametersXmlHoldsAllFourParameters() {
		String xml = ParentServlet.addParametersToXML(XMLHelper.buildOMElement("data", null, null), "c1", "integrated", "maximized", "/portal", "bob", "pw").toString();
		assertEquals("<data><contentID>c1</contentID><integrationMode>integrated</integrationMode><displayMode>maximized</displayMode><pathPortal>/portal</pathPortal></data>", xml);
	}
}
