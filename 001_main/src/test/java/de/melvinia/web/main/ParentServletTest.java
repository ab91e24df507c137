package de.melvinia.web.main;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import de.melvinia.lib.xml.XMLHelper;

public class ParentServletTest
{
	private static MockHttpServletRequest basic(String credentials)
	{
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		return request;
	}

	@Test
	public void parametersXmlHoldsAllFourParameters()
	{
		String xml = ParentServlet.addParametersToXML(XMLHelper.buildOMElement("data", null, null), "c1", "integrated", "maximized", "/portal", "none", "v1").toString();
		assertEquals("<data><contentID>c1</contentID><integrationMode>integrated</integrationMode><displayMode>maximized</displayMode><pathPortal>/portal</pathPortal></data>", xml);
	}

	@Test
	public void basicPasswordKeepsItsColons() throws Exception
	{
		assertEquals("se:cret", ParentServlet.getPassword(basic("bob:se:cret")));
		assertEquals("", ParentServlet.getPassword(basic("bob:")));
	}
}
