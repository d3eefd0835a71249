/*
 * Builds a new DOM document whose root element becomes this context's node. initialize parses the
 * separator-delimited namespace string, applies a doctype or default namespace only when that
 * parse fails, and declares an xmlns prefix for each schema namespace on the root. It then looks
 * up the root's schema type, throwing if it is absent, and applies attributes. getEncodedValue
 * serializes the whole owning document back to text.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.RimuError;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.HashMap;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XmlDocumentContext extends ElementContext
{
	private static final String XMLNS = "xmlns";
	private static final String URN_PREFIX = "urn:";
	/**
	 * Separates the default namespace and each prefix:uri pair in namespaceUris.
	 */
	private static final char NAMESPACE_SEPARATOR = '`';
	private static final String VERSION_ATTR = "version=\"1.0\"";
	private static final String ENCODING_ATTR = "encoding=\"";
	private static final String XML_PREFIX = "xml";

	public XmlDocumentContext(
		Document owner,
		SchemaReader schema,
		String docElementName,
		String namespaceUris, // form: namespace`prefix:uri`prefix:uri`...
		int doctypeType,
		String doctypeNameOrUrl,
		String dtdUrl,
		String encoding)
	{
		initialize(owner, schema, docElementName, namespaceUris, 
			doctypeType, doctypeNameOrUrl, dtdUrl, encoding);
	}

	public XmlDocumentContext(
		Document owner,
		SchemaReader schema,
		String docElementName, 
		String namespaceUris, // form: namespace`prefix:uri`prefix:uri`...
		int doctypeType,
		String doctypeNameOrUrl,
		String dtdUrl)
	{
		initialize(owner, schema, docElementName, namespaceUris, 
			doctypeType, doctypeNameOrUrl, dtdUrl, null); // no encoding
	}

	private final void initialize(
		Document owner,     
		SchemaReader schema,
		String docElementName,
		String namespaceUris, // form: namespace`prefix:uri`prefix:uri`...
		int doctypeType,
		String doctypeNameOrUrl,
		String dtdUrl,
		String encoding)
	{
		DocumentType docType = null;
		DOMImplementation domImp = new DOMImplementationImpl();
		HashMap nsm = new HashMap(); // namespace map
		namespaceUri = new StringBuffer(); // default namespace
		// The doctype switch runs only when parsing fails, for example when no separator is
		// present; by then a default namespace may already be appended.
		if (!parseNamespaces(namespaceUris, nsm, namespaceUri))
		{
			switch (doctypeType)
			{
			case 0: // Public, dtd is url, name should be same as dtd root
				docType = domImp.createDocumentType(
					docElementName, doctypeNameOrUrl, dtdUrl);
				break;
			case 1: // System, dtd is url, name should be same as dtd root
				docType = domImp.createDocumentType(
					docElementName, null, dtdUrl);
				break;
			case 2: // Default, dtd is the default namespace
				// Clears any partly parsed default so the DTD URL alone becomes the namespace.
				namespaceUri.setLength(0); // reuse
				namespaceUri.append(dtdUrl);
				break;
			}
		}
		// The created document is not kept; node holds its root element and reaches the document
		// through getOwnerDocument.
		node = domImp.createDocument(
			namespaceUri.toString(),
			docElementName,
			docType).getDocumentElement();
		if (namespaceUri.length() != 0)
			((Element)node).setAttribute(XMLNS, namespaceUri.toString()); 

		// apply USED namespaces so prefixes work
		int nsCount = schema.getNamespaceCount();
		// For example, a schema namespace named p with uri foo and no mapping gets
		// xmlns:p="urn:foo", while a mapped prefix uses the URI from the namespace string.
		for (int i = 0; i < nsCount; i++)
		{
			NamespaceEntry ns = schema.getNamespace(i);
			// writing document level namespaces at root
			StringBuffer prefix = new StringBuffer(XMLNS); // xmlns:prefix
			prefix.append(':');
			String urn = URN_PREFIX; // make a urn form url (namespace)
			prefix.append(ns.name);
			String uri = null;
			if (nsm.containsKey(ns.name))
				uri = (String)nsm.get(ns.name);
			else
				uri = urn + ns.uri;
			((Element)node).setAttribute(prefix.toString(), uri);
		}

		// find type information
		type = schema.elementByName(docElementName);
		if (type == null)
			throw new RimuError(2790, 2,                    
			  new StringBuffer("Cannot find type information for target document \"").
			  append(docElementName).append("\"").toString());

		// Runs only after type is set, because a missing type throws first.
		applyAttributes();
	}

	/**
	 * Tracing "d`p:u`" gives default "d", maps p to u and returns true. Each pair must end with a
	 * separator, so in "d`p:u" the pair is ignored. A pair without a colon returns false, leaving
	 * earlier pairs in the map.
	 */
	protected final boolean parseNamespaces(String namespaceUris, HashMap nsMap, StringBuffer defaultNamespace)
	{
		nsMap.clear();
		int newNS = namespaceUris.indexOf(NAMESPACE_SEPARATOR); // the first
		if (newNS == -1)
			return false;
		defaultNamespace.append(namespaceUris.substring(0, newNS));
		newNS++;
		int nsEnd = namespaceUris.indexOf(NAMESPACE_SEPARATOR, newNS); // the first
		while (nsEnd != -1)
		{
			String nsPair = namespaceUris.substring(newNS, nsEnd);
			int nsSepator = nsPair.indexOf(":");
			if (nsSepator == -1)
				return false;
			nsMap.put(nsPair.substring(0, nsSepator), nsPair.substring(nsSepator + 1));
			newNS = nsEnd + 1; // next item
			nsEnd = namespaceUris.indexOf(NAMESPACE_SEPARATOR, newNS);
		}
		return true;
	}

	public final String getEncodedValue()
	{
		try
		{
			reset();
			Node readNode = getFirstNode();
			if (readNode != null)
			{
				CharArrayWriter writer = new CharArrayWriter();
				XMLSerializer s = new XMLSerializer(writer, null);
				// The owner document is serialized, not only the first node.
				s.serialize(readNode.getOwnerDocument());
				return writer.toString();
			}
		}
		catch (IOException e)
		{
		}
		// Reached when there is no first node or serialization throws IOException.
		return null;
	}
}
