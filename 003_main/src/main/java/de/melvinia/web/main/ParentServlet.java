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
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public class ParentServlet extends HttpServlet{

	///////////////////////
	/////   KONSTANTE   ///
	///////////////////////
	protected static final String authenticationMode_NONE = "none";
	protected static final String authenticationMode_VERIFICATION = "verification";
	protected static final String authenticationMode_AUTHENTICATION = "authentication";
	
	protected static final String integrationMode_STANDALONE = "standalone";
	protected static final String integrationMode_INTEGRATED = "integrated";
	
	protected static final String displayMode_MINIMIZED = "minimized";
	protected static final String displayMode_DEFAULT = "default";
	protected static final String displayMode_MAXIMIZED = "maximized";
	

	private static final long serialVersionUID = 1L;
	
	public ParentServlet() {
		super();
	}
	
	/////////////////////////
	/////   ATTRIBUTE   /////
	/////////////////////////
	protected String configpath = null; 
	protected String resourcepath = null;
	protected boolean initsuccess = false;
	protected String authenticationMode = authenticationMode_NONE;
	protected boolean authRequired = false;
	protected boolean decryptCredentials = true;
	
	
	
	//////////////////////////////////////////
	/////   BESTIMMTE ANTWORTEN SENDEN   /////
	//////////////////////////////////////////

	/**
	 * Sendet einen Text als Antwort zurück. Es wird keine Verarbeitung durchgeführt.
	 */
	protected static void sendText(String output, HttpServletResponse response) throws ServletException, IOException{
		PrintWriter writer = response.getWriter();
	    response.setHeader("Cache-Control", "no-cache");
	    response.setHeader("Expires", "0");
	    response.setContentType("text/html");
	    writer.print(output);
	    writer.close();
	}
	

	/**
	 * Sendet eine Datei als Antwort zurück.
	 * @throws IOException 
	 * @throws ServletException 
	 */
	protected static void sendFile(HttpServletRequest request, HttpServletResponse response, String resourcepath) throws ServletException, IOException{
		
		//convert request string to absolute path
		String relativePath = request.getPathInfo();
		// A missing path info and a path that climbs above resourcepath both answer 404. The check
		// must run before the path is concatenated.
		if (relativePath == null || !staysBelowBase(relativePath)){
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Path info starts with "/", so it is appended to resourcepath as is.
		String path = resourcepath + relativePath;
		
		// Clears any headers or buffered output set before, so it has to come before the content
		// type and disposition below. The servlet API throws IllegalStateException here if the
		// response is already committed.
		response.reset();
		//find, what to do (based on fileending)
		if (relativePath.endsWith(".css")){
			//just set content type
			response.setContentType("text/css");
		}
		else {
			//let it be placed inline
			response.setHeader("Content-Disposition", "inline");
		}
		
	   	//just flush out the file
	   	byte[] file = getFile(path);
	   	// Only .css files get a content type. All other files go out with "inline" disposition and
	   	// no explicit type.
	   	OutputStream out = response.getOutputStream();
	   	out.write(file);
	   	out.close();
	   	
	}
	

	/**
	 * Erzeugt eine Seite
	 */
	protected static String createPage(OMElement dataxml, String xslPath, String xslSuffix, String xslName, String device, String language) throws Exception{
		return transform(dataxml, xslPath, xslSuffix, xslName, device, language);		
	}

	/////////////////////////////////////////
	/////   Eigene Hilfsmethoden...     /////
	/////////////////////////////////////////	
	/**
	 * checks that the relative path never leaves the folder it is appended to
	 * @param relativePath path relative to the resource folder
	 * @return true, if no ".." segment climbs above the start folder
	 */
	private static boolean staysBelowBase(String relativePath){
		// Walks the segments and tracks how deep below the start folder the path is. Any ".." that
		// would take the depth below zero rejects the whole path. Example: "/a/../../x" goes a→1,
		// ..→0, ..→-1 and returns false, while "/a/./b/../c" stays at 2 or above and passes. Both
		// '/' and '\' count as separators. Empty segments from leading or doubled slashes and "."
		// segments do not change the depth.
		int depth = 0;
		for (String segment : relativePath.split("[/\\\\]")){
			if (segment.equals("..")){
				depth--;
				if (depth < 0) return false;
			}
			else if (segment.length() > 0 && !segment.equals(".")){
				depth++;
			}
		}
		return true;
	}

	/**
	 * loads the file completely as byte Array
	 * @param pathAsString path of the file
	 * @return byte[] object, containing the file
	 */
	private static byte[] getFile(String pathAsString) throws IOException{

		//fileobject from path
		File file = null;
		file = new File(pathAsString);
		
		//initialize bytearray large enough to hold file
		byte[] bytes = new byte[(int)file.length()];
		
		//read in file
		FileInputStream fis = new FileInputStream(pathAsString);
		try {
			// The array is sized from file.length() before the stream opens. readFully expects
			// exactly that many bytes and throws EOFException if the file is shorter.
			new DataInputStream(fis).readFully(bytes);
		} finally {
			fis.close();
		}
		
		return bytes;

	}

	/**
	 * Führt die XSL Transformation aus und gibt das erzeugte HTML zurück
	 * @param stdXML das Xml, was transformiert werden soll. Dieses muss bereits alle quellcodeunabhängigen Informationen enthalten
	 * @param path Pfad, in dem das Stylesheet liegt
	 * @param xslSuffix wird an den Dateinamen des Stylesheets angehängt
	 * @param xslName Name des Stylesheets
	 * @param device Gerät (siehe getDevice), Ordner unter xsl/
	 * @param language ersetzt den Sprach-Platzhalter im Stylesheet
	 * @return erzeugtes HTML
	 */
	private static String transform(OMElement stdXML, String path, String xslSuffix, String xslName, String device, String language) throws Exception{
		
		String xslString = getPageRenderXSL(path, xslSuffix, xslName, device);
		// The placeholder lives in the stylesheet source text, so it must be replaced before the
		// string is handed to the transformer.
		xslString = replaceLanguage(xslString, language);
		// This path is built without xslSuffix, unlike the file actually read in getPageRenderXSL.
		return XMLHelper.transformFromXSLString(stdXML, xslString, path+"xsl/"+device+"/"+xslName);
	}

	/**
	 * Will replace placeholder with language
	 * @param xslString
	 * @param language
	 * @return
	 */
	private static String replaceLanguage(String xslString, String language) {
		//kann aus dem Request kommen: als Text einsetzen, nicht als Markup
		language = language.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
		// Every occurrence of the placeholder is replaced by the escaped language plus "/", e.g.
		// "de" becomes "de/". '&' is escaped first so the entities produced by the later
		// replacements are not escaped again: "de<" becomes "de&lt;/".
		xslString = xslString.replace("<!--PORTAL:LANGUAGE-->", language+"/");
		return xslString;
	}

	/**
	 * holt den Code für das Standard Stylesheet
	 * @param path Pfad des Styesheets
	 * @param xslSuffix wird an den Dateinamen angehängt
	 * @param xslName Name des Stylesheets
	 * @param device Gerät (siehe getDevice), Ordner unter xsl/
	 * @return String der Xslt
	 */
	private static String getPageRenderXSL(String path, String xslSuffix, String xslName, String device) {
		String filePath = "";
		
		//Path.FileName erzeugen
		filePath = path + "xsl/" + device + "/" + xslName + xslSuffix;
		File xslFile = new File(filePath);
		
		//Buffer für Dateieinlesen anlegen
		byte[] buffer = new byte[(int)xslFile.length()];
		
		// open input stream
        BufferedInputStream input = null;
        
		// If the file does not exist, length() is 0, the exception is only printed, and an empty
		// string is returned rather than an error.
		try {
			//InputStream zur Datei anlegen
			input = new BufferedInputStream(new FileInputStream(filePath));
			//File einlesen
			input.read(buffer);
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			//immer: InputStream schließen
			if (input!=null){
				try {
					input.close();
				} catch (IOException e) {
					//wenn das nicht klappt, sind wir wurscht...
				}
			}
		}
		
		//Inhalt in String umwandeln (UTF-8) und zurück geben
		return new String(buffer, StandardCharsets.UTF_8);
	}
	
	/**
	 * Gibt zu dem Request Paramter (Header, ...) zurück
	 * (Test und Entwicklung)
	 * @param request
	 * @return
	 */
	protected static String getRequestInfo(HttpServletRequest request){
		
		String requestInfo = "\r\n----------------------------------------------------------------------\r\n";
		
		//Parameter auslesen
		requestInfo += "Request parameters:\r\n\r\n";
		Enumeration parameternames = request.getParameterNames();
		String name = null;
		String parameter = null;
		while (parameternames.hasMoreElements())
		{
			name = (String) parameternames.nextElement();
			parameter = request.getParameter(name);
			requestInfo += name + ": " + parameter + "\r\n";
		}
		requestInfo += "----------------------------------------------------------------------\r\n";
		
		//Request Header auslesen
		requestInfo += "Request header:\r\n\r\n";
		String headername = null;
		String headerparameter = null;
	    Enumeration headerNames =request.getHeaderNames();
	    while (headerNames.hasMoreElements()) {
	    	headername = (String) headerNames.nextElement();
	    	headerparameter = request.getHeader(headername);
	    	requestInfo += headername + ": " + headerparameter + "\r\n";
	    }

	    requestInfo += "----------------------------------------------------------------------\r\n";
	    
	    //Authentication Header auslesen
	    requestInfo += "Authentication header: " + request.getHeader("authorization") + "\r\n";

	    requestInfo += "----------------------------------------------------------------------";

	    return requestInfo;
	}
	
	
	
	/////////////////////////////////
	/////   BESTIMMTE WERTE ACE   /////
	/////   Liste und Standard    /////
	/////////////////////////////////
	
	/**
	 * Holt aus dem Request oder der Session das Device und setzt es in der Session
	 * Wenn im Request kein steht default Device, soll es über den Agent ermittelt werden
	 * 
	 * @param request
	 * @param mobileDeviceStrings
	 * @return
	 */
	protected static String getDevice(HttpServletRequest request, OMElement mobileDeviceStrings)
	{
		String device = null;
		
		//Device im Request suchen
		device = request.getParameter("device");
		
		//Device in der Session suchen
		if (device==null || device.equalsIgnoreCase("")){
			device = (String) request.getSession(true).getAttribute("device");
			
			//sonst über den User Agent ermitteln
			if (device==null || device.equalsIgnoreCase(""))
			{
				String useragent = request.getHeader("user-agent");
				// The "default" attribute is the result when no pattern matches or no user-agent
				// header was sent.
				device = mobileDeviceStrings.getAttributeValue(new QName("default"));
				
				
				Iterator iter = mobileDeviceStrings.getChildElements();
				boolean found = false;
				while (useragent != null && iter.hasNext() && !found)
				{
					//angemeldeten User Agent überprüfen
					OMElement elem = (OMElement) iter.next();
					// matches() must cover the whole user agent string, so patterns usually need
					// leading and trailing ".*". The first matching child wins, and its rValue
					// becomes the device.
					if (Pattern.compile(elem.getText(), Pattern.CASE_INSENSITIVE).matcher(useragent).matches())
					{
						//gefunden
						device = elem.getAttributeValue(new QName("rValue"));
						found = true;
					}
				}
			}
		}
		
		// The raw value is stored, which may be null or empty. "_default" is only returned, never
		// stored, so the next call without a device parameter runs the user agent lookup again.
		request.getSession(true).setAttribute("device", device);
		
		//wenn kein Device ermittelt wurde, wird "_default" zurückgegeben
		if (device==null || device.equalsIgnoreCase("")) device = "_default";
		
		return device;
	}
	
	
	/**
	 * Holt die gewünschte Sprache aus Request, Session oder Accept-Language Header und setzt sie in der Session
	 * @param request
	 * @return
	 */
	protected static String getLanguage(HttpServletRequest request){

		String language = "";

		//Sprache aus Request lesen
		language  =  request.getParameter("language");
		
		//Sprache in der Session suchen
		if (language==null || language.equalsIgnoreCase(""))
		{
			// Once stored, the session language is reused on later requests that send no language
			// parameter.
			language = (String) request.getSession(true).getAttribute("language");
			
			//wenn keine Sprache angefordert wird, dann wird die Accept-Language aus dem Request-Header genutzt
			if (language==null || language.equalsIgnoreCase(""))
			{
				String accept = request.getHeader("Accept-Language");
				if (accept == null || accept.equals("")) language = "en";
				else
				{
					// Keeps only the first two characters of the header, e.g. "de-DE,de;q=0.9"
					// gives "de". A header of two characters or fewer is used as is, and a missing
					// or empty header gives "en".
					if (accept.length()>2) language = accept.substring(0, 2);
					else language = accept;
				}
			}
		}

		//und Setzen
		request.getSession(true).setAttribute("language", language);
		
		return language;

	}
	
	/**
	 * Holt das integrationMode aus dem Request und setzt es in der Session.
	 * Nutzung, wenn nicht alles über Request laufen kann.
	 * 
	 * @param request
	 * @return
	 */
	protected static String getIntegrationMode(HttpServletRequest request)
	{
		//suchen im Request
		String integrationMode = request.getParameter("integrationMode");
		
		//sonst aus der Session lesen
		if (integrationMode==null || integrationMode.equalsIgnoreCase("")){
			// Precedence is a non-empty request parameter, then the session. A null result is
			// written back too, and the servlet API treats that as removing the attribute.
			// getContentID, getDisplayMode and getPathPortal follow the same rule.
			integrationMode = (String) request.getSession(true).getAttribute("integrationMode");
		}
		
		//zurück setzen
		request.getSession(true).setAttribute("integrationMode", integrationMode);
		
		return integrationMode;
	}
	
	
	/**
	 * Holt das ContentID aus dem Request und setzt es in der Session.
	 * Nutzung, wenn nicht alles über Request laufen kann.
	 * 
	 * @param request
	 * @return
	 */
	protected static String getContentID(HttpServletRequest request)
	{
		//suchen im Request
		String contentID = request.getParameter("contentID");
		
		//sonst aus der Session lesen
		if (contentID==null || contentID.equalsIgnoreCase("")){
			contentID = (String) request.getSession(true).getAttribute("contentID");
		}
		
		//zurück setzen
		request.getSession(true).setAttribute("contentID", contentID);
	
		return contentID;
	}
	

	/**
	 * Holt das displayMode aus dem Request und setzt es in der Session.
	 * Nutzung, wenn nicht alles über Request laufen kann.
	 * 
	 * @param request
	 * @return
	 */
	protected static String getDisplayMode(HttpServletRequest request)
	{
		//suchen im Request
		String displayMode = request.getParameter("displayMode");
		
		//sonst aus der Session lesen
		if (displayMode==null || displayMode.equalsIgnoreCase("")){
			displayMode = (String) request.getSession(true).getAttribute("displayMode");
		}
		
		//zurück setzen
		request.getSession(true).setAttribute("displayMode", displayMode);
	
		return displayMode;
	}
	
	
	/**
	 * Holt das pathPortal aus dem Request und setzt es in der Session.
	 * Nutzung, wenn nicht alles über Request laufen kann.
	 * 
	 * @param request
	 * @return
	 */
	protected static String getPathPortal(HttpServletRequest request)
	{
		//suchen im Request
		String pathPortal = request.getParameter("pathPortal");
		
		//sonst aus der Session lesen
		if (pathPortal==null || pathPortal.equalsIgnoreCase("")){
			pathPortal = (String) request.getSession(true).getAttribute("pathPortal");
		}
		
		//zurück setzen
		request.getSession(true).setAttribute("pathPortal", pathPortal);
	
		return pathPortal;
	}
	

	
	/**
	 * Kann aus dem Request oder dem Session als Username ausgelesen werden.
	 * @param request
	 * @return
	 * @throws Exception 
	 */
	protected static String getUser(HttpServletRequest request) throws Exception {
		return getUser(request,false,"");
	}
	
	
	/**
	 * Kann aus dem Request oder dem Session als Username ausgelesen werden.
	 * @param request
	 * @return
	 * @throws Exception 
	 */
	protected static String getUser(HttpServletRequest request, boolean decoded, String decodeStr) throws Exception {
		
		//returnstring
		String user = null;
		
		//benutzername suchen:
		//im Session?
		if (request.getSession(true).getAttribute("guh_username")!=null)
		{
			// A username already in the session wins over anything in the request. A different
			// guh_username parameter or header is ignored for the rest of the session.
			user = (String) request.getSession(true).getAttribute("guh_username");
		}
		else
		{
			//im Request?
			if (request.getParameter("guh_username")!=null && !request.getParameter("guh_username").equalsIgnoreCase(""))
			{
				// Lookup order is request parameter, then guh_username header, then Authorization
				// header. Only the first non-empty source is used.
				user = request.getParameter("guh_username");
				if (decoded)
					user = ConfigHelper.decrypt(user, decodeStr);
			}

			//aus dem Header lesen
			else if (request.getHeader("guh_username")!=null && !request.getHeader("guh_username").equalsIgnoreCase(""))
			{
				user = request.getHeader("guh_username");
				if (decoded)
					user = ConfigHelper.decrypt(user, decodeStr);
			}
			//evtl. Auth-Header nutzen
			else if (request.getHeader("Authorization")!=null && !request.getHeader("Authorization").equalsIgnoreCase(""))
			{
				// Decryption, when requested, runs on the whole decoded header before it is split
				// at ':'.
				String decodedAuth = DPHelper.getDecodedAuthHeader(request);
				if (decoded)
					decodedAuth = ConfigHelper.decrypt(decodedAuth,decodeStr);
				String[] arrAuth = decodedAuth.split(":");
				// The username is everything before the first ':'.
				user = arrAuth[0];
			}
			
			
			//und zurück in die Session
			request.getSession(true).setAttribute("guh_username", user);
		}
		
		// If no source supplied a name, null is stored, which removes the attribute, so the next
		// call searches the request again.
		return user;
	}

	/**
	 * Kann aus dem Request oder dem Session als Passwort ausgelesen werden.
	 * @param request
	 * @return
	 * @throws Exception 
	 */
	protected static String getPassword(HttpServletRequest request) throws Exception {
		return getPassword(request,false,"");
	}
	
	
	/**
	 * Kann aus dem Request oder dem Session als Passwort ausgelesen werden.
	 * @param request
	 * @return
	 * @throws Exception 
	 */
	protected static String getPassword(HttpServletRequest request, boolean decoded, String decodeStr) throws Exception {
		
		//returnstring
		String password = null;

		//password suchen:
		//im Session?
		if (request.getSession(true).getAttribute("guh_password")!=null)
		{
			// Same precedence as getUser: a password stored in the session hides request
			// parameters and headers.
			password = (String) request.getSession(true).getAttribute("guh_password");
		}
		else
		{
			//im Request?
			if (request.getParameter("guh_password")!=null && !request.getParameter("guh_password").equalsIgnoreCase(""))
			{
				password = request.getParameter("guh_password");
				if (decoded)
					password = ConfigHelper.decrypt(password, decodeStr);
			}
			
			//aus dem Header lesen
			else if (request.getHeader("guh_password")!=null && !request.getHeader("guh_password").equalsIgnoreCase(""))
			{
				password = request.getHeader("guh_password");
				if (decoded)
					password = ConfigHelper.decrypt(password,decodeStr);
			}
			//evtl. Auth-Header nutzen
			else if (request.getHeader("Authorization")!=null && !request.getHeader("Authorization").equalsIgnoreCase(""))
			{
				String decodedAuth = DPHelper.getDecodedAuthHeader(request);
				if (decoded)
					decodedAuth = ConfigHelper.decrypt(decodedAuth,decodeStr);
				// The limit of 2 keeps colons inside the password: "bob:a:b" yields "a:b". A
				// header without ':' yields null.
				String[] arrAuth = decodedAuth.split(":", 2);
				password = arrAuth.length > 1 ? arrAuth[1] : null;
			}
			
			
			//und zurück in die Session
			request.getSession(true).setAttribute("guh_password", password);
		}
		
		return password;
	}
	
	
	/**
	 * Kann aus dem Request oder dem Session gesucht werden
	 * Request hat vorrang
	 * @param request
	 * @return
	 */
	protected static String getVerificationCode(HttpServletRequest request) throws Exception
	{
		String returncode = null;
		String sessioncode = null;
		String requestcode = null;
	
		//über Parameter
		if (request.getParameter("verificationCode")!=null && !request.getParameter("verificationCode").equalsIgnoreCase(""))
		{
			requestcode = request.getParameter("verificationCode");
		}
		
		//über Session
		if (request.getSession(true).getAttribute("verificationcode")!=null)
		{
			sessioncode = (String) request.getSession(true).getAttribute("verificationcode");
		}
		
		//wenn request != null und gleich mit session dann nur session, sonst bevorzugt in Richtung request
		returncode = (requestcode != null && !requestcode.equals(sessioncode))?requestcode:sessioncode;
		
		// The session key is all lower case, unlike the request parameter "verificationCode".
		request.getSession(true).setAttribute("verificationcode", returncode);
		
		return returncode; 
	}
	
	
	
	/////////////////////
	/////    XMLs   /////
	/////////////////////
	
	/**
	 * Die Methode baut das Standard XML auf, welches von transform() erwartet wird.
	 * Als Parameter werden die Info genommen, die im Allgemeinen in einem Standard XML Verwendung finden
	 * 
	 * @param session Session mit username, language und device
	 * @return
	 */
	protected static OMElement getStandardXML(HttpSession session)
	{
		//Benötigte Werte holen
		String user = null;
		String language = null;
		String device = null;
		
		// Reads the session attributes written by getUser, getLanguage and getDevice, so those
		// should run first on the request. The stored device may be null or empty, not "_default".
		user = (String) session.getAttribute("guh_username");
		language = (String) session.getAttribute("language");
		device = (String) session.getAttribute("device");
		
		//erzeuge XML Grundelement
		OMElement res = XMLHelper.buildOMElement("data", null, null);
		
		//Element für username erzeugen und füllen
		OMElement elemusername = XMLHelper.buildOMElement("username", user, null);
		res.addChild(elemusername);
	
		//analog Language
		OMElement elemlanguage = XMLHelper.buildOMElement("language", language, null);
		res.addChild(elemlanguage);
		
		//Device
		OMElement elemdevice = XMLHelper.buildOMElement("device", device, null);
		res.addChild(elemdevice);
		
		return res;
		
		
	}
	
	/**
	 * Die Methode ergänzt das übergebene XML um die übergebenen Parameter
	 * 
	 * @param output
	 * @param contentID
	 * @param integrationMode
	 * @param displayMode
	 * @param pathPortal
	 * @param username
	 * @param password
	 * @return
	 */
	protected static OMElement addParametersToXML(OMElement output, String contentID, String integrationMode, String displayMode, String pathPortal, String username, String password)
	{
		//Jeweils neues Element Anlegen
		OMElement elemcontentID = XMLHelper.buildOMElement("contentID", null, null);
		// The given element is changed in place and also returned. The new children are appended
		// after any existing ones, in the order below.
		OMElement elemIntegrationMode = XMLHelper.buildOMElement("integrationMode", null, null);
		OMElement elemDisplayMode = XMLHelper.buildOMElement("displayMode", null, null);
		OMElement elemPathPortal = XMLHelper.buildOMElement("pathPortal", null, null);
		OMElement elemusername = XMLHelper.buildOMElement("username", null, null);
		OMElement elemPassword = XMLHelper.buildOMElement("password", null, null);
		
		//Werte übergeben
		elemcontentID.setText(contentID);
		elemIntegrationMode.setText(integrationMode);
		elemDisplayMode.setText(displayMode);
		elemPathPortal.setText(pathPortal);
		elemusername.setText(username);
		elemPassword.setText(password);
		
		//im Output zuweisen
		output.addChild(elemcontentID);
		output.addChild(elemIntegrationMode);
		output.addChild(elemDisplayMode);
		output.addChild(elemPathPortal);
		output.addChild(elemusername);
		output.addChild(elemPassword);
		
		return output;
	}
	
	
	/////////////////////
	/////   DIVERSES  //// 
	//////////////////////
	/**
	 * Gibt eine Trennlinie zur besseren Übersicht zurück.
	 * (Die Methode soll nicht verwendet werden - diese hier ersetzt nur das aufwendige Schreiben des Strings in den javadoc)
	 * @return
	 */
	protected static String getSeparator(){
		return "----------------------------------------------------------------------";
	}

}
