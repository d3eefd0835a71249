package net.zalnoren.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers on JAXP.
 */
public class DOMUtils {

	public static Document newDocument(boolean namespaceAware, boolean validating) throws ParserConfigurationException {
		return newBuilder(namespaceAware, validating).newDocument();
	}

	public static Document parseInputStream(InputStream in, boolean namespaceAware, boolean validating)
			throws ParserConfigurationException, SAXException, IOException {
		return newBuilder(namespaceAware, validating).parse(in);
	}

	private static DocumentBuilder newBuilder(boolean namespaceAware, boolean validating) throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		factory.setValidating(validating);
		return factory.newDocumentBuilder();
	}

	/**
	 * @return the first element of the list whose local name (or name without prefix) is the name given
	 */
	public static Element getActualElement(NodeList nodes, String name) {
		if (nodes == null)
			return null;
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(node)))
				return (Element) node;
		}
		return null;
	}

	public static Element getElementByTagNameNS(Document document, String namespace, String localName) {
		return (Element) getFirstElement(document.getElementsByTagNameNS(namespace, localName));
	}

	public static NodeList getElementsByTagName(Node node, String name) {
		if (node instanceof Document)
			return ((Document) node).getElementsByTagName(name);
		if (node instanceof Element)
			return ((Element) node).getElementsByTagName(name);
		return null;
	}

	public static NodeList getElementsByTagNameNS(Element element, String namespace, String localName) {
		return element.getElementsByTagNameNS(namespace, localName);
	}

	/**
	 * @return the first element of the list, or null
	 */
	public static Node getFirstElement(NodeList nodes) {
		if (nodes == null)
			return null;
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				return nodes.item(i);
		}
		return null;
	}

	public static Element getFirstChildElement(Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				return (Element) child;
		}
		return null;
	}

	/**
	 * @return the text of the node and its descendants; null for no node
	 */
	public static String getStringValue(Node node) {
		if (node == null)
			return null;
		if (node instanceof Document)
			node = ((Document) node).getDocumentElement();
		return node == null ? null : node.getTextContent();
	}

	/**
	 * Replaces the nodes of the list (children of one parent) by the node given.
	 */
	public static void replaceNodes(NodeList nodes, Node replacement) {
		Node parent = nodes instanceof Node ? (Node) nodes : null;
		List list = new ArrayList();
		for (int i = 0; i < nodes.getLength(); i++)
			list.add(nodes.item(i));
		for (int i = 0; i < list.size(); i++) {
			Node node = (Node) list.get(i);
			parent = node.getParentNode();
			parent.removeChild(node);
		}
		if (parent == null)
			throw new IllegalArgumentException("no parent to put the node in");
		parent.appendChild(replacement);
	}

	public static void prettyPrintDOM(Node node, OutputStream out, boolean omitXmlDeclaration) throws TransformerException {
		print(node, new StreamResult(out), omitXmlDeclaration);
	}

	public static void prettyPrintDOM(Document document) {
		printNode(document, false, System.out);
	}

	public static void printNode(Node node, boolean omitXmlDeclaration, PrintStream out) {
		try {
			StringWriter writer = new StringWriter();
			print(node, new StreamResult(writer), omitXmlDeclaration);
			out.println(writer.toString());
		} catch (TransformerException e) {
			out.println(e.getMessage());
		}
	}

	private static void print(Node node, Result result, boolean omitXmlDeclaration) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(node), result);
	}

	private static String localName(Node node) {
		if (node.getLocalName() != null)
			return node.getLocalName();
		String name = node.getNodeName();
		int colon = name.indexOf(':');
		return colon < 0 ? name : name.substring(colon + 1);
	}
}
