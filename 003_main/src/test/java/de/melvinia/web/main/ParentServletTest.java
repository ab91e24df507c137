/*
 * Tests the static helpers of ParentServlet against Spring mock requests, responses and sessions,
 * without a servlet container. Stylesheets and files are written into a JUnit temporary folder,
 * and the helpers get its res/ path, so rendering and serving read real files. A second request
 * that shares only the first one's session shows which values are stored and reused. Credentials
 * arrive by session, parameter, header or Basic Authorization, optionally AES-encrypted under a
 * key hashed from a shared text, and one test fixes their order of precedence.
 */
package de.melvinia.web.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import de.melvinia.lib.xml.XMLHelper;

public class ParentServletTest {
	/**
	 * Text that encrypt hashes into the AES key; the tests pass the same value to getUser and
	 * getPassword so both sides derive one key.
	 */
	private static final String KEY = "portal-key";

	/**
	 * A new empty folder per test, removed afterwards, so tests cannot see each other's files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static MockHttpServletRequest header(String name, String value) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader(name, value);
		return request;
	}

	/**
	 * Shares only the session object with the earlier request and carries no parameters or
	 * headers, so results depend on stored values alone; getSession creates the session if there
	 * was none.
	 */
	private static MockHttpServletRequest sameSession(MockHttpServletRequest previous) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(previous.getSession());
		return request;
	}

	/**
	 * The credentials, usually user:password, are Base64 encoded from UTF-8 after the word Basic.
	 */
	private static String basic(String credentials) {
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	// encrypts as a portal does, by the scheme in the README
	private static String encrypt(String plain) throws Exception {
		// The first 16 of the 32 SHA-256 bytes form an AES-128 key, which the servlet must derive
		// the same way to decrypt.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(KEY.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// Padding fills whole 16-byte blocks, so "alice" (5 bytes) becomes 16 cipher bytes and 24
		// Base64 characters.
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	// writes a file below the temporary folder and returns the resource path res/ in it
	private String write(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		// Creates nested folders such as res/xsl/mobile first.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The result ignores name, so even a write into resX gives back the res/ path used by the
		// servlet.
		return folder.getRoot() + "/res/";
	}

	// a stylesheet with a named template "inc" that writes text
	private static String include(String text) {
		// text is placed in the template as it is and must be plain text or valid XSLT.
		return "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template name='inc'>" + text + "</xsl:template></xsl:stylesheet>";
	}

	// includes inc.xsl beside it and writes both markers and the data
	private static final String PAGE = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:include href='inc.xsl'/><xsl:output method='text'/>"
		+ "<xsl:template match='/'><xsl:call-template name='inc'/>|<!--PORTAL:LANGUAGE-->|<!--PORTAL:ENCODING-->|<xsl:value-of select='data'/></xsl:template></xsl:stylesheet>";

	@Test
	public void sendTextWritesThePageWithoutCaching() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The body must arrive unchanged as text/html, with no-cache and Expires 0 so it is
		// fetched again each time.
		ParentServlet.sendText("<p>hi</p>", response);
		assertEquals("<p>hi</p>", response.getContentAsString());
		assertEquals("text/html", response.getContentType());
		assertEquals("no-cache", response.getHeader("Cache-Control"));
		assertEquals("0", response.getHeader("Expires"));
	}

	@Test
	public void sendFileServesCssAsCssAndOtherFilesInline() throws Exception {
		write("res/logo.txt", "logo");
		// Both calls return the same path, so only the second is kept.
		String res = write("res/style.css", "body{}");
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The path info is resolved relative to res/.
		request.setPathInfo("/style.css");
		MockHttpServletResponse response = new MockHttpServletResponse();
		ParentServlet.sendFile(request, response, res);
		assertEquals("body{}", response.getContentAsString());
		assertEquals("text/css", response.getContentType());

		request.setPathInfo("/logo.txt");
		// A fresh response keeps the earlier body out of this check.
		response = new MockHttpServletResponse();
		ParentServlet.sendFile(request, response, res);
		assertEquals("logo", response.getContentAsString());
		// A file that is not CSS is sent inline instead of with the CSS type.
		assertEquals("inline", response.getHeader("Content-Disposition"));
	}

	@Test
	public void sendFileAnswers404ForAPathOutOfTheFolder() throws Exception {
		// The outside file exists, so the 404 can only come from the folder check.
		write("resX/secret.css", "secret");
		String res = write("res/style.css", "body{}");
		MockHttpServletRequest request = new MockHttpServletRequest();
		// res/../resX/secret.css points into the sibling resX.
		request.setPathInfo("/../resX/secret.css");
		MockHttpServletResponse response = new MockHttpServletResponse();
		ParentServlet.sendFile(request, response, res);
		assertEquals(404, response.getStatus());
		// No content may be written before the refusal.
		assertEquals("", response.getContentAsString());
	}

	@Test
	public void createPageUsesTheDevicesStylesheetAndReplacesTheLanguage() throws Exception {
		// inc.xsl beside page.xsl only resolves if the stylesheet is loaded with its own folder as
		// base.
		write("res/xsl/mobile/inc.xsl", include("page"));
		String res = write("res/xsl/mobile/page.xsl", PAGE);
		OMElement xml = XMLHelper.buildOMElement("data", "bob", null);
		// The stylesheet path is res + xsl/ + device + / + name + extension, here
		// res/xsl/mobile/page.xsl. Output fields: inc writes page, the language marker turns into
		// de/, the encoding marker comes out empty, and data yields bob.
		assertEquals("page|de/||bob", ParentServlet.createPage(xml, res, ".xsl", "page", "mobile", "de"));
		// The ampersand must appear literally in the text output.
		assertEquals("page|R&D/||bob", ParentServlet.createPage(xml, res, ".xsl", "page", "mobile", "R&D"));
	}

	@Test
	public void requestInfoListsParametersHeadersAndAuthorization() {
		MockHttpServletRequest request = header("Authorization", basic("bob:pw"));
		request.addParameter("contentID", "c1");
		request.addHeader("X-Portal", "p1");
		String info = ParentServlet.getRequestInfo(request);
		assertTrue(info.contains("Request parameters:\r\n\r\ncontentID: c1\r\n"));
		assertTrue(info.contains("X-Portal: p1\r\n"));
		// Lines end with CRLF, parameters follow their heading and a blank line, and the
		// Authorization value is shown still encoded.
		assertTrue(info.contains("Authentication header: Basic Ym9iOnB3\r\n"));
	}

	@Test
	public void deviceComesFromParameterSessionFirstMatchingRuleOrDefault() throws Exception {
		// A mobile agent fits both rules, and phone is expected, so the first match in document
		// order decides.
		OMElement devices = AXIOMUtil.stringToOM("<devices default='desktop'><d rValue='phone'>.*mobile.*</d><d rValue='tablet'>.*(mobile|tablet).*</d></devices>");
		MockHttpServletRequest request = header("user-agent", "Mobile");
		request.addParameter("device", "tv");
		// The parameter beats the user-agent rules.
		assertEquals("tv", ParentServlet.getDevice(request, devices));
		// Without parameter or user-agent the follow-up still gets tv, so it was stored in the
		// session.
		assertEquals("tv", ParentServlet.getDevice(sameSession(request), devices));

		// Foo MOBILE Bar matching .*mobile.* shows that case is ignored.
		assertEquals("phone", ParentServlet.getDevice(header("user-agent", "Foo MOBILE Bar"), devices));
		// If no rule matches, the default attribute is used.
		assertEquals("desktop", ParentServlet.getDevice(header("user-agent", "Foo"), devices));
		// With no rules and no default attribute the result is _default.
		assertEquals("_default", ParentServlet.getDevice(header("user-agent", "Foo"), AXIOMUtil.stringToOM("<devices/>")));
	}

	@Test
	public void languageComesFromParameterSessionHeaderOrEnglish() throws Exception {
		MockHttpServletRequest request = header("Accept-Language", "en-US");
		request.addParameter("language", "de");
		// The parameter beats Accept-Language.
		assertEquals("de", ParentServlet.getLanguage(request));
		assertEquals("de", ParentServlet.getLanguage(sameSession(request)));

		// Only the language part of the first header entry is expected back.
		assertEquals("de", ParentServlet.getLanguage(header("Accept-Language", "de-DE,de;q=0.9")));
		// Without parameter, session value or header the language is en.
		assertEquals("en", ParentServlet.getLanguage(new MockHttpServletRequest()));
	}

	@Test
	public void portalParametersFromTheRequestAreKeptInTheSession() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("contentID", "c1");
		request.addParameter("integrationMode", "integrated");
		request.addParameter("displayMode", "maximized");
		request.addParameter("pathPortal", "/portal");
		request.addParameter("verificationCode", "v1");
		MockHttpServletRequest next = sameSession(request);
		// An empty contentID is treated as absent, so the stored c1 still comes back.
		next.addParameter("contentID", "");
		for (MockHttpServletRequest each : new MockHttpServletRequest[] {request, next}) {
			assertEquals("c1", ParentServlet.getContentID(each));
			assertEquals("integrated", ParentServlet.getIntegrationMode(each));
			assertEquals("maximized", ParentServlet.getDisplayMode(each));
			assertEquals("/portal", ParentServlet.getPathPortal(each));
			assertEquals("v1", ParentServlet.getVerificationCode(each));
		}
	}

	@Test
	public void changedVerificationCodeReplacesTheStoredOne() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The session key is verificationcode in lower case, unlike the parameter name.
		request.getSession().setAttribute("verificationcode", "v1");
		request.addParameter("verificationCode", "v2");
		assertEquals("v2", ParentServlet.getVerificationCode(request));
		// The new value was also stored in the session.
		assertEquals("v2", ParentServlet.getVerificationCode(sameSession(request)));
	}

	@Test
	public void sessionWinsOverParameterOverHeaderOverBasicAuth() throws Exception {
		MockHttpServletRequest request = header("Authorization", basic("carol:pw3"));
		// With only a Basic header, it is split into user and password.
		assertEquals("carol", ParentServlet.getUser(request));
		assertEquals("pw3", ParentServlet.getPassword(request));
		request = header("Authorization", basic("carol:pw3"));
		request.addHeader("guh_username", "bob");
		request.addHeader("guh_password", "pw2");
		// A request carrying both Basic and the guh headers returns the headers.
		assertEquals("bob", ParentServlet.getUser(request));
		assertEquals("pw2", ParentServlet.getPassword(request));
		request = header("guh_username", "bob");
		request.addHeader("guh_password", "pw2");
		request.addParameter("guh_username", "alice");
		request.addParameter("guh_password", "pw1");
		// A request carrying headers and parameters returns the parameters.
		assertEquals("alice", ParentServlet.getUser(request));
		assertEquals("pw1", ParentServlet.getPassword(request));

		MockHttpServletRequest next = sameSession(request);
		next.addParameter("guh_username", "dave");
		next.addParameter("guh_password", "pw4");
		// The stored alice wins even though the follow-up sends dave as parameters, so once
		// credentials are in the session new ones are ignored.
		assertEquals("alice", ParentServlet.getUser(next));
		assertEquals("pw1", ParentServlet.getPassword(next));
		// With no credentials anywhere the result is null.
		assertNull(ParentServlet.getUser(new MockHttpServletRequest()));
	}

	@Test
	public void encryptedCredentialsComeBackPlain() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// User by parameter and password by header, each encrypted on its own; true turns
		// decryption on.
		request.addParameter("guh_username", encrypt("alice"));
		request.addHeader("guh_password", encrypt("pw1"));
		assertEquals("alice", ParentServlet.getUser(request, true, KEY));
		assertEquals("pw1", ParentServlet.getPassword(request, true, KEY));

		// For Basic the whole user:password text is encrypted and then Base64 encoded, so decoding
		// and decryption come before the split.
		request = header("Authorization", basic(encrypt("bob:pw2")));
		assertEquals("bob", ParentServlet.getUser(request, true, KEY));
		assertEquals("pw2", ParentServlet.getPassword(request, true, KEY));
	}

	@Test
	public void basicPasswordKeepsItsColons() throws Exception {
		// Only the first colon splits; later colons stay in the password.
		assertEquals("se:cret", ParentServlet.getPassword(header("Authorization", basic("bob:se:cret"))));
		// A trailing colon yields an empty password, not null.
		assertEquals("", ParentServlet.getPassword(header("Authorization", basic("bob:"))));
	}

	@Test
	public void standardXmlCarriesSessionValues(){
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("guh_username", "bob");
		session.setAttribute("language", "de");
		session.setAttribute("device", "mobile");
		// The guh_username attribute comes out as element username, while language and device keep
		// their names.
		assertEquals("<data><username>bob</username><language>de</language><device>mobile</device></data>", ParentServlet.getStandardXML(session).toString());
	}

	@Test
	public void parametersXmlHoldsTheParametersAndCredentials() {
		String xml = ParentServlet.addParametersToXML(XMLHelper.buildOMElement("data", null, null), "c1", "integrated", "maximized", "/portal", "bob", "pw").toString();
		// The six arguments become six elements in argument order, the last two named username and
		// password.
		assertEquals("<data><contentID>c1</contentID><integrationMode>integrated</integrationMode><displayMode>maximized</displayMode><pathPortal>/portal</pathPortal><username>bob</username><password>pw</password></data>", xml);
	}
}
