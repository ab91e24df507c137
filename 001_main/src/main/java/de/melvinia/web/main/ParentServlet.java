package de.melvinia.web.main;

import de.melvinia.lib.DP.DPHelper;
import de.melvinia.lib.config.ConfigHelper;
import de.melvinia.lib.xml.XMLHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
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

public class ParentServlet
extends HttpServlet
{
	// Constants
	// Authentication mode
	protected static final String authenticationMode_NONE = "none";  
	public static final String authenticationMode_VERIFICATION = "verification";
	
	public static final String authenticationMode_AUTHENTICATION = "authentication";
	
	// Integration mode
	protected static final String integrationMode_STANDALONE = "standalone";
	protected static final String integrationMode_INTEGRATED = "integrated";
	
	// Display mode
	protected static final String displayMode_MINIMIZED = "minimized";
	protected static final String displayMode_DEFAULT = "default";
	protected static final String displayMode_MAXIMIZED = "maximized";
	// Serial Version UID
	private static final long serialVersionUID = 1L;
	
	/** Path to the configuration */
	protected String configpath = null;
	/** Path to the resources */
	protected String resourcepath = null;
	
	protected boolean initsuccess = false;
	
	/**
	 * Instance fields of a servlet are shared by all requests it serves.
	 */
	public String authenticationMode = authenticationMode_NONE;
	protected boolean authRequired = false;
	protected boolean decryptCredentials = true;
	
    /**
     * getWriter is called before setContentType, so the content type set here cannot change the
     * writer's character encoding. The two headers keep clients from caching the text.
     */
    protected static void sendText(String text, HttpServletResponse response) throws ServletException, IOException
    {
    	// Define output channel
    	PrintWriter out = response.getWriter();
    	
    	// Change header in order to avoid caching
    	response.setHeader("Cache-Control","no-cache");  
    	response.setHeader("Expires", "0"); 
    	
    	response.setContentType("text/html");
    	
    	// Write "text" to outstream
    	out.print(text);
    	
    	// Close stream
    	out.close();
    }
    
    /**
     * Serves the file named by the path info below resourcepath, e.g. "/srv/res" + "/css/a.css". A
     * missing path info, or a path that resolves outside the folder, gets 404. The null check must
     * come before isInsideFolder, because the concatenated name would otherwise end in "null".
     */
    protected static void sendFile(HttpServletRequest request, HttpServletResponse response, String resourcepath) throws ServletException, IOException
    {
		// Get path info (after servlet path, before parameters)
        String pathInfo = request.getPathInfo(); 
		
        // Path to file on server
        String filename = resourcepath +pathInfo;
        
        // Only deliver files located inside the resource folder
        if(pathInfo == null || !isInsideFolder(resourcepath, filename))
        {
        	response.sendError(HttpServletResponse.SC_NOT_FOUND);
        	return;
        }
        
        // Reset response
        response.reset();
        
        // reset() above clears any headers set earlier. Only ".css" files get a content type; all
        // other files are sent inline without one.
        if(pathInfo.endsWith(".css"))
        {
        	response.setContentType("text/css");
        }
        else
        {
            // Add header to tell the client how he should deal with the data (inline or attachment)
        	response.setHeader("Content-Disposition", "inline");
        }
        
        // Read file
        byte [] bytes = getFile(filename);
        
        // Write to outstream
	    OutputStream os = response.getOutputStream();
	    os.write(bytes);
	    
	    // Close stream
	    os.close();
    }
    
    /**
     * Both paths are resolved canonically, so ".." segments and symbolic links are followed before
     * the comparison. The base path gets a trailing separator so that a sibling such as
     * "/srv/res2/a.css" does not count as inside "/srv/res". Example: base "/srv/res" and file
     * "/srv/res/../etc/x" resolve to "/srv/etc/x", which is rejected.
     */
    private static boolean isInsideFolder(String folder, String filePath) throws IOException
    {
    	// A null or empty folder becomes the file system root, and every canonical path starts
    	// with it.
    	File base = new File(folder == null || folder.isEmpty() ? File.separator : folder).getCanonicalFile();
    	String basePath = base.getPath();
    	if(!basePath.endsWith(File.separator))
    	{
    		basePath += File.separator;
    	}
    	String targetPath = new File(filePath).getCanonicalPath();
    	return targetPath.startsWith(basePath);
    }
    
    protected static String createPage(OMElement xml, String resourcePath, String xslsuffix, String xslfilename, String device, String language)
    throws Exception
    {
    	return transform(xml, resourcePath, xslsuffix, xslfilename, device, language);
    }
    
    protected static String createPage(OMElement xml, String resourcePath, String xslsuffix, String xslfilename, String device, String language, String encoding)
    throws Exception
    {
    	return transform(xml, resourcePath, xslsuffix, xslfilename, device, language, encoding);
    }
    
    /**
	 * @function: - read bytes from File
	 * 			  - save them in a byte array and return it
	 * @param: filePath (String) - path to file
	 * @return byte[]
	 * @throws IOException
	 */
	private static byte[] getFile(String filePath) throws IOException
	{
		byte[] buffer = null;
		
		// Read
		File file = new File(filePath);
		// The whole file is read into memory. The buffer is sized from the length at this moment,
		// and readFully throws EOFException if fewer bytes can be read.
		buffer = new byte[(int) file.length()];
		FileInputStream fi = new FileInputStream(filePath);
		new DataInputStream(fi).readFully(buffer);
		fi.close();
		
		// Return
		return buffer;
	}
    
    /**
     * The method transforms the data from XML document to HTML file, using XSL file
     * @return String - the HTML page
     */
    private static String transform(OMElement xmlElement, String resourcePath, String xslsuffix, String xslfilename, String device, String language)
    throws Exception
    {
    	// Transform from XML to HTML
    	String xsl = getPageRenderXSL(resourcePath,xslsuffix, xslfilename, device);
    	xsl = replaceLanguage(xsl,language);
    	// The path passed on leaves out xslsuffix, unlike the path the XSL text was read from.
    	return XMLHelper.transformFromXSLString(xmlElement, xsl, resourcePath +"xsl/" +device +"/" +xslfilename);
    }
    
    private static String transform(OMElement xmlElement, String resourcePath, String xslsuffix, String xslfilename, String device, String language, String encoding)
    throws Exception
    {
    	// Transform from XML to HTML
    	String xsl = getPageRenderXSL(resourcePath,xslsuffix, xslfilename, device);
    	xsl = replaceLanguage(xsl,language);
    	xsl = replaceEncoding(xsl,encoding);
    	return XMLHelper.transformFromXSLString(xmlElement, xsl, resourcePath +"xsl/" +device +"/" +xslfilename);
    }
    
    /**
     * "&" must be escaped first, otherwise the entities produced by the later replacements would
     * be escaped a second time. Example: "de<" is inserted as "de&lt;/". lang must not be null;
     * getLanguage never returns null.
     */
    private static String replaceLanguage (String page, String lang)
    {
    	// The language may come from the request: insert it as text, not as markup
    	lang = lang.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    	page = page.replace("<!--PORTAL:LANGUAGE-->", lang +"/");
    	
    	return page;
    }
    
    /**
     * The encoding is inserted without escaping and must not be null, because String.replace
     * rejects a null replacement. If this is not called, the placeholder stays in the XSL as an
     * XML comment.
     */
    private static String replaceEncoding (String page, String encoding)
    {
    	page = page.replace("<!--PORTAL:ENCODING-->", encoding);
    	
    	return page;
    }
    
    /**
     * read XSL file for rendering the page
     * @return String
     * @throws IOException
     */
    private static String getPageRenderXSL(String resourcePath, String xslsuffix, String xslfilename, String device) throws IOException
    {
		// Name of desired XSL file
		String path = resourcePath + "xsl/" + device + "/" + xslfilename +xslsuffix;
		
		// Read file as byte array
		byte[] buffer = null;
		// resourcePath must end with a separator, e.g. "/srv/res/" + "xsl/" + "mobile" + "/" +
		// "page" + ".xsl". The bytes are decoded as UTF-8 in every case.
		buffer = new byte[(int) new File(path).length()];
		BufferedInputStream f = null;
		f = new BufferedInputStream(new FileInputStream(path));
		f.read(buffer);
		
		// Close file-reader
		if (f != null)
		{
			f.close();
		}
		
		// Return byte array as String
		return new String(buffer, StandardCharsets.UTF_8);
    }
    
    // Collects request parameters and headers as text
    protected static String getRequestInfo(HttpServletRequest req)
    {
    	// Multi-valued parameters and headers show only their first value. The authorization
    	// header appears in the header list and again on its own line.
    	String ret = "\r\n" +getSeparator()+"\r\n";
    	
    	// 1. Parameters
    	ret += "Request parameters:\r\n\r\n";
        String paramName = null;
        String paramValue = null;
        Enumeration en = req.getParameterNames();
        while ( en.hasMoreElements() )
        {
            paramName = (String) en.nextElement ();
            paramValue = req.getParameter( paramName );
            ret += (paramName +": " +paramValue +"\r\n");
        }
        ret += getSeparator()+"\r\n";

        // 2. Header
        ret += "Request header:\r\n\r\n";
        String headerName = null;
        String headerValue = null;
        en = req.getHeaderNames();
        while ( en.hasMoreElements() )
        {
        	headerName = (String) en.nextElement ();
        	headerValue = req.getHeader( headerName );
            ret += (headerName +": " +headerValue +"\r\n");
        }

        // 3. Auth parts
        ret += getSeparator() +"\r\n";
    	ret += "Authentication header: " +req.getHeader("authorization") +"\r\n";
        
        // Return
        ret += getSeparator();
        return ret;
    }
    
    /**
     * Device precedence is: request parameter, then session, then the first platform child whose
     * text, read as a case-insensitive regex, matches the user agent, then the element's "default"
     * attribute. Without a user-agent header the default is used. An invalid pattern throws
     * PatternSyntaxException.
     */
    protected static String getDevice(HttpServletRequest request, OMElement xml)
    {
		// Read device from request
        String deviceValue = request.getParameter("device");
 
        // Check if a parameter "device" was sent
    	if(deviceValue == null || deviceValue.equalsIgnoreCase(""))
    	{
            // No parameter "device" was sent -->
            // Read device from session
            deviceValue = (String) request.getSession(true).getAttribute("device");
        	
            // Check if an attribute "device" was found in session
            if(deviceValue == null || deviceValue.equalsIgnoreCase(""))
            {
            	// No attribute "device" was found in the session -->
            	// Check user-agent header  to decide the device
            	String userAgent = request.getHeader("user-agent");

            	// Read default device attribute
            	deviceValue = xml.getAttributeValue(new QName("default"));
            	
            	// Read list of possible devices
            	Iterator platformElements = xml.getChildElements();
            	
            	// Compare user agent with list of possible devices
            	OMElement tempElement = null;
            	Pattern pattern = null;
    			Matcher matcher = null;
    			while(userAgent != null && platformElements.hasNext())
    			{
    				// Read platform element 
    				tempElement = (OMElement) platformElements.next();

    				// Define matching pattern (compare with contents of platform element)
        			pattern = Pattern.compile(tempElement.getText(), Pattern.CASE_INSENSITIVE);
    				// matches() requires the whole user agent to fit the pattern, so a pattern
    				// meant to match a substring needs ".*" on both ends.
    				matcher = pattern.matcher(userAgent);
    				
    				// Check if user agent matches pattern
    				if (matcher.matches())
    				{
    					// User agent matches an entry in the list of known devices --> Update devicevalue
    					deviceValue = tempElement.getAttributeValue(new QName("rValue"));
    					break;
    				}
    			}
            }
    	}
    	
    	// Write device to session
    	request.getSession(true).setAttribute("device", deviceValue);
    	 
    	// Return device, or "_default" if none is set
    	if(deviceValue == null || deviceValue.equalsIgnoreCase(""))
    	{
    		// The session keeps the null or empty value rather than "_default", so detection runs
    		// again on the next request.
    		return "_default";
    	}
    	else
    	{
        	return deviceValue;
    	}
    }
    
    /**
     * Precedence is: parameter, session, the first two characters of Accept-Language, then "en".
     * Example: "de-DE,de;q=0.9" gives "de". This method never returns null.
     */
    protected static String getLanguage(HttpServletRequest request)
    {
    	String language = request.getParameter("language");
    	
    	if(language == null || language.equalsIgnoreCase(""))
    	{
    		language = (String) request.getSession(true).getAttribute("language");
    		
    		if(language == null || language.equalsIgnoreCase(""))
    		{            	
    			// Try to extract language from headerinformation
            	String langSent = request.getHeader("Accept-Language");
            	if(langSent != null && !langSent.equals(""))
            	{
                	// A header of two characters or fewer is used unchanged.
                	if(langSent.length() > 2)
                	{
                        // Extract the relevant first 2 characters as the language
                	    language = langSent.substring(0, 2);
                	}
                	else
                	{
                		language = langSent;
                	}
            	}
            	else
            	{
                    // Set default language
                    language = "en";
            	}
    		}
    	}
    	
		// Write language to session
		request.getSession(true).setAttribute("language", language);
		
		// Return
    	return language;
    }
    
    /**
     * A parameter overrides the session value and is remembered. An empty parameter falls back to
     * the session. The result may be null, and storing null removes the session attribute.
     * getContentID, getDisplayMode and getPathPortal follow the same rule.
     */
    protected static String getIntegrationMode(HttpServletRequest request)
    {
    	String integrationMode = request.getParameter("integrationMode");
    	
    	if(integrationMode == null || integrationMode.equalsIgnoreCase(""))
    	{
    		integrationMode = (String) request.getSession(true).getAttribute("integrationMode");
    	}
    	
    	// Write mode to session
		request.getSession(true).setAttribute("integrationMode", integrationMode);
		
		// Return
    	return integrationMode;
    }
    
    protected static String getContentID(HttpServletRequest request)
    {
    	String contentID = request.getParameter("contentID");
    	
    	if(contentID == null || contentID.equalsIgnoreCase(""))
    	{
    		contentID = (String) request.getSession(true).getAttribute("contentID");
    	}
    	
    	// Write content ID to session
		request.getSession(true).setAttribute("contentID", contentID);
		
		// Return
    	return contentID;
    }
    
    protected static String getDisplayMode(HttpServletRequest request)
    {
    	String displayMode = request.getParameter("displayMode");
    	
    	if(displayMode == null || displayMode.equalsIgnoreCase(""))
    	{
    		displayMode = (String) request.getSession(true).getAttribute("displayMode");
    	}
    	
    	// Write mode to session
		request.getSession(true).setAttribute("displayMode", displayMode);
		
		// Return
    	return displayMode;
    }
    
    protected static String getPathPortal(HttpServletRequest request)
    {
    	String pathPortal = request.getParameter("pathPortal");
    	
    	if(pathPortal == null || pathPortal.equalsIgnoreCase(""))
    	{
    		pathPortal = (String) request.getSession(true).getAttribute("pathPortal");
    	}
    	
    	// Write portal path to session
		request.getSession(true).setAttribute("pathPortal", pathPortal);
		
		// Return
    	return pathPortal;
    }
    
    /**
     * read user name  
     * @return String
     * @throws Exception
     */ 
    protected static String getUser(HttpServletRequest req) throws Exception
    {
    	return getUser(req, false, "");
    }
    /**
     * read user name  
     * @return String
     * @throws Exception
     */ 
    protected static String getUser(HttpServletRequest req, boolean decrypt, String key) throws Exception
    {
    	// Vars
    	String user = null;
    	// The sources are checked in order, and each later one overrides the earlier: parameter,
    	// then the guh_username header, then Authorization. The session value is used only if none
    	// of them is present, and the result is stored back.
    	Boolean userFound = false;
    	
    	// Read user name from parameter
    	if(req.getParameter("guh_username") != null && !req.getParameter("guh_username").equalsIgnoreCase(""))
    	{
    		user = req.getParameter("guh_username");
    		if(decrypt)
    			user = ConfigHelper.decrypt(user,key);
    		userFound = true;
    	}
    	// Read user name from header
    	if(req.getHeader("guh_username") != null && !req.getHeader("guh_username").equalsIgnoreCase(""))
    	{
    		user = req.getHeader("guh_username");
    		if(decrypt)
    			user = ConfigHelper.decrypt(user,key);
    		userFound = true;
    	}
    	// Read user name from authentication header
    	if(req.getHeader("Authorization") != null && !req.getHeader("Authorization").equalsIgnoreCase(""))
    	{
    		String authData = DPHelper.getDecodedAuthHeader(req);
    		// Decryption applies to the whole decoded "user:password" text before it is split.
    		if(decrypt)
    			authData = ConfigHelper.decrypt(authData,key);
    		
    		// A value without ":" is taken whole as the user name.
    		user = authData.split(":")[0];
    		userFound = true;
    	}
    	
    	// "Selection"
    	if(userFound == false)
    	{
    		if(req.getSession(true).getAttribute("guh_username") != null)
    		{
    			user = (String) req.getSession(true).getAttribute("guh_username");
    			userFound = true;
    		}
    	}
    	
    	// Write user name to session
    	if(userFound == true)
    	{
    		// User name found --> write to session
    		req.getSession(true).setAttribute("guh_username", user);
    		
    		// Return
    		return user;		
    	}
    	else
    	{
    		// User name not found --> return null
        	return null;		
    	}
    }
    
    /**
     * read password 
     * @return String
     * @throws Exception
     */
    protected static String getPassword(HttpServletRequest req) throws Exception
    {
    	return getPassword(req, false, "");
    }
    /**
     * read password 
     * @return String
     * @throws Exception
     */
    protected static String getPassword(HttpServletRequest req, boolean decrypt, String key) throws Exception
    {
    	// Vars
    	String pw = null;
    	// Same precedence and session handling as getUser.
    	Boolean pwFound = false;
    	
    	// Read password from parameter
    	if(req.getParameter("guh_password") != null && !req.getParameter("guh_password").equalsIgnoreCase(""))
    	{
    		pw = req.getParameter("guh_password");
    		if(decrypt)
    			pw = ConfigHelper.decrypt(pw,key);
    		pwFound = true;
    	}
    	// Read password from header
    	if(req.getHeader("guh_password") != null && !req.getHeader("guh_password").equalsIgnoreCase(""))
    	{
    		pw = req.getHeader("guh_password");
    		if(decrypt)
    			pw = ConfigHelper.decrypt(pw,key);
    		pwFound = true;
    	}
    	// Read password from authentication header
    	if(req.getHeader("Authorization") != null && !req.getHeader("Authorization").equalsIgnoreCase(""))
    	{
    		String authData = DPHelper.getDecodedAuthHeader(req);
    		if(decrypt)
    			authData = ConfigHelper.decrypt(authData,key);
    		// Only the first ":" separates, so "bob:a:b" gives the password "a:b". Without ":" the
    		// password is null but still counts as found, so the session password is removed.
    		pw = authData.contains(":") ? authData.split(":", 2)[1] : null;
    		pwFound = true;
    	}

    	// "Selection"
    	if(pwFound == false)
    	{
    		if(req.getSession(true).getAttribute("guh_password") != null)
    		{
    			pw = (String) req.getSession(true).getAttribute("guh_password");
    			pwFound = true;
    		}
    	}
    	
    	// Write password to session
    	if(pwFound == true)
    	{
    		// Password found --> write to session
    		req.getSession(true).setAttribute("guh_password", pw);
    		
    		// Return
    		return pw;		
    	}
    	else
    	{
    		// Password not found --> return null
    		return null;
    	}
    }
    
    
    /**
     * get verification code (for authentication)
     * 
     * @param req
     * @return
     * @throws Exception
     */
    protected static String getVerificationCode(HttpServletRequest req) throws Exception
    {	
    	// A non-empty code parameter wins over the session value. Both branches below yield
    	// sentVerCode whenever it is set. The session key is the lower-case "verificationcode",
    	// unlike the parameter name.
    	String sentVerCode = null;
    	String currentVerCode = null;
    	String resultVerCode = null;
    	
    	// Read verification code from parameter
    	if(req.getParameter("verificationCode") != null && !req.getParameter("verificationCode").equalsIgnoreCase(""))
    	{
    		sentVerCode = req.getParameter("verificationCode");
    	}
    	
    	// Check session
    	if(req.getSession(true).getAttribute("verificationcode") != null)
    	{
    		currentVerCode = (String) req.getSession(true).getAttribute("verificationcode");
    	}
    	
    	// Check if session val changed
    	if(sentVerCode != null)
    	{
    		// Check if session val was changed on client or if session val exists at all
    		if(sentVerCode.equals(currentVerCode))
    		{
    			// Session val was not changed --> verification code (still) exists
    			resultVerCode = currentVerCode;
    		}
    		else
    		{
    			// Session val was changed --> new verification code
    			resultVerCode = sentVerCode;
    		}
    	}
    	else
		{
			// No code sent --> use session val
			resultVerCode = currentVerCode;
		}
    	
    	// Write verification code to session
    	req.getSession(true).setAttribute("verificationcode", resultVerCode);
    	
    	// Return
    	return resultVerCode;
    }
    
    
    /**
     * Reads the values that getUser, getLanguage and getDevice store in the session. Those methods
     * must run earlier in the same request for the values to be current.
     */
    protected static OMElement getStandardXML(HttpSession session)
    {
    	// Read session val's
    	String guhUsername = (String) session.getAttribute("guh_username");
    	String language = (String) session.getAttribute("language");
    	String device = (String) session.getAttribute("device");
   	
    	// Generate XML
    	OMElement xml = XMLHelper.buildOMElement("data", null, null);
    	xml.addChild(XMLHelper.buildOMElement("guh_username", guhUsername, null));
    	xml.addChild(XMLHelper.buildOMElement("language", language, null));
    	xml.addChild(XMLHelper.buildOMElement("device", device, null));
    	
    	// Return
    	return xml;
    }
    
    /**
     * Adds the children to xml and returns the same element.
     */
    protected static OMElement addParametersToXML(OMElement xml, String contentID, String integrationMode, String displayMode, String pathPortal,
    											  String authenticationMode, String verificationCode)
    {
    	OMElement param_contentID = XMLHelper.buildOMElement("contentID", null, null);
    	OMElement param_integrationMode = XMLHelper.buildOMElement("integrationMode", null, null);
    	OMElement param_displayMode = XMLHelper.buildOMElement("displayMode", null, null);
    	OMElement param_pathPortal = XMLHelper.buildOMElement("pathPortal", null, null);
    	
    	param_contentID.setText(contentID);
    	param_integrationMode.setText(integrationMode);
    	param_displayMode.setText(displayMode);
    	param_pathPortal.setText(pathPortal);
    	
    	xml.addChild(param_contentID);
    	xml.addChild(param_integrationMode);
    	xml.addChild(param_displayMode);
    	xml.addChild(param_pathPortal);
    	
    	return xml;
    }
    
    protected static String getSeparator()
    {
    	return "----------------------------------------------------------------------";
    }
}
