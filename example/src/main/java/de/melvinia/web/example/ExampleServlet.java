package de.melvinia.web.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;

import de.melvinia.web.main.ParentServlet;

/**
 * A portal servlet that shows the helpers of ParentServlet: it serves the files under WEB-INF/res/
 * and renders every other request as a page from the data XML through xsl/<device>/page.xsl.
 */
@WebServlet("/*")
public class ExampleServlet extends ParentServlet
{
	private static final long serialVersionUID = 1L;

	/** user-agent rules for getDevice */
	private OMElement devices = null;

	@Override
	public void init() throws ServletException
	{
		String path = getServletContext().getRealPath("/WEB-INF/res");
		// Files are named by plain concatenation, such as resourcepath + "devices.xml", so the
		// path must end in a separator.
		resourcepath = path.endsWith(File.separator) ? path : path + File.separator;

		try (InputStream in = new FileInputStream(resourcepath + "devices.xml"))
		{
			devices = OMXMLBuilderFactory.createOMBuilder(in).getDocumentElement();
			// Reads the whole tree before try-with-resources closes the stream; a lazily built
			// tree would otherwise read from a closed stream.
			devices.build();
		}
		catch (IOException e)
		{
			throw new ServletException(e);
		}
		// Set only after devices.xml loaded, since a failure throws before this line.
		initsuccess = true;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			// a path such as /style.css names a file under the resource folder
			String pathInfo = request.getPathInfo();
			// Null and "/" both fall through to the page.
			if (pathInfo != null && !pathInfo.equals("/"))
			{
				sendFile(request, response, resourcepath);
				return;
			}

			// language, device and user go to the session, from where getStandardXML reads them
			String language = getLanguage(request);
			String device = getDevice(request, devices);
			String user = getUser(request);
			String password = getPassword(request);

			// Must come after the getters above, which store their values in the session that
			// getStandardXML reads.
			OMElement xml = getStandardXML(request.getSession(true));
			addParametersToXML(xml, getContentID(request), getIntegrationMode(request), getDisplayMode(request), getPathPortal(request), user, password);
			// The empty subfolder selects xsl/<device>/page.xsl.
			sendText(createPage(xml, resourcepath, "page.xsl", "", device, language), response);
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
	}
}
