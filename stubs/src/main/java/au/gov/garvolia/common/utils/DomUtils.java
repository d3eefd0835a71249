// Stand-in for the e-health library's DomUtils (not on Maven Central): namespace-aware DOM
// parsing, creation and serialisation on JAXP.
package au.gov.garvolia.common.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DomUtils {

	public static Document parse(Reader reader) throws ParserConfigurationException, IOException, SAXException {
		return builder().parse(new InputSource(reader));
	}

	public static Document newDocument() throws ParserConfigurationException {
		return builder().newDocument();
	}

	/** Gives every element without a prefix its in-scope default namespace, so namespace-aware lookups find it. */
	public static void renameNoPrefix(Document doc) {
		renameNoPrefix(doc, doc.getDocumentElement());
	}

	private static void renameNoPrefix(Document doc, Element element) {
		if (element.getPrefix() == null && element.getLocalName() == null)
			element = (Element) doc.renameNode(element, element.lookupNamespaceURI(null), element.getNodeName());
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element)
				renameNoPrefix(doc, (Element) child);
		}
	}

	public static Element getChildElement(Element parent, String namespace, String localName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && localName.equals(child.getLocalName()) && namespace.equals(child.getNamespaceURI()))
				return (Element) child;
		}
		return null;
	}

	public static String serialiseToString(Node node) throws TransformerException, IOException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}

	private static DocumentBuilder builder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}
}
