package de.melvinia.web.main;

import de.melvinia.lib.DP.DPHelper;
import de.melvinia.lib.config.ConfigHelper;
import de.melvinia.lib.xml.XMLHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

/**
 * This class has several used methods required by the server.
 */

public class ParentServlet extends HttpServlet {
	/**
	 * The constant which stands for <code>"none"</code>.
	 */
	protected final static String authenticationMode_NONE = "none";
	/**
	 * The constant which stands for <code>"verification"</code>.
	 */
	public final static String authenticationMode_VERIFICATION = "verification";
	/**
	 * The constant which stands for <code>"authentication"</code>.
	 */
	public final static String authenticationMode_AUTHENTICATION = "authentication";
	/**
	 * The constant which stands for <code>"standalone"</code>.
	 */
	protected final static String integrationMode_STANDALONE = "standalone";
	/**
	 * The constant which stands for <code>"integrated"</code>.
	 */
	protected final static String integrationMode_INTEGRATED = "integrated";
	/**
	 * The constant which stands for <code>"minimized"</code>.
	 */
	protected final static String displayMode_MINIMIZED = "minimized";
	/**
	 * The constant which stands for <code>"default"</code>.
	 */
	protected final static String displayMode_DEFAULT = "default";
	/**
	 * The constant which stands for <code>"maximized"</code>.
	 */
	protected final static String displayMode_MAXIMIZED = "maximized";
	private static final long serialVersionUID = 1L;
	
	/** path to config file **/
	protected String configpath = null;
	/** path to resources like XSL file **/
	protected String resourcepath = null;
	/** is true if the init was successful, otherwise false **/
	protected boolean initsuccess = false;
	/** current authentication mode of server **/
	public String authenticationMode = authenticationMode_NONE;
	/** is true if authentication is required for current actions, else false **/
	protected boolean  authRequired = false;
	/** is true if credentials are encrypted, otherwise false **/
	protected boolean decryptCredentials = true;
	
	/**
	 * This method sets the parameters and sends the transferred String.
	 * @param outstring the String which should be send
	 * @param response the HttpServletResponse where the String should be send in
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void sendText(String outstring, HttpServletResponse response) throws ServletException, IOException {
		// The encoding must be set before getWriter(), or the writer would not encode as UTF-8.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=utf-8");
		// Both headers ask clients and proxies not to cache the page.
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "0");
		PrintWriter out = response.getWriter();
		out.print(outstring);
		// Closing the writer commits the response, so nothing can be added after this call.
		out.close();
	}
	
	/**
	 * This method sets the parameters and sends the transferred String.
	 * @param outstring the String which should be send
	 * @param response the HttpServletResponse where the String should be send in
	 * @param filename the output filename
	 * @param ContentType the given Content Type
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void sendAttachment(String outstring, HttpServletResponse response, String filename, String ContentType) throws ServletException, IOException {
		// The filename is placed inside double quotes in the Content-Disposition header.
		response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		response.setContentType(ContentType);
		// The writer is taken after the content type, so it encodes with the charset given there.
		PrintWriter out = response.getWriter();
		out.print(outstring);
		out.close();
	}

	/**
	 * This method send the files and sets the headers depending on the FilePath.
	 * @param request the HttpServletRequest with the relative FilePath (request.getPathInfo())
	 * @param response the HttpServletResponse where the files should be send in
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void sendFile(HttpServletRequest request, HttpServletResponse response, String resourcepath) throws ServletException, IOException {
		String FilePath = request.getPathInfo();
		String fullFilePath = resourcepath + FilePath;
		// The containment check comes before reset(), so a rejected path leaves the response
		// untouched. A request without path info names no file.
		if (FilePath == null) {
			throw new FileNotFoundException(fullFilePath);
		}
		requireInsideBase(resourcepath, fullFilePath);
		// reset() drops any status, headers and buffered body set earlier, so only the headers
		// below reach the client.
		response.reset();
		// Stylesheets get an explicit content type. Every other file is sent inline with no
		// content type set here.
		if (FilePath.endsWith(".css")) {
			response.setContentType("text/css");
		} else {
			response.setHeader("Content-Disposition", "inline");
		}
		byte[] image = getFile(fullFilePath);
		OutputStream outputStream = response.getOutputStream();
		outputStream.write(image);
		outputStream.close();
	}

	/**
	 * This method offers a download
	 * @param response the HttpServletResponse
	 * @param filename the output filename
	 * @param download the data
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void sendDownload(HttpServletResponse response, String filename, byte[] download) throws ServletException, IOException {
		// Earlier headers and buffered output are discarded so only the download bytes are sent.
		response.reset();
		response.setHeader("Content-Disposition","attachment; filename= " + filename);	
		response.setHeader("Cache-Control", "no-cache"); //HTTP 1.1
		response.setHeader("Expires", "0"); //HTTP
		OutputStream outputStream = response.getOutputStream();
		outputStream.write(download);
		outputStream.close();
	}
	
	/**
	 * This method calls <code>transform()</code> to transform the given xml with the given xsl file.
	 * @param xml the xml file to transform
	 * @param resourcepath the path to the resources
	 * @param style the xsl file
	 * @param prefix the prefix (client-side) of the used xsl file
	 * @param browser the name of the browser with which the portal was opened
	 * @param language the used language
	 * @return the transformed xml file
	 * @throws Exception
	 */
	protected static String createPage(OMElement xml, String resourcepath, String style, String prefix, String browser, String language) throws Exception {
		return transform(xml, resourcepath, style, prefix, browser,language);
	}
	
	/**
	 * This method calls <code>transform()</code> to transform the given xml with the given xsl file.
	 * @param xml the xml file to transform
	 * @param resourcepath the path to the resources
	 * @param style the xsl file
	 * @param prefix the prefix (client-side) of the used xsl file
	 * @param browser the name of the browser with which the portal was opened
	 * @param language the used language
	 * @param encoding the used encoding
	 * @return the transformed xml file
	 * @throws Exception
	 */
	protected static String createPage(OMElement xml, String resourcepath, String style, String prefix, String browser, String language, String encoding) throws Exception {
		return transform(xml, resourcepath, style, prefix, browser,language, encoding);
	}

	/**
	 * This method reads a file from a path and makes it to a byte[]
	 * @param location the location of the file
	 * @return the data stored in a byte[]
	 * @throws IOException
	 */
	private static byte[] getFile(String location) throws IOException {
		byte[] result = null;
			File f = new File(location);
			// The buffer is sized from the file length in one step, so the length must fit in an
			// int.
			result = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(location);
			new DataInputStream(in).readFully(result);
			in.close();
		return result;
	}

	/**
	 * This method transforms the xml with the given xsl file
	 * @param xml the xml file to transform
	 * @param resourcepath the path to the resources
	 * @param style the xsl file
	 * @param prefix the prefix (client-side) of the used xsl file
	 * @param browser the name of the browser with which the portal was opened
	 * @param language the used language
	 * @return the transformed xml file
	 * @throws Exception
	 */
	private static String transform(OMElement xml, String resourcepath, String style, String prefix, String browser, String language) throws Exception {
		// Steps run in order: read the XSL, then replace the language marker, then transform. The
		// marker must be replaced before the XSL text is handed over.
		String renderxsl = getPageRenderXSL(resourcepath, style, prefix, browser);
		renderxsl = replaceLanguage(renderxsl, language);
		// The directory of the stylesheet, e.g. resourcepath "res/" with browser "_default" and
		// prefix "p/" gives "res/xsl/_default/p/". resourcepath must end with a slash.
		String path = resourcepath + "xsl/" + browser + "/" + prefix;
		return XMLHelper.transformFromXSLString(xml, renderxsl, path);
		}

	private static String transform(OMElement xml, String resourcepath, String style, String prefix, String browser, String language, String encoding) throws Exception {
			String renderxsl = getPageRenderXSL(resourcepath, style, prefix, browser);
			renderxsl = replaceLanguage(renderxsl, language);
			// The encoding marker is replaced after the language marker and before the transform.
			renderxsl = replaceEncoding(renderxsl, encoding);
			String path = resourcepath + "xsl/" + browser + "/" + prefix;
			return XMLHelper.transformFromXSLString(xml, renderxsl, path);
	}
	
	/**
	 * This method transforms the given <code>xml</code> with the given <code>style</code> to html/text
	 * 
	 * @param xml the xml file to transform
	 * @param resourcepath the path to the resources
	 * @param style the xsl file
	 * @param language the used language
	 * @return the xml file in html
	 * @throws Exception
	 */
	public static String transformMail(OMElement xml, String resourcepath, String style, String language) throws Exception {
		String renderxsl = getMailRenderXSL(resourcepath, style);
		renderxsl = replaceLanguage(renderxsl, language);
		// Mail stylesheets live under resourcepath + "mails/".
		String path = resourcepath + "mails/";
		return XMLHelper.transformFromXSLString(xml, renderxsl, path);
	}
	
	/**
	 * This method transforms the given <code>xml</code> with the given <code>style</code> to an exportable xml
	 * 
	 * @param xml the xml file to transform
	 * @param resourcepath the path to the resources
	 * @param style the xsl file
	 * @param language the used language
	 * @return the xml file in html
	 * @throws Exception
	 */
	public static String transformExport(OMElement xml, String resourcepath, String style, String language) throws Exception {
		String renderxsl = getExportRenderXSL(resourcepath, style);
		renderxsl = replaceLanguage(renderxsl, language);
		// Export stylesheets live under resourcepath + "exports/".
		String path = resourcepath + "exports/";
		return XMLHelper.transformFromXSLString(xml, renderxsl, path);
	}

	/**
	 * This method inserts the <code>language</code> as value into <code>renderxsl</code>.
	 * @param renderxsl the xsl file
	 * @param language the language
	 * @return the xsl file with inserted language
	 */
	private static String replaceLanguage(String renderxsl, String language) {
		// A slash is appended so the marker can serve as a path prefix, e.g. "de" becomes "de/".
		// The language may come from the request, so it is inserted as text, not as markup.
		language = language.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
		return renderxsl.replace("<!--PORTAL:LANGUAGE-->", language + "/");
	}
	
	/**
	 * This method inserts the <code>encoding</code> as value into <code>renderxsl</code>.
	 * @param renderxsl the xsl file
	 * @param encoding the encoding
	 * @return the xsl file with inserted encoding
	 */
	private static String replaceEncoding(String renderxsl, String encoding) {
		// Every occurrence of the marker is replaced with the encoding text as given.
		return renderxsl.replace("<!--PORTAL:ENCODING-->", encoding);
	}

	/**
	 * This method reads <code>style</code> and returns it.
	 * 
	 * @param resourcepath the path to the resources
	 * @param style the xsl file
	 * @param prefix the prefix (client-side) of the used xsl file
	 * @param browser the name of the browser with which the portal was opened
	 * 
	 * @return <code>style</code> as String
	 * 
	 * @throws IOException
	 */
	private static String getPageRenderXSL(String resourcepath, String style, String prefix, String browser) throws IOException {
		// Same layout as the transform path, with the style file name appended, e.g.
		// "res/xsl/_default/p/page.xsl".
		String file = resourcepath + "xsl/" + browser + "/" + prefix + style;
		// The check runs before the file is opened, so a style or prefix holding ".." that
		// resolves outside resourcepath ends as a FileNotFoundException instead of a read.
		requireInsideBase(resourcepath, file);
		File ffile = new File(file);
		byte[] buffer = new byte[(int) ffile.length()];
		BufferedInputStream f = null;
		f = new BufferedInputStream(new FileInputStream(file));
		f.read(buffer);
		f.close();
		// The bytes are decoded as UTF-8, the default encoding of XML.
		return new String(buffer, StandardCharsets.UTF_8);
	}

	/**
	 * This method reads <code>style</code> and returns it.
	 * 
	 * @param resourcepath the path to the resources
	 * @param style the xsl file
	 * 
	 * @return <code>style</code> as String
	 * 
	 * @throws IOException
	 */
	private static String getMailRenderXSL(String resourcepath, String style) throws IOException {
		String file = resourcepath + "mails/" + style;
		File ffile = new File(file);
		byte[] buffer = new byte[(int) ffile.length()];
		BufferedInputStream f = null;
		f = new BufferedInputStream(new FileInputStream(file));
		f.read(buffer);
		f.close();
		// The bytes are decoded as UTF-8, the default encoding of XML.
		return new String(buffer, StandardCharsets.UTF_8);
	}
	
	/**
	 * This method reads <code>style</code> and returns it.
	 * 
	 * @param resourcepath the path to the resources
	 * @param style the xsl file
	 * 
	 * @return <code>style</code> as String
	 * 
	 * @throws IOException
	 */
	private static String getExportRenderXSL(String resourcepath, String style) throws IOException {
		String file = resourcepath + "exports/" + style;
		File ffile = new File(file);
		byte[] buffer = new byte[(int) ffile.length()];
		BufferedInputStream f = null;
		f = new BufferedInputStream(new FileInputStream(file));
		f.read(buffer);
		f.close();
		// The bytes are decoded as UTF-8, the default encoding of XML.
		return new String(buffer, StandardCharsets.UTF_8);
	}
	
	/**
	 * Returns always a String with all request parameters, the authentication headers and a separator line
	 * Example:
	 * 		----------------------------------------------------------------------  
	 *  	Request parameters:
	 *
	 * 		someparameter: somevalue
	 *		someotherparameter: somevalue
	 * 		----------------------------------------------------------------------
	 * 		Request header:
	 * 
	 * 		someheader: somevalue
	 * 		----------------------------------------------------------------------
	 * 		Authentication header: ...
	 * 		----------------------------------------------------------------------
	 * 
	 * @return String
	 */
	protected static String getRequestInfo(HttpServletRequest request) {
		// Layout: separator, parameters, separator, all headers, separator, Authorization header,
		// separator. CRLF ends each line.
		String rValue = "\r\n" + getSeparator() + "\r\n";
		rValue += "Request parameters:\r\n\r\n";
		Enumeration<?> parameterNames = request.getParameterNames();
		String parameterName = null;
		String parameterValue = null;
		while (parameterNames.hasMoreElements()) {
			parameterName = (String) parameterNames.nextElement();
			// getParameter returns only the first value of a parameter that has several.
			parameterValue = request.getParameter(parameterName);
			rValue += parameterName + ": " + parameterValue + "\r\n";
		}
		rValue += getSeparator() + "\r\n";
		rValue += "Request header:\r\n\r\n";
		String headerName = null;
		String headerValue = null;
		Enumeration<?> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			headerName = (String) headerNames.nextElement();
			headerValue = request.getHeader(headerName);
			rValue += headerName + ": " + headerValue + "\r\n";
		}
		rValue += getSeparator() + "\r\n";
		// The Authorization header is also listed in the full header dump above.
		rValue += "Authentication header: " + request.getHeader("authorization") + "\r\n";
		rValue += getSeparator();
		return rValue;
	}
	
	/**
	 * This method finds out the used device/browser.
	 * @param request the HttpServletRequest, standardly <code>request</code>
	 * @param xml the xml file which contains the parameters
	 * @return the used device/browser or <code>_default</code> when not found.
	 */
	protected static String getDevice(HttpServletRequest request, OMElement xml) {
		// Sources are tried in order: request parameter, then session, then matching the
		// user-agent against the children of xml.
		String device = request.getParameter("device");
		if (device == null || device.equalsIgnoreCase("")) {
			device = (String) request.getSession(true).getAttribute("device");
			if (device == null || device.equalsIgnoreCase("")) {
				String line = request.getHeader("user-agent");
				// The "default" attribute of xml is the result when no child pattern matches.
				device = xml.getAttributeValue(new QName("default"));
				Matcher m;
				Iterator<?> omeChildren = xml.getChildElements();
				OMElement check = null;
				Boolean found = false;
				// Without a user-agent no rule can match, so the default stays.
				while (line != null && omeChildren.hasNext() && !found) {
					check = (OMElement) omeChildren.next();
					// Each child's text is a regular expression. matches() must cover the whole
					// user-agent, ignoring case, and the first matching child wins.
					Pattern p = Pattern.compile(check.getText(), Pattern.CASE_INSENSITIVE);
					m = p.matcher(line);
					if (m.matches()) {
						device = check.getAttributeValue(new QName("rValue"));
						found = true;
					}
				}
			}
		}
		// The value is stored even when null or empty, but such a value comes back as "_default".
		request.getSession(true).setAttribute("device", device);
		return (device != null && !device.equalsIgnoreCase("")) ? device : "_default";
	}
	
	/**
	 * This method finds out the used language
	 * @param request the HttpServletRequest, standardly <code>request</code>
	 * @return the used language or english when not found.
	 */
	protected static String getLanguage(HttpServletRequest request) {
		// Sources are tried in order: request parameter, then session, then the Accept-Language
		// header, then "en".
		String language = request.getParameter("language");
		if (language == null || language.equalsIgnoreCase("")) {
			language = (String) request.getSession(true).getAttribute("language");
			if (language == null || language.equalsIgnoreCase("")) {
				String acceptlanguage = request.getHeader("Accept-Language");
				if (acceptlanguage != null && !acceptlanguage.equals("")) {
					// Only the first two characters are kept, e.g. "de-DE,de;q=0.9" gives "de". A
					// header of two characters or fewer is used unchanged.
					if (acceptlanguage.length() > 2) {
						language = acceptlanguage.substring(0, 2);
					} else {
						language = acceptlanguage;
					}
				} else {
					language = "en";
				}
			}
		}
		// The chosen language is stored so later requests without a parameter keep it.
		request.getSession(true).setAttribute("language", language);
		return language;
	}
	
	/**
	 * This method finds out the used integration mode
	 * @param request the HttpServletRequest, standardly <code>request</code>
	 * @return the used integration mode or null when not found.
	 * @see #integrationMode_STANDALONE
	 * @see #integrationMode_INTEGRATED
	 */
	protected static String getIntegrationMode(HttpServletRequest request) {
		// A non-empty parameter wins over the session value.
		String integrationMode = request.getParameter("integrationMode");
		if (integrationMode == null || integrationMode.equalsIgnoreCase("")) {
			integrationMode = (String) request.getSession(true).getAttribute("integrationMode");
		}
		// A null result is stored as well. For a servlet session, setting null has the same effect
		// as removing the attribute.
		request.getSession(true).setAttribute("integrationMode", integrationMode);
		return integrationMode;
	}
	
	/**
	 * This method finds out the ID of the current content
	 * @param request the HttpServletRequest, standardly <code>request</code>
	 * @return the used contentID.
	 */
	protected static String getContentID(HttpServletRequest request) {
		// A non-empty parameter wins over the session value. Otherwise the session value is used,
		// which may be null.
		String contentID = request.getParameter("contentID");
		if (contentID == null || contentID.equalsIgnoreCase("")) {
			contentID = (String) request.getSession(true).getAttribute("contentID");
		}
		request.getSession(true).setAttribute("contentID", contentID);
		return contentID;
	}
	
	/**
	 * This method finds out the used display mode
	 * @param request the HttpServletRequest, standardly <code>request</code>
	 * @return the used display mode or null when not found.
	 * @see #displayMode_MINIMIZED
	 * @see #displayMode_DEFAULT
	 * @see #displayMode_MAXIMIZED
	 */
	protected static String getDisplayMode(HttpServletRequest request) {
		// A non-empty parameter wins over the session value. Otherwise the session value is used,
		// which may be null.
		String displayMode = request.getParameter("displayMode");
		if (displayMode == null || displayMode.equalsIgnoreCase("")) {
			displayMode = (String) request.getSession(true).getAttribute("displayMode");
		}
		request.getSession(true).setAttribute("displayMode", displayMode);
		return displayMode;
	}
	
	/**
	 * This method finds out the path to the portal
	 * @param request the HttpServletRequest, standardly <code>request</code>
	 * @return the path to the portal or null when not found.
	 */
	protected static String getPathPortal(HttpServletRequest request) {
		// A non-empty parameter wins over the session value. Otherwise the session value is used,
		// which may be null.
		String pathPortal = request.getParameter("pathPortal");
		if (pathPortal == null || pathPortal.equalsIgnoreCase("")) {
			pathPortal = (String) request.getSession(true).getAttribute("pathPortal");
		}
		request.getSession(true).setAttribute("pathPortal", pathPortal);
		return pathPortal;
	}
	
	/**
	 * This method finds out the username, if a username is contained in the request
	 * @param request the HttpServletRequest, standardly <code>request</code>
	 * @return the used username or null
	 */
	protected static String getUser(HttpServletRequest request) throws Exception {
		// Credentials are read without decryption.
		return getUser(request, false, "");
	}
	
	/**
	 * This method finds out the username, if a username is contained in the request
	 * @param request the HttpServletRequest, standardly <code>request</code>
	 * @param decryptCredentials
	 * @param decHash
	 * @return the used username or null
	 */
	protected static String getUser(HttpServletRequest request, boolean decryptCredentials, String decHash) throws Exception {
		String username = null;
		Boolean found = false;
		if (request.getParameter("guh_username") != null && !request.getParameter("guh_username").equalsIgnoreCase("")) {
			username = request.getParameter("guh_username");
			if (decryptCredentials) { username = ConfigHelper.decrypt(username, decHash); }
			found = true;
		}
		if (request.getHeader("guh_username") != null && !request.getHeader("guh_username").equalsIgnoreCase("")) {
			username = request.getHeader("guh_username");
			if (decryptCredentials) { username = ConfigHelper.decrypt(username, decHash); }
			found = true;
		} 
		// This check runs after the parameter and header checks and overwrites their result. The
		// order of precedence is Authorization header, then the guh_username header, then the
		// guh_username parameter.
		if (request.getHeader("Authorization") != null && !request.getHeader("Authorization").equalsIgnoreCase("")) {
			username = DPHelper.getDecodedAuthHeader(request);
			// Decryption is applied to the whole decoded "user:password" string before it is
			// split.
			if (decryptCredentials) { username = ConfigHelper.decrypt(username, decHash); }
			// Only the part before the first colon is the user, e.g. "bob:a:b" gives "bob".
			username = username.split(":")[0];
			found = true;
		}
		// The session value is read only when the request carries no credential. Any credential
		// found in the request replaces it.
		if (!found) {
			if (request.getSession(true).getAttribute("guh_username") != null) {
				username = (String) request.getSession(true).getAttribute("guh_username");
				found = true;
			}
		}
		if (found) {
			// The resolved name is written back so later requests without credentials reuse it.
			request.getSession(true).setAttribute("guh_username", username);
			return username;
		} else {
			return null;
		}
	}

	/**
	 * This method finds out the password, if a password is contained in the request
	 * @param request the HttpServletRequest, standardly <code>request</code>
	 * @return the used password or null
	 */
	protected static String getPassword(HttpServletRequest request) throws Exception {
		// Credentials are read without decryption.
		return getPassword(request, false, "");
	}
	
	/**
	 * This method finds out the password, if a password is contained in the request
	 * @param request the HttpServletRequest, standardly <code>request</code>
	 * @param decryptCredentials
	 * @param decHash
	 * @return the used password or null
	 */
	protected static String getPassword(HttpServletRequest request, boolean decryptCredentials, String decHash) throws Exception {
		String password = null;
		Boolean found = false;
		if (request.getParameter("guh_password") != null && !request.getParameter("guh_password").equalsIgnoreCase("")) {
			password = request.getParameter("guh_password");
			if (decryptCredentials) { password = ConfigHelper.decrypt(password, decHash); }
			found = true;
		}
		if (request.getHeader("guh_password") != null && !request.getHeader("guh_password").equalsIgnoreCase("")) {
			password = request.getHeader("guh_password");
			if (decryptCredentials) { password = ConfigHelper.decrypt(password, decHash); }
			found = true;
		} 
		// As in getUser, a later source overwrites an earlier one, so the Authorization header
		// wins over the guh_password header and parameter.
		if (request.getHeader("Authorization") != null && !request.getHeader("Authorization").equalsIgnoreCase("")) {
			password = DPHelper.getDecodedAuthHeader(request);
			if (decryptCredentials) { password = ConfigHelper.decrypt(password, decHash); }
			// the password itself may contain colons; without a colon there is no password
			password = password.contains(":") ? password.split(":", 2)[1] : null;
			found = true;
		}
		if (!found) {
			if (request.getSession(true).getAttribute("guh_password") != null) {
				password = (String) request.getSession(true).getAttribute("guh_password");
				found = true;
			}
		}
		if (found) {
			// The resolved password is kept in the session so later requests can fall back to it.
			request.getSession(true).setAttribute("guh_password", password);
			return password;
		} else {
			return null;
		}
	}

	/**
	 * This method finds out the matching verification code, user given or the one stored in the session.
	 * @param request the HttpServletRequest with the verification code
	 * @return the verification code
	 */
	protected static String getVerificationCode(HttpServletRequest request) throws Exception{
		String requestverificationcode = null;
		String sessionverificationcode = null;
		String verificationcode = null;
		if (request.getParameter("verificationCode") != null && !request.getParameter("verificationCode").equalsIgnoreCase("")) {
			requestverificationcode = request.getParameter("verificationCode");
		}
		if (request.getSession(true).getAttribute("verificationcode") != null) {
			sessionverificationcode = (String) request.getSession(true).getAttribute("verificationcode");
		}
		// An absent request code, or one equal to the stored code, keeps the session value. Any
		// other non-empty request code replaces the stored code.
		if (requestverificationcode == null || requestverificationcode.equals(sessionverificationcode)) {
			verificationcode = sessionverificationcode;
		} else {
			verificationcode = requestverificationcode;
		}
		// The result is always written back, so a differing request code becomes the session code
		// for the next call.
		request.getSession(true).setAttribute("verificationcode", verificationcode);
		return verificationcode;
	}
	
	/**
	 * Builds a "data" element from session attributes set by getUser, getLanguage and getDevice,
	 * so those should run first in the request.
	 */
	protected static OMElement getStandardXML(HttpSession session) {
		String username = (String) session.getAttribute("guh_username");
		String language = (String) session.getAttribute("language");
		String device = (String) session.getAttribute("device");
		OMElement outputxml = XMLHelper.buildOMElement("data", null, null);
		outputxml.addChild(XMLHelper.buildOMElement("guh_username", username, null));
		outputxml.addChild(XMLHelper.buildOMElement("language", language, null));
		outputxml.addChild(XMLHelper.buildOMElement("device", device, null));
		return outputxml;
	}
	
	/**
	 * This method adds standard parameters to the given <code>omeData</code> xml file.
	 * 
	 * @param omeData the xml file
	 * @param contentID Portal parameter
	 * @param integrationMode Portal parameter
	 * @param displayMode Portal parameter
	 * @param pathPortal Portal parameter
	 * @param username the username
	 * @param password the password
	 * 
	 * @return the xml file ammended
	 */
	protected static OMElement addParametersToXML(OMElement omeData, String contentID, String integrationMode, String displayMode, String pathPortal, String username, String password) {
		OMElement omeContentID = XMLHelper.buildOMElement("contentID", null, null);
		OMElement omeIntegrationMode = XMLHelper.buildOMElement("integrationMode", null, null);
		OMElement omeDisplayMode = XMLHelper.buildOMElement("displayMode", null, null);
		OMElement omePathPortal = XMLHelper.buildOMElement("pathPortal", null, null);
		omeContentID.setText(contentID);
		omeIntegrationMode.setText(integrationMode);
		omeDisplayMode.setText(displayMode);
		omePathPortal.setText(pathPortal);
		omeData.addChild(omeContentID);
		omeData.addChild(omeIntegrationMode);
		omeData.addChild(omeDisplayMode);
		omeData.addChild(omePathPortal);
		return omeData;
	}

	protected static String getSeparator() {
		return "----------------------------------------------------------------------";
	}

	/**
	 * Ensures that <code>file</code> lies within the directory <code>base</code>.
	 * @param base the base directory
	 * @param file the file path
	 * @throws IOException if the file lies outside of the base directory
	 */
	private static void requireInsideBase(String base, String file) throws IOException {
		// Canonical forms resolve ".." and symbolic links before comparing. A null base becomes
		// "", which resolves to the process working directory.
		File baseDir = new File(base == null ? "" : base).getCanonicalFile();
		File target = new File(file).getCanonicalFile();
		// Path.startsWith compares whole name elements, not characters. So "/srv/res" does not
		// count as a prefix of "/srv/resources/a.css".
		if (!target.toPath().startsWith(baseDir.toPath())) {
			// FileNotFoundException is thrown so callers handle a rejected path the same way as a
			// missing file.
			throw new FileNotFoundException(file);
		}
	}
}
