package de.melvinia.lib.xml;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;

public class XMLHelper
{
	/**
	 * Builds a new element.
	 * @param name the local name
	 * @param text the text, or null for an empty element
	 * @param namespace the namespace, or null for none
	 * @return the element
	 */
	public static OMElement buildOMElement(String name, String text, OMNamespace namespace)
	{
		OMElement element = OMAbstractFactory.getOMFactory().createOMElement(name, namespace);
		if (text != null)
			element.setText(text);
		return element;
	}

	/**
	 * Transforms the XML with the given stylesheet.
	 * @param xml the XML to transform
	 * @param xsl the stylesheet's text
	 * @param path where the stylesheet lives: includes, imports and document() resolve against it
	 * @return the output of the transformation
	 * @throws Exception if the stylesheet or the transformation fails
	 */
	public static String transformFromXSLString(OMElement xml, String xsl, String path) throws Exception
	{
		// The system ID makes relative hrefs such as xsl:include href='inc.xsl' resolve against
		// this path, so includes are read from beside the stylesheet.
		StreamSource style = new StreamSource(new StringReader(xsl), new File(path).toURI().toString());
		// A new factory and compiled stylesheet on every call; nothing is cached between
		// transformations.
		Transformer transformer = TransformerFactory.newInstance().newTransformer(style);
		StringWriter out = new StringWriter();
		// The element is serialized and parsed again as its own document, so the stylesheet's root
		// match sees it as the document element, and select='data' finds it.
		transformer.transform(new StreamSource(new StringReader(xml.toString())), new StreamResult(out));
		return out.toString();
	}
}
