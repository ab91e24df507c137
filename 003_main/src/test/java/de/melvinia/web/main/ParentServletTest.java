package de.melvinia.web.main;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

public class ParentServletTest {

	private static MockHttpServletRequest basic(String credentials){
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		return request;
	}

	@Test
	public void standardXmlCarriesSessionValues(){
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("guh_username", "bob");
		session.setAttribute("language", "de");
		session.setAttribute("device", "mobile");
		assertEquals("<data><username>bob</username><language>de</language><device>mobile</device></data>", ParentServlet.getStandardXML(session).toString());
	}

	@Test
	public void basicPasswordKeepsItsColons() throws Exception {
		assertEquals("se:cret", ParentServlet.getPassword(basic("bob:se:cret")));
		assertEquals("", ParentServlet.getPassword(basic("bob:")));
	}
}
