/*
 * Carries a message body as a plain string or as a DOM node and converts it to text, to a DOM
 * element, or to a messageBody SOAP element. When built from SOAP, the content is either the
 * element's text or its first child element; the other constructor accepts any object. The
 * encoding is not stored here but read from the parent MessageBean on each call. In toSoapElement
 * it decides whether content is written as text or as imported child nodes. getContentAsString
 * copies DOM content into a new document and carries over the namespace declarations it needs
 * before pretty-printing.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;

import net.zalnoren.common.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Message body data
 * The content is held either as a string or as a DOM node.
 * 
 *
 */
public class MessageBodyBean {
    
    /**
     * Holds a String or a DOM Node (an Element or a Document); through the plain constructor it
     * can also be any other object, whose toString is then used.
     */
    private Object content;
    
    private MessageBean parent;

    /**
     * prefix and localName are set only by the SOAP constructor and stay null for bodies built
     * from values.
     */
    private String prefix;

    private String localName;

    public MessageBodyBean(MessageBean parent, Object content) {
        this.parent = parent;
        this.content = content;
    }

    public MessageBodyBean(SOAPMessage soapMessage, MessageBean parent, SOAPElement messageBodyElement)
            throws SOAPException {
        this.parent = parent;
        this.prefix = messageBodyElement.getPrefix();
        this.localName = messageBodyElement.getLocalName();
        // document or string content
        NodeList nl = messageBodyElement.getChildNodes();
        // Only element children count; text, comments or whitespace alone leave the body treated
        // as string content.
        boolean hasChildElements = false;
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                hasChildElements = true;
                break;
            }
        }
        
        if (!hasChildElements) {
            String value = DOMUtils.getStringValue(messageBodyElement);
            this.content = value;
        } else {
            // Only the first child element is kept, so any sibling elements after it are not part
            // of the content. The stored node remains part of the incoming SOAP message.
            Element childElem = DOMUtils.getFirstChildElement(messageBodyElement);
            this.content = childElem;
        }
    }
    
    /**
     * @return the localName
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * @return the prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Returns the encoding of the message
     */
    public String getEncoding() {
        return parent.getEncoding();
    }

    /**
     * Strings come back unchanged, Nodes are deep-copied into a fresh document and serialized, and
     * anything else falls back to toString.
     */
    public String getContentAsString() throws TransformerException {
        if (content instanceof String) {
            return (String) content;
        } else if (content instanceof Node) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                Document doc = DOMUtils.newDocument(true, false);
                // Namespaces are gathered from the original node before copying, because the
                // imported copy has no ancestors to inherit prefix declarations from.
                Map namespaces = getVisibleNamespaces(content);
                if (content instanceof Document) {
                    // A Document cannot be imported as a child, so its root element is copied
                    // instead.
                    doc.appendChild(doc.importNode(((Document) content).getDocumentElement(), true));
                } else {
                    doc.appendChild(doc.importNode((Node) content, true));
                }
                // declare the visible namespaces on the copied root element
                Element root = doc.getDocumentElement();
                Iterator it = namespaces.keySet().iterator();
                while (it.hasNext()) {
                    String prefix = (String) it.next();
                    String ns = (String) namespaces.get(prefix);
                    // A named prefix such as xsi becomes an xmlns:xsi attribute; a blank prefix is
                    // the default namespace declaration.
                    if (prefix.trim().length() > 0) {
                        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:"+prefix, ns);
                    } else {
                        // default namespace
                        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns"+prefix, ns);
                    }
                }
                DOMUtils.prettyPrintDOM(doc, os, true);
                return os.toString(); 
            } catch (ParserConfigurationException ex) {
                // Parser setup failures are rethrown as TransformerException, so callers handle
                // one exception type.
                throw new TransformerException("error occurred when converting DOM", ex);
            }            
        } else {
            return content.toString();
        }
    }

    /**
     * For a SOAPElement, maps each prefix visible in its scope, including prefixes declared on
     * ancestors, to its URI. For any other node, the map holds only the xsi and xsd schema
     * prefixes.
     */
    private Map getVisibleNamespaces(Object content) {
        Map nsMap = new HashMap();
        if (content instanceof SOAPElement) {
            SOAPElement element = (SOAPElement)content;
            Iterator it = element.getVisibleNamespacePrefixes();
            while (it.hasNext()) {
                String prefix = (String) it.next();
                String ns = element.getNamespaceURI(prefix);
                nsMap.put(prefix, ns);
            }
        } else {
            // use the default schema namespaces
            nsMap.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            nsMap.put("xsd", "http://www.w3.org/2001/XMLSchema");            
        }
        return nsMap;
    }

    /**
     * Content must be a Document or an Element; string content makes the cast throw
     * ClassCastException.
     */
    public Element getContentAsDOMElement() {
        if (content instanceof Document) {
            return ((Document) content).getDocumentElement();
        } else {
            return (Element) content;
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        try {
            // Serialization errors are caught so that printing a bean never throws; the text then
            // reports the failure instead of the body.
            sb.append("messageBody=").append(getContentAsString());
        } catch (TransformerException ex) {
            sb.append("error occurred when getting messageBody content as string.");
        }
        return sb.toString();
    }

    /**
     * Appends a messageBody element. With base64 encoding the content always goes in as text, even
     * DOM content; with literal encoding a Node is copied in as child markup and anything else as
     * text.
     */
    public void toSoapElement(SOAPEnvelope envelope, SOAPElement parentElem) throws SOAPException {
        Name name = envelope.createName("messageBody", "sg", "urn:submissionGateway");
        SOAPElement messageBodyElem = parentElem.addChildElement(name);
        try {
            if ("base64".equalsIgnoreCase(parent.getEncoding())) {
                messageBodyElem.addTextNode(getContentAsString());
            } else {
                if (content instanceof Node) {
                    Node domContent = (Node) content;
                    if (content instanceof Document) {
                        domContent = ((Document) content).getDocumentElement();
                    }
                    // The node belongs to another document, so it is deep-imported into the SOAP
                    // message's document before appending, which DOM requires.
                    Node importedNode = messageBodyElem.getOwnerDocument().importNode(domContent, true);
                    messageBodyElem.appendChild(importedNode);
                }
                else {
                    messageBodyElem.addTextNode(getContentAsString());
                }
            }            
        } catch (TransformerException ex) {
            throw new SOAPException("failed to transform the message body content.", ex);
        }
    }

}
