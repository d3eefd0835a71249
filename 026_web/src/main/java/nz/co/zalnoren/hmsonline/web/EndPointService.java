/*
 * Serves SOAP requests for the servlet request and response an instance is built with. doService
 * parses the incoming envelope into a ZalnorenOnlineMessage, attaches the session id the client
 * sent, asks the CommandFactory singleton for the matching Command and runs it. Cookies and
 * headers that the command queued on the reply's HTTP parameters are copied onto the servlet
 * response, and then the reply is written into the response envelope. Handled failures write a
 * SOAP fault into the response envelope instead of throwing. main builds a sample envelope and
 * drives doService from the command line.
 */
package nz.co.zalnoren.hmsonline.web;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import net.zalnoren.common.lang.Base64;

import nz.co.zalnoren.hmsonline.misc.NameValuePair;
import nz.co.aldazo.hms2.exception.CommandException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EndPointService {
	private static Log log = LogFactory.getLog(EndPointService.class);
	private HttpServletRequest httpReq;
	private HttpServletResponse httpResp;

	public EndPointService(HttpServletRequest httpReq, HttpServletResponse httpResp) {
		this.httpReq = httpReq;
		this.httpResp = httpResp;
	}

	/**
	 * Fills resp in place with either the command's reply or a fault. A parse error returns before
	 * any command is looked up.
	 */
	public void doService(SOAPEnvelope req, SOAPEnvelope resp) throws SOAPException {
		ZalnorenOnlineMessage request = new ZalnorenOnlineMessage();

		try {
			request.fromSoapEnvelope(req);
			// This is the id the client sent, which may be null; CloseConnectionCommand treats
			// null as no session to expire.
			String sessionId = httpReq.getRequestedSessionId();
			request.getHttpParameters().setSessionId(sessionId);
		} catch (SOAPException ex) {
			String message = "SOAPException occurred.";
			SOAPFaultFactory.createSOAPFault(resp, HmsonlineConstants.DOC_STYLE, message, ex);
			return;
		}

		try {
			CommandFactory commandFactory = CommandFactory.newInstance();
			Command command = commandFactory.createCommand(request);
			ZalnorenOnlineMessage response = command.execute(request);
			// execute receives only the message, so the cookies and headers it queued are copied
			// to the servlet response here. Either list may be null when nothing was queued.
			ArrayList cookies = response.getHttpParameters().getCookies();
			if (cookies != null) {
				Iterator iter = cookies.iterator();
				while (iter.hasNext()) {
					httpResp.addCookie((Cookie) iter.next());
				}
			}
			ArrayList headers = response.getHttpParameters().getHeaders();
			if (headers != null) {
				Iterator iter = headers.iterator();
				while (iter.hasNext()) {
					NameValuePair pair = (NameValuePair) iter.next();
					// Header values are cast to String, so a queued pair holding any other type
					// throws ClassCastException into the generic catch below.
					httpResp.addHeader(pair.getName(), (String) pair.getValue());
				}
			}
			response.toSoapEnvelope(resp, HmsonlineConstants.DOC_STYLE);
                        return;
		} catch (CommandException ex) {
			String message = "Command is not recognized.";
			log.info(message, ex);
			SOAPFaultFactory.createSOAPFault(resp, HmsonlineConstants.DOC_STYLE, message, ex);
		} catch (Exception ex) {
			log.error("Exception.", ex);
			SOAPFaultFactory.createSOAPFault(resp, 5, "exception.", ex);
		}
	}

	/**
	 * Assembles a request envelope with command, user and message elements, prints it, adds a
	 * Base64 MessageBody read from a local test file, then prints the response that doService
	 * produces. The service is built with null servlet objects.
	 */
	public static void main(String[] args) {
		try {
			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();
			SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
			SOAPBody body = envelope.getBody();
			Name bodyName;
			SOAPBodyElement msgElem;
			Name name;
			SOAPElement symbol;
			bodyName = envelope.createName("ZalnorenCommand", "c", "http://www.zalnoren.net/Soap/ZalnorenCommand");
			msgElem = body.addBodyElement(bodyName);
			name = envelope.createName("Command");
			symbol = msgElem.addChildElement(name);
			symbol.addTextNode("realtimesend");

			//UserName element
			bodyName = envelope.createName("ZalnorenUser", "u", "http://www.zalnoren.net/Soap/ZalnorenUser");
			msgElem = body.addBodyElement(bodyName);

			name = envelope.createName("Username");
			symbol = msgElem.addChildElement(name);
			symbol.addTextNode("testuser");

                        name = envelope.createName("Password");
			symbol = msgElem.addChildElement(name);
			symbol.addTextNode("testpass");

			//Message element
			bodyName = envelope.createName("ZalnorenMessage", "m", "http://www.zalnoren.net/Soap/ZalnorenMessage");
			msgElem = body.addBodyElement(bodyName);

			name = envelope.createName("Sender");
			symbol = msgElem.addChildElement(name);
			symbol.addTextNode("testuser");

			name = envelope.createName("Recipient");
			symbol = msgElem.addChildElement(name);
			symbol.addTextNode("HEALTHPAC");

			name = envelope.createName("MessageID");
			symbol = msgElem.addChildElement(name);
			symbol.addTextNode("987654321");

			name = envelope.createName("MessageType");
			SOAPElement messageTypeElem = msgElem.addChildElement(name);
			name = envelope.createName("Application");
			symbol = messageTypeElem.addChildElement(name);
			symbol.addTextNode("SPECAUTH");
			name = envelope.createName("Standard");
			symbol = messageTypeElem.addChildElement(name);
			symbol.addTextNode("HL7");
			name = envelope.createName("Version");
			symbol = messageTypeElem.addChildElement(name);
			symbol.addTextNode("2.3.1");
			name = envelope.createName("Event");
			symbol = messageTypeElem.addChildElement(name);
			symbol.addTextNode("SAR^Z01");

			name = envelope.createName("Encoding");
			symbol = msgElem.addChildElement(name);
			symbol.addTextNode("Base64");

			name = envelope.createName("DeliveryMode");
			symbol = msgElem.addChildElement(name);
			symbol.addTextNode("RealTime");

			name = envelope.createName("FailAction");
			symbol = msgElem.addChildElement(name);
			symbol.addTextNode("Batch");

			// The request is printed before MessageBody is added, so the printed copy lacks the
			// encoded payload.
			System.out.println("request message is:");
			message.writeTo(System.out);

			FileInputStream istream = new FileInputStream("SpecialAuthoritiesTestFiles/SARZ01.txt");
			byte[] buffer = new byte[2048];
			// A single read of at most 2048 bytes; only the bytes that this read returns are
			// encoded.
			int length = istream.read(buffer);
			String hl7 = Base64.encode(new String(buffer, 0, length).getBytes());

			//MessageBody element
			name = envelope.createName("MessageBody");
			symbol = msgElem.addChildElement(name);
			symbol.addTextNode(hl7);

			SOAPMessage respMessage = factory.createMessage();
			SOAPEnvelope respEnvelope = respMessage.getSOAPPart().getEnvelope();
			EndPointService endpointService = new EndPointService(null, null);
			endpointService.doService(envelope, respEnvelope);

			System.out.println("final Response soap message is:");
			respMessage.writeTo(System.out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
