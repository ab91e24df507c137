/*
 * Base servlet with static helpers for sending responses, rendering XML pages through XSL
 * stylesheets read from a resource folder, and carrying per-user request state. Rendering reads a
 * stylesheet file as text, fills its placeholder comments for language and encoding, then hands
 * the text to XMLHelper.transformFromXSLString. Most request getters prefer a request parameter,
 * fall back to the same-named session attribute, and write the result back to the session, so
 * later requests inherit it. getStandardXML reads the session attributes that getUser, getLanguage
 * and getDevice write, so those getters must run first for its elements to be filled.
 */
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

public class ParentServlet extends HttpServlet
{
	protected static final String authenticationMode_NONE = "none";
	public static final String authenticationMode_VERIFICATION = "verification";
	public static final String authenticationMode_AUTHENTICATION = "authentication";
	protected static final String integrationMode_STANDALONE = "standalone";
	protected static final String integrationMode_INTEGRATED = "integrated";
	protected static final String displayMode_MINIMIZED = "minimized";
	protected static final String displayMode_DEFAULT = "default";
	protected static final String displayMode_MAXIMIZED = "maximized";
	
	private static final long serialVersionUID = 1L;
	
	protected String configpath = null;
	protected String resourcepath = null;

	protected boolean initsuccess = false;
	/**
	 * Starts as "none"; the two public constants are the other values this class defines for it.
	 */
	public String authenticationMode = authenticationMode_NONE;
	protected boolean authRequired = false;
	/**
	 * Defaults to true here, but the one-argument getUser and getPassword overloads pass false to
	 * their workers, so this field only matters where a caller passes it explicitly.
	 */
	protected boolean decryptCredentials = true;
	
	protected static void sendText(String outstring, HttpServletResponse response) throws ServletException, IOException
	{
		// The encoding is set before getWriter is taken, so the writer encodes the page as UTF-8;
		// the two cache headers stop the page from being reused.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=utf-8");
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Expires","0");
		PrintWriter out = response.getWriter();
		out.print(outstring);
		// Closing the writer commits the response, so nothing can be added after this call.
		out.close();
	}

	protected static void sendAttachment(String outstring, HttpServletResponse response, String filename, String ContentType) throws ServletException, IOException
	{
		// The file name is wrapped in double quotes inside the header value.
		response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		
		response.setContentType(ContentType);
		
		// the writer is taken after the content type, so it encodes with the charset given there
		PrintWriter out = response.getWriter();
		out.print(outstring);
		out.close();
	}

	protected static void sendFile(HttpServletRequest request, HttpServletResponse response, String resourcepath) throws ServletException, IOException
	{
		// The path info is the part after the servlet mapping, e.g. resourcepath "/web/res/" and
		// path info "/css/main.css" give "/web/res//css/main.css", which canonicalises to
		// "/web/res/css/main.css".
		String FilePath = request.getPathInfo();
		String fullFilePath = resourcepath + FilePath;
		// A missing path info is tested first, so the folder check never runs for it; a path that
		// resolves outside the resource folder, such as "/../conf/app.xml", also ends in
		// FileNotFoundException.
		if ((FilePath == null)||(!isWithinFolder(resourcepath, fullFilePath)))
			throw new FileNotFoundException(FilePath);
		
		// Reset discards any headers and buffered output set earlier, so the content type below is
		// the only one sent.
		response.reset();
		// Stylesheets get an explicit text/css type; every other file gets no content type here,
		// only an inline disposition.
		if (FilePath.endsWith(".css"))
			response.setContentType("text/css");
		else
			response.setHeader("Content-Disposition","inline");

		// The whole file is loaded into memory before anything is written to the response.
		byte[] image = getFile(fullFilePath);
		
		OutputStream outputStream = response.getOutputStream();
		outputStream.write(image);
		outputStream.close();
	}

	protected static void sendDownload(HttpServletResponse response,
									   String filename,
									   byte[] download
									   ) throws ServletException, IOException
	{
		// Reset clears earlier headers and buffered output before the download headers are set.
		response.reset();
		response.setHeader("Content-Disposition","attachment; filename= " + filename);
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Expires","0");
		
		OutputStream outputStream = response.getOutputStream();
		outputStream.write(download);
		outputStream.close();
	}
	
	/**
	 * Renders a page without filling the encoding placeholder; the overload below also fills it.
	 */
	protected static String createPage(OMElement xml, String resourcepath, String style, String prefix, String browser, String language) throws Exception
	{
		return transform(xml, resourcepath, style, prefix, browser, language);
	}
	
	protected static String createPage(OMElement xml, String resourcepath, String style, String prefix, String browser, String language, String encoding) throws Exception
	{
		return transform(xml, resourcepath, style, prefix, browser, language, encoding);
	}
	
	/**
	 * Canonical paths resolve "." and ".." segments and symbolic links before comparing, so the
	 * check works on the real location.
	 */
	private static boolean isWithinFolder(String folder, String path) throws IOException
	{
		// A null or empty folder means the current working directory.
		String base = new File((folder == null || folder.isEmpty()) ? "." : folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// Appending the separator keeps sibling folders out: with base "/web/res",
		// "/web/res2/a.css" does not start with "/web/res/" and is rejected, while
		// "/web/res/a.css" passes.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private static byte[] getFile(String filename) throws IOException 
	{
		byte[] result = null;
		
		File f = new File(filename);
		// The array is sized from the file length, and readFully then either fills it completely
		// or throws EOFException.
		result = new byte[(int)f.length()];
		    
		FileInputStream in = new FileInputStream(filename);
		new DataInputStream(in).readFully(result);
		in.close();
		
		return result;
	}	

	private static String transform(OMElement xml, String resourcepath, String style, String prefix, String browser, String language) throws Exception
	{
		// The stylesheet is read as text so its placeholders can be filled before it is compiled.
		String renderxsl = getPageRenderXSL(resourcepath, style, prefix, browser);
		renderxsl = replaceLanguage(renderxsl, language);
		
		// With resourcepath "/web/res/", browser "_default", prefix "pages/" and style "main.xsl",
		// the stylesheet comes from "/web/res/xsl/_default/pages/main.xsl" and this path is
		// "/web/res/xsl/_default/pages/", the folder holding it.
		String path = resourcepath + "xsl/" + browser + "/" + prefix;		
		return XMLHelper.transformFromXSLString(xml, renderxsl, path);
	}

	private static String transform(OMElement xml, String resourcepath, String style, String prefix, String browser, String language, String encoding) throws Exception
	{
		String renderxsl = getPageRenderXSL(resourcepath, style, prefix, browser);
		renderxsl = replaceLanguage(renderxsl, language);
		// The encoding is filled after the language, on the same text; neither replacement affects
		// the other.
		renderxsl = replaceEncoding(renderxsl, encoding);
		
		String path = resourcepath + "xsl/" + browser + "/" + prefix;		
		return XMLHelper.transformFromXSLString(xml, renderxsl, path);
	}
	
	public static String transformMail(OMElement xml, String resourcepath, String style, String language) throws Exception
	{
		// Mail stylesheets sit directly in "mails/" under the resource path, with no browser or
		// prefix folder.
		String renderxsl = getMailRenderXSL(resourcepath, style);
		renderxsl = replaceLanguage(renderxsl, language);
		
		String path = resourcepath + "mails/";
		return XMLHelper.transformFromXSLString(xml, renderxsl, path);
	}

	public static String transformExport(OMElement xml, String resourcepath, String style, String language) throws Exception
	{
		// Export stylesheets sit directly in "exports/" under the resource path, with no browser
		// or prefix folder.
		String renderxsl = getExportRenderXSL(resourcepath, style);
		renderxsl = replaceLanguage(renderxsl, language);
		
		String path = resourcepath + "exports/";
		return XMLHelper.transformFromXSLString(xml, renderxsl, path);
	}

	private static String replaceLanguage(String renderxsl, String language)
	{
		// the XSL must contain the tag <!--PORTAL:LANGUAGE--> as this is replaced with the actual language
		// (this enables pages to refer to hierarchically ordered pages in the language folders)
		return renderxsl.replace("<!--PORTAL:LANGUAGE-->",  language  + "/");
	}

	private static String replaceEncoding(String renderxsl, String encoding)
	{
		// <xsl:output method="text" encoding="<!--PORTAL:ENCODING-->" />
		return renderxsl.replace("<!--PORTAL:ENCODING-->",  encoding);
	}
	
	private static String getPageRenderXSL(String resourcepath, String style, String prefix, String browser) throws IOException
	{
		// The file path is the transform folder followed directly by style, so prefix must end
		// with a separator if it names a folder.
		String file = resourcepath + "xsl/" + browser + "/" + prefix + style;

		File ffile = new File(file);
		byte[] buffer = new byte[(int)ffile.length()];
		
		BufferedInputStream f = null;
		f = new BufferedInputStream(new FileInputStream(file));
		f.read(buffer);
		f.close();
		
		// The stylesheet bytes are decoded as UTF-8 regardless of the encoding declared inside the
		// file.
		return new String(buffer, StandardCharsets.UTF_8);
	}

	private static String getMailRenderXSL(String resourcepath, String style) throws IOException
	{
		// The mail stylesheet is loaded the same way as a page stylesheet, decoded as UTF-8.
		String file = resourcepath + "mails/" + style; 

		File ffile = new File(file);
		byte[] buffer = new byte[(int)ffile.length()];
		
		BufferedInputStream f = null;
		f = new BufferedInputStream(new FileInputStream(file));
		f.read(buffer);
		f.close();
		
		return new String(buffer, StandardCharsets.UTF_8);
	}

	
	private static String getExportRenderXSL(String resourcepath, String style) throws IOException
	{
		// The export stylesheet is loaded the same way as a page stylesheet, decoded as UTF-8.
		String file = resourcepath + "exports/" + style; 
		
		File ffile = new File(file);
		byte[] buffer = new byte[(int)ffile.length()];
		
		BufferedInputStream f = null;
		f = new BufferedInputStream(new FileInputStream(file));
		f.read(buffer);
		f.close();
		
		return new String(buffer, StandardCharsets.UTF_8);
	}
	
	protected static String getRequestInfo(HttpServletRequest request) 
	{
		// Builds a CRLF-separated text dump in three sections divided by separator lines:
		// parameters, all headers, then the authorization header on its own.
		String rValue = "\r\n" + getSeparator() +"\r\n";
		rValue += "Request parameters:\r\n\r\n";
		
        Enumeration parameterNames = request.getParameterNames();
        String parameterName = null;
        String parameterValue = null;
        // Build the request data
        while (parameterNames.hasMoreElements())
        {
            parameterName = (String)parameterNames.nextElement();
            // getParameter yields only the first value, so a parameter sent several times appears
            // once.
            parameterValue = request.getParameter(parameterName);
            rValue += parameterName + ": " + parameterValue + "\r\n";            
        }
        
		rValue += getSeparator() +"\r\n";
		rValue += "Request header:\r\n\r\n";
		
		String headerName = null;
		String headerValue = null;
        Enumeration headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements())
        {
        	headerName = (String)headerNames.nextElement();
        	// getHeader likewise yields only the first value of a repeated header.
        	headerValue = request.getHeader(headerName);
            rValue += headerName + ": " + headerValue + "\r\n";
        }
        
		rValue += getSeparator() +"\r\n";
		rValue += "Authentication header: " + request.getHeader("authorization") + "\r\n";
		
		rValue += getSeparator();
        
		return rValue;
	}	
	
	protected static  String getDevice(HttpServletRequest request, OMElement xml)
	{
		// Check if the device parameter was specified on this request
		// if not then if it was specified in a previous request
		// if not then find a rule which matches the user-agent of the request

		String device = request.getParameter("device");
		// Order of sources: request parameter, then session attribute, then user-agent rules from
		// xml; an empty string counts as missing at each step.
		if ((device == null)||(device.equalsIgnoreCase("")))
		{
			device = (String)request.getSession(true).getAttribute("device");
			if ((device == null)||(device.equalsIgnoreCase("")))
			{
				String line = request.getHeader("user-agent");
				// The root element's "default" attribute is used when there is no user-agent or no
				// rule matches.
				device = xml.getAttributeValue(new QName("default"));
				Iterator iterator = xml.getChildElements();
				while ((line != null)&&(iterator.hasNext())) 
				{
					OMElement check = (OMElement)iterator.next();					
					// Each child's text is compiled as a case-insensitive regular expression;
					// matches() needs the whole user-agent to match, so a rule like ".*iPhone.*"
					// is needed rather than "iPhone".
					Pattern p = Pattern.compile(check.getText(),Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(line);
					if (m.matches())
					{
						// The first matching child wins and its "rValue" attribute becomes the
						// device.
						device = check.getAttributeValue(new QName("rValue"));
						break;
					}
				}
			}
		}
		// The raw value is stored, so a null result leaves no device in the session and the rules
		// run again on the next request.
		request.getSession(true).setAttribute("device", device);
		// The device parameter can now be used
		return ((device==null)||(device.equalsIgnoreCase("")))?"_default":device;
	}
	
	protected static String getLanguage(HttpServletRequest request)
	{
		// Check if the language parameter was specified on this request
		// if not then if it was specified in a previous request
		// if not then take it from the Accept-Language header of the request
		String language = request.getParameter("language");
		// Order of sources: request parameter, then session attribute, then the Accept-Language
		// header, then "en".
		if ((language == null)||(language.equalsIgnoreCase("")))
		{
			language = (String)request.getSession(true).getAttribute("language");
			if ((language == null)||(language.equalsIgnoreCase("")))
			{
				// the currently supported languages are "de" and "en"
				String acceptlanguage = request.getHeader("Accept-Language");				
				if (acceptlanguage == null || acceptlanguage=="") language = "en";
				else
				{
					// Only the first two characters are kept, e.g. "de-DE,de;q=0.9" gives "de";
					// "fr-FR" gives "fr", which the check below turns into "en".
					if (acceptlanguage.length()>2) language = acceptlanguage.substring(0,2);
					else language = acceptlanguage;
				}
			}
		}

		// this list needs to be synchronized with the languages of the content
		if (!(
				(language.equalsIgnoreCase("de"))||
				(language.equalsIgnoreCase("en"))
				))
			language = "en";

		// Storing the checked value means later requests without a parameter reuse it and skip the
		// header.
		request.getSession(true).setAttribute("language", language);
		return language;
	}

	protected static String getIntegrationMode(HttpServletRequest request)
	{
		// No validation is done; the value is whatever the parameter or session holds.
		String integrationMode = request.getParameter("integrationMode");
		
		if ((integrationMode == null)||(integrationMode.equalsIgnoreCase("")))
			integrationMode = (String)request.getSession(true).getAttribute("integrationMode");
		
		// If neither source has a value, null is stored, which the servlet API treats as removing
		// the attribute.
		request.getSession(true).setAttribute("integrationMode", integrationMode);
		return integrationMode;
	}
	
	protected static String getContentID(HttpServletRequest request)
	{
		// Same parameter-then-session pattern as getIntegrationMode, with the result written back
		// to the session.
		String contentID = request.getParameter("contentID");
		
		if ((contentID == null)||(contentID.equalsIgnoreCase("")))
			contentID = (String)request.getSession(true).getAttribute("contentID");
		
		request.getSession(true).setAttribute("contentID", contentID);
		return contentID;
	}

	protected static String getDisplayMode(HttpServletRequest request)
	{
		// Same parameter-then-session pattern; the displayMode constants above are not checked
		// against.
		String displayMode = request.getParameter("displayMode");
		
		if ((displayMode == null)||(displayMode.equalsIgnoreCase("")))
			displayMode = (String)request.getSession(true).getAttribute("displayMode");
		
		request.getSession(true).setAttribute("displayMode", displayMode);
		return displayMode;
	}
	
	protected static String getPathPortal(HttpServletRequest request)
	{
		// Same parameter-then-session pattern, with the result written back to the session.
		String pathPortal = request.getParameter("pathPortal");
		
		if ((pathPortal == null)||(pathPortal.equalsIgnoreCase("")))
			pathPortal = (String)request.getSession(true).getAttribute("pathPortal");
		
		request.getSession(true).setAttribute("pathPortal", pathPortal);
		return pathPortal;
	}

	protected static String getUser(HttpServletRequest request) throws Exception
	{
		// Delegates without decryption; the hash argument is then never used.
		return getUser(request, false, "");
	}

	protected static String getUser(HttpServletRequest request, boolean decryptCredentials, String decHash) throws Exception
	{
		String username = null;
		Boolean found = false;

		// highest priority 1: parameter
		if ((request.getParameter("guh_username") != null)&&(!request.getParameter("guh_username").equalsIgnoreCase("")))
		{
			username = request.getParameter("guh_username");
			if (decryptCredentials) username = ConfigHelper.decrypt(username, decHash);
			found = true;
		}

		// highest priority 2: header
		if ((request.getHeader("guh_username") != null)&&(!request.getHeader("guh_username").equalsIgnoreCase("")))
		{
			username = request.getHeader("guh_username");
			if (decryptCredentials) username = ConfigHelper.decrypt(username, decHash);
			found = true;
		}

		// highest priority 3: basic authentication header
		if ((request.getHeader("Authorization") != null)&&(!request.getHeader("Authorization").equalsIgnoreCase("")))
		{
			// The whole decoded header, user and password together, is decrypted first and only
			// then split, so the colon must be present in the decrypted text.
			username = DPHelper.getDecodedAuthHeader(request);
			if (decryptCredentials) username = ConfigHelper.decrypt(username, decHash);
			// The user is the text before the first colon; without a colon the whole string is
			// returned.
			username = username.split(":")[0];
			found = true;
		}
		
		// second highest priority: from session
		if (!found && (request.getSession(true).getAttribute("guh_username") != null))
		{
			username = (String)request.getSession(true).getAttribute("guh_username");
			found = true;
		}

		// store the information in the session
		if (found)
		{
			// A value found in the request replaces the stored one, so later requests without
			// credentials reuse it.
			request.getSession(true).setAttribute("guh_username", username);
			return username;
		}

		// no username specified, return null
		return null;
	}

	protected static String getPassword(HttpServletRequest request) throws Exception
	{
		return getPassword(request, false, "");
	}
	
	/**
	 * Follows the same source order and overwriting as getUser, under its own parameter, header
	 * and session names.
	 */
	protected static String getPassword(HttpServletRequest request, boolean decryptCredentials, String decHash) throws Exception
	{
		String password = null;
		Boolean found = false;

		// highest priority 1: parameter
		if ((request.getParameter("guh_password") != null)&&(!request.getParameter("guh_password").equalsIgnoreCase("")))
		{
			password = request.getParameter("guh_password");
			if (decryptCredentials) password = ConfigHelper.decrypt(password, decHash);
			found = true;
		}

		// highest priority 2: header
		if ((request.getHeader("guh_password") != null)&&(!request.getHeader("guh_password").equalsIgnoreCase("")))
		{
			password = request.getHeader("guh_password");
			if (decryptCredentials) password = ConfigHelper.decrypt(password, decHash);
			found = true;
		}

		// highest priority 3: basic authentication header
		if ((request.getHeader("Authorization") != null)&&(!request.getHeader("Authorization").equalsIgnoreCase("")))
		{
			password = DPHelper.getDecodedAuthHeader(request);
			if (decryptCredentials) password = ConfigHelper.decrypt(password, decHash);
			// The password is everything after the first colon, e.g. "alice:pa:ss" gives "pa:ss";
			// with no colon it is null, but found is still set, so null is stored and returned.
			password = password.contains(":") ? password.split(":", 2)[1] : null;
			found = true;
		}
		
		// second highest priority: from session
		if (!found && (request.getSession(true).getAttribute("guh_password") != null))
		{
			password = (String)request.getSession(true).getAttribute("guh_password");
			found = true;
		}

		// store the information in the session
		if (found)
		{
			request.getSession(true).setAttribute("guh_password", password);
			return password;
		}

		// no password specified, return null
		return null;
	}	

	protected static String getVerificationCode(HttpServletRequest request) throws Exception
	{
		String requestverificationcode = null;
		String sessionverificationcode = null;
		String verificationcode = null;

		// verification code from URL parameter
		if ((request.getParameter("verificationCode") != null)&&(!request.getParameter("verificationCode").equalsIgnoreCase("")))
			requestverificationcode = request.getParameter("verificationCode");
		
		// verification code from session
		if (request.getSession(true).getAttribute("verificationcode") != null)
			sessionverificationcode = (String)request.getSession(true).getAttribute("verificationcode");

		// if the verification code in the request parameter changed, it replaces the one in the session
		if ((requestverificationcode != null)&&(!requestverificationcode.equals(sessionverificationcode)))
			verificationcode = requestverificationcode;
		else 
			verificationcode = sessionverificationcode;
		
		request.getSession(true).setAttribute("verificationcode", verificationcode);
		
		return verificationcode;
	}	
	
	protected static OMElement getStandardXML(HttpSession session) 
	{
		// These attributes are filled by getUser, getLanguage and getDevice; without those calls
		// earlier in the request or session they are null.
		String username = (String)session.getAttribute("guh_username");
		String language = (String)session.getAttribute("language");
		String device = (String)session.getAttribute("device");

		// Build the XML for the page including standard information
		OMElement outputxml = XMLHelper.buildOMElement("data", null, null);
		outputxml.addChild(XMLHelper.buildOMElement("guh_username", username,  null));
		outputxml.addChild(XMLHelper.buildOMElement("language", language,  null));		
		outputxml.addChild(XMLHelper.buildOMElement("device", device,  null));
		return outputxml;		
	}

	/**
	 * Modifies the passed element in place and returns it, appending four children after any it
	 * already has, so calling it twice adds duplicates.
	 */
	protected static OMElement addParametersToXML(OMElement omeData, String contentID, String integrationMode, String displayMode, String pathPortal, String username, String password)
	{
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
		
	/**
	 * Used by getRequestInfo to divide the sections of its dump.
	 */
	protected static String getSeparator()
	{
		return "----------------------------------------------------------------------";
	}
}
