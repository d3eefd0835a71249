package net.zalnoren.forms.lightweight;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;

/**
 * Reads the SOAP request carried by a message.
 */
public class SoapRequestMessageReader {

	public SOAPMessage fromQuantumMessage(QuantumMessage message) throws SOAPException, IOException {
		InputStream in = message.getContent().getStream();
		try {
			MimeHeaders headers = new MimeHeaders();
			headers.addHeader("Content-Type", "text/xml");
			return MessageFactory.newInstance().createMessage(headers, in);
		} finally {
			in.close();
		}
	}

	/**
	 * @return the local name of the first element in the SOAP body: the operation called.
	 */
	public String findOperationNameFromSoapBody(SOAPMessage message) throws SOAPException {
		SOAPBody body = message.getSOAPBody();
		for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return node.getLocalName();
			}
		}
		throw new SOAPException("The SOAP body holds no operation");
	}
}
