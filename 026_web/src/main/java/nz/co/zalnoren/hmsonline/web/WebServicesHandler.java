/*
 * Turns an HTTP POST whose body is a SOAP envelope into a SOAP reply, written back on the same
 * HTTP response. A handler instance wraps one request/response pair. handle reads the servlet
 * headers and body into a SOAPMessage, picks a service from the exact request URI, and writes back
 * whatever message that service returns as UTF-8 XML. Each URI comes in a pair, and the RPC form
 * passes style 2 where the plain form passes 1. The submission gateway entry points are static, so
 * a caller that already holds a SOAPMessage and a SOAPAction value can use them without a servlet
 * request. Every outgoing message comes from one lazily built MessageFactory shared across
 * instances.
 */
package nz.co.zalnoren.hmsonline.web;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import nz.co.zalnoren.hmsonline.misc.NameValuePair;
import nz.co.zalnoren.hmsonline.web.sg.GenericSubmissionGateway;
import nz.co.zalnoren.hmsonline.web.sg.SubmissionGateway;
import nz.co.aldazo.hms2.exception.InvalidConfigurationException;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class to handle HTTP POST requests that have a SOAP message body.
 * The information for the SOAP Message can come in several ways: e.g. the Message can be the
 * complete SOAP message, or it can be an RPC/Encoded SOAP message. This class
 * handles each way and invokes the appropriate service.
 */
public class WebServicesHandler
{
    /**
     * Unknown URIs, unrecognized actions and authentication failures are logged at debug level.
     * Gateway processing, delivery and configuration failures are logged at error level.
     */
    private static final Log LOG = LogFactory.getLog(WebServicesHandler.class);

    /**
     * Shared by every handler instance and thread. It stays null until the first call to
     * getMessageFactory, and after that it is reused for every request.
     */
    private static MessageFactory msgFactory;  //pointer to a singleton


    /**
     * The request being handled. It is read for its headers, body stream, URI, SOAPAction,
     * requested session id and secure flag.
     */
    private HttpServletRequest httpReq;
    /**
     * Receives any cookies and headers returned by the online message service before handle writes
     * the content type and the serialized reply.
     */
    private HttpServletResponse httpResp;


    /**
     * An instance keeps no other state, so it serves only the one exchange passed here; every
     * non-static handling method reads these two fields.
     */
    public WebServicesHandler(HttpServletRequest httpReq, HttpServletResponse httpResp)
    {
       this.httpReq = httpReq;
       this.httpResp = httpResp;
    }


    /**
     * Create a message factory. This method can also be used to initialize the message factory.
     *
     * msgFactory is a class (static) variable and so should only be created once.
     * Furthermore it should only be created if needed. This is the reason why it is created lazily.
     */
    private static void createMessageFactory() throws SOAPException {
   		//test once since creating a MessageFactory is expensive, and test again since this is a lazy construction.

   		if (msgFactory == null) {
   			// The outer null check avoids taking the lock once the factory exists. This inner
   			// check stops two threads that both saw null from each building a factory.
   			synchronized(WebServicesHandler.class) {

   				if (msgFactory == null) {

   					// If newInstance throws, the SOAPException propagates and the field stays
   					// null, so a later call tries again.
   					msgFactory = MessageFactory.newInstance();
   				}
   			}
   		}
    }

    /**
     * This method checks for an initialized MessageFactory.
     * If not, it will create one. This is needed to do lazy construction of MessageFactory.
     *
     */
    public static MessageFactory getMessageFactory() throws SOAPException {
    	// Fast path without locking; only callers arriving before the factory exists go through
    	// the synchronized creation.
    	if (msgFactory == null) {
    		createMessageFactory();
    	}
    	return msgFactory;
    }


    /**
     * Create a SOAP message. All SOAP messages being sent will be created using this method.
     *
     * All SOAP messages will have the write-xml-declaration set.
     */
    public static SOAPMessage createSOAPMessage() throws SOAPException {
        MessageFactory msgFactory = getMessageFactory();
        SOAPMessage message = msgFactory.createMessage();
        // Every reply built here, including fault replies from noServiceAvailable and the online
        // message service, starts with an XML declaration when serialized.
        message.setProperty(SOAPMessage.WRITE_XML_DECLARATION, "true");
        return message;
    }


    /**
     * Handle a SOAP request and generate the response.
     */
    public void handle() throws SOAPException, IOException {
        // A request that cannot be parsed throws out of handle instead of producing a fault reply;
        // only handleService turns failures into SOAP faults.
        SOAPMessage reqMsg = getRequestSOAPMessage();
        SOAPMessage respMsg = handleService(reqMsg);

        // The content type must be set before the body is written, because header changes made
        // after the servlet response is committed are ignored. For the same reason, cookies and
        // headers from handleOnlineMessageService are already in place by this point.
        httpResp.setContentType("text/xml; charset=utf-8");
        respMsg.writeTo(httpResp.getOutputStream());
    }


    /**
     * Reconstruct a SOAP message from an HTTP message.
     *
     * @return javax.xml.soap.SOAPMessage
     */
    protected SOAPMessage getRequestSOAPMessage() throws SOAPException, IOException {
        // The MIME headers let the factory decide how to parse the stream, for example from
        // Content-Type.
        MimeHeaders headers = new MimeHeaders();
        for (Enumeration en = httpReq.getHeaderNames(); en.hasMoreElements();) {
            String headerName = (String) en.nextElement();
            String headerValue = httpReq.getHeader(headerName);

            // for each header, break it up at the comma, and add each value as a separate header.
            StringTokenizer tk = new StringTokenizer(headerValue, ",");
            // Example: the header value "text/xml, application/xml" becomes two entries under the
            // same name, "text/xml" and "application/xml". A value without commas stays a single
            // entry, and a value with no tokens adds nothing.
            while (tk.hasMoreTokens()) {
                headers.addHeader(headerName, tk.nextToken().trim());
            }
        }

        // The body stream is passed to the factory unread, so nothing earlier in the request may
        // have consumed it.
        InputStream is = httpReq.getInputStream();
        // Called only for its side effect: it guarantees msgFactory is set before the field is
        // used directly on the next line.
        getMessageFactory();
        SOAPMessage msg = msgFactory.createMessage(headers, is);
        return msg;
    }


    /**
     * Matching compares the whole request URI, ignoring case only. A URI with an extra path prefix
     * or a trailing slash matches nothing and falls through to the fault.
     */
    private SOAPMessage handleService(SOAPMessage req) throws SOAPException {
        //we can use the requestURI to know what service is being used
        String requestURI = httpReq.getRequestURI();

        if (requestURI.equalsIgnoreCase("/OnlineMessageService")) {
            return handleOnlineMessageService(req, 1);
        }
        else if (requestURI.equalsIgnoreCase("/OnlineMessageServiceRPC")) {
            return handleOnlineMessageService(req, 2);
        }
        else if (requestURI.equalsIgnoreCase("/SubmissionGateway")) {
            return handleSubmissionGatewayService(req, 1);
        }
        else if (requestURI.equalsIgnoreCase("/SubmissionGatewayRPC")) {
            return handleSubmissionGatewayService(req, 2);
        }
        else if (requestURI.equalsIgnoreCase("/HisoSubmissionGateway")) {
            // The Hiso and Aduro URIs reach the same generic gateway; within each pair, only the
            // style argument differs.
            return handleGenericSubmissionGateway(req, 1);
        }
        else if (requestURI.equalsIgnoreCase("/HisoSubmissionGatewayRPC")) {
            return handleGenericSubmissionGateway(req, 2);
        }
        else if (requestURI.equalsIgnoreCase("/AduroSubmissionGateway")) {
            return handleGenericSubmissionGateway(req, 1);
        }
        else if (requestURI.equalsIgnoreCase("/AduroSubmissionGatewayRPC")) {
            return handleGenericSubmissionGateway(req, 2);
        }

        return noServiceAvailable(requestURI);
    }


    /**
     * Builds a fresh reply holding only a fault with code 1, whose text names the unmatched URI;
     * no cause exception is attached.
     */
    public static SOAPMessage noServiceAvailable(String requestURI) throws SOAPException {
        SOAPMessage respMsg = createSOAPMessage();
        SOAPEnvelope respEnv = respMsg.getSOAPPart().getEnvelope();

        String message = "No service available for this requestURI: " + requestURI;
        LOG.debug(message);

        SOAPFaultFactory.createSOAPFault(respEnv, 1, message, null);
        return respMsg;
    }


    /**
     * Handle messages to the Message Service
     */
    private SOAPMessage handleOnlineMessageService(SOAPMessage reqMsg, int style) throws SOAPException {
        SOAPEnvelope reqEnv = reqMsg.getSOAPPart().getEnvelope();

        // The reply is created before parsing so that each catch below has an envelope to put its
        // fault into.
        SOAPMessage respMsg = createSOAPMessage();
        SOAPEnvelope respEnv = respMsg.getSOAPPart().getEnvelope();

        ZalnorenOnlineMessage request = new ZalnorenOnlineMessage();
        try
        {
            // If parsing fails, this throws SOAPException and the service is never invoked.
            request.fromSoapEnvelope(reqEnv);

            // *** Add the HTTP Parameters to the ZalnorenOnlineMessage Request ***
            String sessionId = httpReq.getRequestedSessionId();
            // getRequestedSessionId returns null when the client sent no session id, and that null
            // is passed on as is.
            request.getHttpParameters().setSessionId(sessionId);
            request.getHttpParameters().setSecure(httpReq.isSecure());

            ZalnorenOnlineMessage response = OnlineMessageService.invoke2(request);

            // *** Process the HTTP Parameters ***
            // Add cookies
            ArrayList cookies = response.getHttpParameters().getCookies();
            // The response may carry no cookie list at all; in that case no Set-Cookie headers are
            // added.
            if (cookies != null) {
                for (Iterator iter = cookies.iterator(); iter.hasNext();) {
                    httpResp.addCookie((Cookie)iter.next());
                }
            }

            // Add other headers
            ArrayList headers = response.getHttpParameters().getHeaders();
            if (headers != null) {
                for (Iterator iter = headers.iterator(); iter.hasNext();) {
                    NameValuePair pair = (NameValuePair)iter.next();
                    // Uses addHeader, so a repeated name produces repeated headers instead of
                    // replacing the earlier value. Each list element is cast to NameValuePair with
                    // a String value; any other type throws here and lands in the generic catch.
                    httpResp.addHeader(pair.getName(), (String)pair.getValue());
                }
            }

            // *** Map the Response to the SOAP response message ***
            response.toSoapEnvelope(respEnv, style);
        }
        catch (SOAPException ex) {
            // This catch covers SOAPException from both reading the request and writing the
            // response, reported with code 1. The service failures below are reported with code 5.
            String message = "Invalid SOAP message for Message Service";
            LOG.debug(message, ex);
            SOAPFaultFactory.createSOAPFault(respEnv, 1, message, ex);
        }
        catch (RemoteException ex) {
            String message = "Remote Exception from OnlineMessageService";
            LOG.error(message, ex);
            SOAPFaultFactory.createSOAPFault(respEnv, 5, message, ex);
        }
        catch (Exception ex) {
            // Catch-all for any other failure from the service or from applying its HTTP
            // parameters.
            String message = "Exception from OnlineMessageService.";
            LOG.error(message, ex);
            SOAPFaultFactory.createSOAPFault(respEnv, 5, message, ex);
        }

        // Returned whether it holds the service response or a fault, so the caller always gets a
        // message to write.
        return respMsg;
    }


    /**
     * Handle messages to the Submission Gateway for Health Services
     */
    private SOAPMessage handleSubmissionGatewayService(SOAPMessage reqMsg, int style)
    throws SOAPException
    {
        // getHeader returns null when the header is absent; the static method handles null by
        // looking at the body instead.
        String soapAction = httpReq.getHeader("SOAPAction");

        SOAPMessage response = handleSubmissionGatewayService(reqMsg, soapAction, style);
        return response;
    }


    /**
     * Static, so it can run without a servlet. It returns either the gateway's own reply or a
     * newly built fault message, and throws only when building a fault itself fails.
     */
    public static SOAPMessage handleSubmissionGatewayService(SOAPMessage reqMsg, String soapAction, int style)
    throws SOAPException
    {
        SOAPEnvelope reqEnv = reqMsg.getSOAPPart().getEnvelope();

        try
        {
            // A new gateway is created for each call, so no gateway state carries over between
            // requests.
            SubmissionGateway sg = new SubmissionGateway();

            if (soapAction != null) {
                // Removes one pair of surrounding quotes. For example, "\"urn:#send\"" becomes
                // urn:#send before it is compared.
                if (soapAction.startsWith("\"") && soapAction.endsWith("\""))
                    soapAction = soapAction.substring(1, soapAction.length()-1);
            }
            // fall back to the body element name when the header gives no known action
            if (!validateSoapAction(soapAction)) {
                // Example: if the header is absent or holds an unlisted value such as urn:#other,
                // validation fails. A body whose first matching element is validateAccount then
                // yields urn:#validateAccount.
                soapAction = findSoapAction(reqEnv);
            }

            // Only validateAccount receives the style; send and getVersion take the request
            // message alone.
            if ("urn:#send".equalsIgnoreCase(soapAction)) {
                SOAPMessage respMsg = sg.send(reqMsg);
                return respMsg;
            }
            else if ("urn:#getVersion".equalsIgnoreCase(soapAction)) {
                return sg.getVersion(reqMsg);
            }
            else if ("urn:#validateAccount".equalsIgnoreCase(soapAction)) {
                return sg.validateAccount(reqMsg, style);
            }
            else {
                String message = "Unrecognized SOAP request message";
                Exception ex = new RequestProcessingException(message);
                LOG.debug(message);

                // This branch also covers a body with no recognized element, because
                // findSoapAction then returns the empty string, which matches none of the actions
                // above.
                return SOAPFaultFactory.createSOAPFault(1, message, ex);
            }
        }
        catch (SOAPException ex) {
            String message = "Invalid SOAP message for SubmissionGateway Service";
            LOG.error(message, ex);
            return SOAPFaultFactory.createSOAPFault(1, message, ex);
        }
        catch (UnknownUsernameException ex) {
            // All three authentication failures map to fault code 3 and are logged at debug level.
            String message = "Unknown username";
            LOG.debug(message, ex);
            return SOAPFaultFactory.createSOAPFault(3, message, ex);
        }
        catch (InvalidPassphraseException ex) {
            String message = "Authenticate user failed. reason: incorrect passphrase";
            LOG.debug(message, ex);
            return SOAPFaultFactory.createSOAPFault(3, message, ex);
        }
        catch (InvalidConfigurationException ex) {
            String message = "Authentication user failed. reason: user improperly configured.";
            LOG.debug(message, ex);
            return SOAPFaultFactory.createSOAPFault(3, message, ex);
        }
        catch (RequestProcessingException ex) {
            // Request, delivery, response and configuration failures from the gateway all map to
            // fault code 5.
            String message = "Failed to process the request.";
            LOG.error(message, ex);
            return SOAPFaultFactory.createSOAPFault(5, message, ex);
        }
        catch (DeliveryException ex) {
            String message = "Failed to deliver the message.";
            LOG.error(message, ex);
            return SOAPFaultFactory.createSOAPFault(5, message, ex);
        }
        catch (ResponseProcessingException ex) {
            String message = "Failed to process the response.";
            LOG.error(message, ex);
            return SOAPFaultFactory.createSOAPFault(5, message, ex);
        }
        catch (ConfigurationException ex) {
            String message = "Submission Gateway configuration error.";
            LOG.error(message, ex);
            return SOAPFaultFactory.createSOAPFault(5, message, ex);
        }
    }


    private SOAPMessage handleGenericSubmissionGateway(SOAPMessage reqMsg, int style) throws SOAPException {
        String soapAction = httpReq.getHeader("SOAPAction");

        SOAPMessage response = handleGenericSubmissionGatewayService(reqMsg, soapAction, style);
        return response;
    }


    /**
     * Mirrors handleSubmissionGatewayService but dispatches only send; any other action gets the
     * unrecognized-request fault.
     */
    public static SOAPMessage handleGenericSubmissionGatewayService(SOAPMessage requestMessage, String soapAction, int style) throws SOAPException
    {
        SOAPEnvelope requestEnv = requestMessage.getSOAPPart().getEnvelope();

        try
        {
            GenericSubmissionGateway submissionGateway = new GenericSubmissionGateway();

            if (soapAction != null) {
                if (soapAction.startsWith("\"") && soapAction.endsWith("\""))
                    soapAction = soapAction.substring(1, soapAction.length()-1);
            }
            // validateSoapAction also accepts getVersion and validateAccount. Such actions
            // therefore skip the body lookup here and then reach the unrecognized branch below.
            if (!validateSoapAction(soapAction)) {
                soapAction = findSoapAction(requestEnv);
            }

            if ("urn:#send".equalsIgnoreCase(soapAction)) {
                SOAPMessage responseMsg = submissionGateway.send(requestMessage);
                return responseMsg;
            }
            else {
                String message = "Unrecognized SOAP request message";
                Exception ex = new RequestProcessingException(message);
                LOG.debug(message);

                return SOAPFaultFactory.createSOAPFault(1, message, ex);
            }
        }
        catch (SOAPException ex) {
            String message = "Invalid SOAP message for Generic SubmissionGateway";
            LOG.error(message, ex);
            return SOAPFaultFactory.createSOAPFault(1, message, ex);
        }
        catch (UnknownUsernameException ex) {
            String message = "Unknown username";
            LOG.debug(message, ex);
            return SOAPFaultFactory.createSOAPFault(3, message, ex);
        }
        catch (InvalidPassphraseException ex) {
            String message = "Authenticate user failed. reason: incorrect passphrase";
            LOG.debug(message, ex);
            return SOAPFaultFactory.createSOAPFault(3, message, ex);
        }
        catch (InvalidConfigurationException ex) {
            String message = "Authentication user failed. reason: user improperly configured.";
            LOG.debug(message, ex);
            return SOAPFaultFactory.createSOAPFault(3, message, ex);
        }
        catch (RequestProcessingException ex) {
            String message = "Failed to process the request.";
            LOG.error(message, ex);
            return SOAPFaultFactory.createSOAPFault(5, message, ex);
        }
        catch (DeliveryException ex) {
            String message = "Failed to deliver the message.";
            LOG.error(message, ex);
            return SOAPFaultFactory.createSOAPFault(5, message, ex);
        }
        catch (ResponseProcessingException ex) {
            String message = "Failed to process the response.";
            LOG.error(message, ex);
            return SOAPFaultFactory.createSOAPFault(5, message, ex);
        }
        catch (ConfigurationException ex) {
            String message = "Submission Gateway configuration error.";
            LOG.error(message, ex);
            return SOAPFaultFactory.createSOAPFault(5, message, ex);
        }
    }


    /**
     * Case-insensitive check against the three known actions. A null action returns false, so
     * callers fall back to the body element name.
     */
    private static boolean validateSoapAction(String soapAction) {
        if (soapAction == null) {
            return false;
        }
        else if ("urn:#send".equalsIgnoreCase(soapAction)) {
            return true;
        }
        else if ("urn:#getVersion".equalsIgnoreCase(soapAction)) {
            return true;
        }
        else if ("urn:#validateAccount".equalsIgnoreCase(soapAction)) {
            return true;
        }

        return false;
    }


    private static String findSoapAction(SOAPEnvelope req)
        throws SOAPException
    {
        SOAPBody body = req.getBody();
        // Returns on the first child whose local name matches. Children that are not SOAPElements,
        // such as text nodes, are skipped.
        for (Iterator iter1 = body.getChildElements(); iter1.hasNext();) {
            Object o = iter1.next();
            if (!(o instanceof SOAPElement)) {
                continue;
            }

            SOAPBodyElement bodyElement = (SOAPBodyElement)o;
            // Only the local name is compared, ignoring case and namespace, so a prefixed element
            // named Send still maps to urn:#send.
            String elementName = bodyElement.getElementName().getLocalName();
            if      (elementName.equalsIgnoreCase("send"))
                return "urn:#send";
            else if (elementName.equalsIgnoreCase("getVersion"))
                return "urn:#getVersion";
            else if (elementName.equalsIgnoreCase("validateAccount"))
                return "urn:#validateAccount";
        }

        // Returns an empty string rather than null when no child matches, so callers reach their
        // unrecognized-request branch without a null check.
        return "";
    }

}
