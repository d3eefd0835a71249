/*
 * Wraps one MessageTracking in a RequestTrackingHeader element, either as text or as a DOM element
 * for a SOAP header. The text form places the whole header, XML declaration included, inside an
 * XML comment that opens with a marker line. The DOM form declares the default namespace and, when
 * the document root is prefixed, adds a mustUnderstand value of 0. Both delegate the inner content
 * to the held MessageTracking, which must be non-null before either call.
 */
package nz.co.zalnoren.hmsonline.web.tracking;

import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Request tracking header for SA project
 * 
 */
public class RequestTrackingHeader
{

	/**
	 * Opens the XML comment that carries the header text, so the body placed after it must not
	 * contain a double hyphen.
	 */
	private static final String TRACKING_MESSAGE_START = "<!-- HMS-XML 1.0";

	private static final String TRACKING_MESSAGE_END = "-->";

	private MessageTracking messageTracking;

	public RequestTrackingHeader(MessageTracking messageTracking)
	{
		this.messageTracking = messageTracking;
	}

	/**
	 * @return Returns the messageTracking.
	 */
	public MessageTracking getMessageTracking()
	{
		return messageTracking;
	}

	/**
	 * @param messageTracking The messageTracking to set.
	 */
	public void setMessageTracking(MessageTracking messageTracking)
	{
		this.messageTracking = messageTracking;
	}

	public String toXMLString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(TRACKING_MESSAGE_START);
		sb.append("\n");
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("\n");
		sb.append("<RequestTrackingHeader>"); //start tag
		sb.append("\n");

		// The inner text already ends with a newline, so the closing tag starts on its own line.
		sb.append(messageTracking.toXMLString());

		sb.append("</RequestTrackingHeader>");
		sb.append("\n");

		// No newline follows the closing marker.
		sb.append(TRACKING_MESSAGE_END);

		return sb.toString();
	}

	public Element createDOMElement(Document factory)
	{

		String ns = "http://hpac.govt.nz/WebServices/sa/appl/200311/xsd";
		Element header = factory.createElementNS(ns, "RequestTrackingHeader");
		// The xmlns attribute must sit in the reserved xmlns namespace, and declaring it makes
		// serializers write the namespace as this element's default.
		header.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", ns);

		// add http://schemas.xmlsoap.org/soap/envelope/  documentElement.prefix mustUnderstand=0 (mustUnderstand
		// attribute is only added as a head item to a soap message)
		String prefix = factory.getDocumentElement().getPrefix();
		// The document needs a root element before this call. Example: a root of soapenv:Envelope
		// yields the attribute soapenv:mustUnderstand="0", while an unprefixed root adds nothing.
		if (prefix != null && prefix.length() > 0)
		{
			header.setAttributeNS(WsSecurityConstants.NS_SOAP, prefix + ":mustUnderstand", "0");
		}

		// The child subtree is built from the same Document, so it can be appended without
		// importing.
		header.appendChild(messageTracking.createDOMElement(factory));

		return header;
	}

}
