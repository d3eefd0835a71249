/*
 * Sends online messages to a remote web service over HTTP(S) and turns its replies into reply
 * messages. The constructor builds one HttpSender from the settings and two JKS stores.
 * openConnection issues a GET carrying site, IP, version and session parameters. send first
 * validates the message with a per-application processor from a static map shared by all agents.
 * It then composes a signed request, posts it, and builds an HPACBase64Message, either from the
 * SOAP body or, for non-XML content, from a fault it makes up. That message is mapped into the
 * reply. isWorking is raised during openConnection and send, and destroy checks it. Payload
 * parsing reuses the processor that validation cached for the same application type.
 */
package nz.co.zalnoren.hmsonline.web.hpac;

import com.aldazo.symphonia3.MessageElement;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import net.zalnoren.common.xml.DOMUtils;

import nz.co.zalnoren.hmsonline.VersionInfo;
import nz.co.zalnoren.hmsonline.config.HealthPacAgentSettings;
import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;
import nz.co.zalnoren.hmsonline.web.DeliveryAgent;
import nz.co.zalnoren.hmsonline.web.DeliveryException;
import nz.co.zalnoren.hmsonline.web.ZalnorenOnlineMessage;
import nz.co.zalnoren.hmsonline.web.OnlineMessageProcessor;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.ResponseProcessingException;
import nz.co.zalnoren.hmsonline.web.SoapFaultMessage;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.MessageType;
import nz.co.zalnoren.hmsonline.web.bean.Response;
import nz.co.zalnoren.hmsonline.web.bean.Sender;
import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityException;
import nz.co.zalnoren.hmsonline.web.wssecurity.dsig.SignatureVerificationResult;
import nz.co.zalnoren.hmsonline.web.wssecurity.dsig.SoapSignerSimple;
import nz.co.zalnoren.hmsonline.web.wssecurity.util.DOMParserNS;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.httpclient.HttpException;
import nz.co.aldazo.hms2.httpclient.HttpResponse;
import nz.co.aldazo.hms2.httpclient.HttpSender;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.security.KeyAndCertificate;

import org.apache.catalina.util.Base64;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements DeliveryAgent. Each instance owns one HttpSender and one response processor, but the
 * validation processors are static and shared by every instance.
 */
public class HealthPacAgent implements DeliveryAgent {
    public static final String TYPE_NAME = "HealthPacAgent";
    /**
     * Attribute key that send reads from the message attributes to pick the request path.
     * TYPE_ENQUIRY_HISTORY and TYPE_ENQUIRY_REMINDER select the enquiry path. TYPE_APPLICATION,
     * any other value, or a missing attribute all use the application path.
     */
    public static final String TYPE_KEY = "REQUEST_TYPE";
    public static final String TYPE_APPLICATION = "application";
    public static final String TYPE_ENQUIRY_HISTORY = "enquiryHistory";
    public static final String TYPE_ENQUIRY_REMINDER = "enquiryReminder";
    private static final Log LOG = LogFactory.getLog(HealthPacAgent.class);
    /**
     * The only HTTP status that openConnection accepts. send does not check the status; it copies
     * it into the reply's response code.
     */
    private static final int VALID_RESPONSE = 200;
    /**
     * Maps an application type string to its OnlineMessageProcessor. validateMessage fills it
     * lazily, and HPACtoZalnorenOnlineMessage reads it to parse reply payloads.
     */
    private static Map processors = new HashMap();
    /**
     * Read once when the instance is created, so the constructor and all later calls see the same
     * settings object.
     */
    private HealthPacAgentSettings settings = QuantumConfig.getInstance()
                                                           .getHealthPacAgentSettings();
    private HttpSender httpSender;
    /**
     * True only while openConnection or send is running. Each of them resets it in a finally
     * block, so a failed call does not leave the agent marked busy.
     */
    private boolean isWorking = false;

    /**
    * Processor that decrypts HealthPac responses and converts them into SOAP messages.
    */
    private HPACSOAPResponseProcessor responseProcessor;

    /**
     * Loads both stores and builds the sender before anything else. A missing file, a wrong
     * password or a bad store aborts construction with IOException or GeneralSecurityException.
     */
    public HealthPacAgent() throws GeneralSecurityException, IOException {
        String keystorePass = settings.getKeystorePass();
        KeyStore keystore = setupKeyStore(settings.getKeystoreFile(),
                keystorePass);

        // The trust store is opened with its own password. The key store password is reused below
        // as the private-key password.
        KeyStore trustStore = setupKeyStore(settings.getTrustStoreFile(),
                settings.getTrustStorePass());

        // Scheme, host, port, proxy details and both timeouts all come from the settings, so every
        // request from this agent goes to the same endpoint.
        httpSender = new HttpSender(settings.getScheme(), settings.getHost(),
                settings.getPort(), settings.getProxyHost(),
                settings.getProxyPort(), settings.getProxyUserName(),
                settings.getProxyPassword(), settings.getConnectionTimeout(),
                settings.getSoTimeout(), keystore, keystorePass.toCharArray(),
                trustStore, false);
        responseProcessor = new HPACSOAPResponseProcessor();
    }

    /**
     * Loads a JKS store from a file path. KeyStore.load reports a wrong password as an
     * IOException. The stream is closed in the finally block even when loading fails.
     */
    public static KeyStore setupKeyStore(String keystoreFile, String keystorePass)
        throws GeneralSecurityException, IOException {
        KeyStore keystore = KeyStore.getInstance("JKS");
        FileInputStream keyfis = new FileInputStream(keystoreFile);
        try {
            keystore.load(keyfis, keystorePass.toCharArray());
        } finally {
            keyfis.close();
        }

        return keystore;
    }

    /* (non-Javadoc)
    * @see nz.co.zalnoren.hmsonline.web.DeliveryAgent#openConnection(nz.co.aldazo.hms2.UserProfile, java.lang.String)
    */
    public void openConnection(UserProfile userProfile, String sessionId) throws DeliveryException {
        HttpResponse httpResponse = null;

        try {
            // Set inside the try so that the finally block clears it on every exit path, including
            // a DeliveryException.
            isWorking = true;

            String requestPath = settings.getApplicationWSRequestPath();
            requestPath += getQueryParameters(userProfile, sessionId);
            // GET to the application path, with the session query string appended.
            httpResponse = httpSender.get(requestPath);

            // Any status other than 200 is a failure, and the response body is included in the
            // exception text. An HttpException from the sender is wrapped in the same exception
            // type.
            if (httpResponse.getStatusCode() != VALID_RESPONSE) {
                throw new DeliveryException(
                    "OpenConnection command did not succeed. The backend server responded with code " +
                    httpResponse.getStatusCode() + ": " +
                    httpResponse.getContent());
            }
        } catch (HttpException ex) {
            throw new DeliveryException(
                "exception caught when calling httpSender.openConnection()",
                ex);
        } finally {
            isWorking = false;
        }
    }

    private String getQueryParameters(UserProfile userProfile, String sessionId) {
        String version = VersionInfo.getInstance().getImplementationVersion();
        // Fallback used when the local host lookup throws. In that case the error is logged and
        // the request still goes out.
        String ipAddress = "localhost";

        try {
            InetAddress inet = InetAddress.getLocalHost();
            ipAddress = inet.getHostAddress();
        } catch (UnknownHostException ex) {
            LOG.error("Can not determine local host IP address.", ex);
        }

        String site = userProfile.getMessaging().getMailbox();
        // The mailbox from the user's messaging settings is passed through
        // DotNetNaming.fromDotNetName before being used as the site value.
        site = DotNetNaming.fromDotNetName(site);

        return "?QtmSite=" + site + "&QtmIPAddress=" + ipAddress +
        "&QtmVersion=" + version + "&QtmSessionId=" + sessionId;
    }

    /* (non-Javadoc)
    * @see nz.co.zalnoren.hmsonline.web.DeliveryAgent#send(nz.co.zalnoren.hmsonline.web.ZalnorenOnlineMessage, nz.co.aldazo.hms2.UserProfile)
    */
    public ZalnorenOnlineMessage send(
        ZalnorenOnlineMessage onlineMessage, UserProfile userProfile)
        throws RequestProcessingException, DeliveryException,
            ResponseProcessingException {
        try {
            isWorking = true;
            // Validation runs before anything is sent, and it also caches the processor that later
            // parses the reply payload. Its ProcessingException becomes a
            // RequestProcessingException below.
            validateMessage(onlineMessage, userProfile);

            String requestPath = settings.getApplicationWSRequestPath();
            String requestType = (String) onlineMessage.getAttributes()
            .get(TYPE_KEY);

            if (requestType != null) {
                if (requestType.equals(TYPE_ENQUIRY_HISTORY) ||
                        requestType.equals(TYPE_ENQUIRY_REMINDER)) {
                    requestPath = settings.getEnquiryWSRequestPath();
                }
            }

            // Builds the signed request body. A failure to load the user's key and certificate
            // surfaces as RequestProcessingException before any network call.
            String requestString = createRequestAsString(onlineMessage,
                    userProfile);
            // POSTs the XML with no extra name/value pairs. An HttpException here becomes a
            // DeliveryException.
            HttpResponse response = httpSender.postXML(requestPath, requestString,
                    new NameValuePair[0]);
            HPACBase64Message hpacMessage = new HPACBase64Message();

            // The HTTP response content-type depends on the response.
            // If the content-type is "text/xml", process the response
            if (response.getContentType().indexOf("text/xml") != -1) {
                // Parses the body, decrypts or verifies it as configured, and returns it as a
                // SOAPMessage. Parse and security errors arrive here as
                // ResponseProcessingException.
                SOAPMessage soapResp = processResponse(response, userProfile);
                hpacMessage = new HPACBase64Message();

                try {
                    SOAPBody soapBody = responseProcessor.getSoapBody(soapResp);

                    // With no SOAP body, hpacMessage stays empty. Its payload is then null, and
                    // the reply falls into the No content returned branch.
                    if (soapBody != null) {
                        // The fault check runs before the payload is extracted, so any fault is
                        // recorded on hpacMessage even if extraction then fails.
                        responseProcessor.checkFault(soapBody, response,
                            hpacMessage);
                        responseProcessor.toHPACBase64Message(soapBody,
                            hpacMessage);
                    }
                } catch (ResponseProcessingException ex) {
                    // Rewraps the failure so that the status code, content type and full response
                    // body appear in the message.
                    String errMsg = "Error occurred when processing following response: http code=" +
                        response.getStatusCode() + " content type=" +
                        response.getContentType() + " content=" +
                        response.getContent();
                    throw new ResponseProcessingException(errMsg, ex);
                }
            }

            // if content-type of the response is not "text/xml" then
            // generate a SOAP fault
            else {
                // A non-XML reply, such as an HTML error page, is turned into a SOAP fault. No
                // payload is set.
                hpacMessage = processHtmlResponse(response);
            }

            // The HTTP status of the post becomes the reply's response code, whichever branch
            // produced hpacMessage.
            return HPACtoZalnorenOnlineMessage(onlineMessage, hpacMessage,
                response);
        } catch (HttpException ex) {
            throw new DeliveryException("Error occuured when sending soap message to hpac.",
                ex);
        } catch (ProcessingException ex) {
            throw new RequestProcessingException(
                "failed to validate the message.", ex);
        } finally {
            isWorking = false;
        }
    }

    /* (non-Javadoc)
    * @see nz.co.zalnoren.hmsonline.web.DeliveryAgent#closeConnection(nz.co.aldazo.hms2.UserProfile)
    */
    public void closeConnection(UserProfile userProfile) {
        // Ignores the profile and closes the single connection held by this agent's sender.
        httpSender.closeConnection();
    }

    /* (non-Javadoc)
    * @see nz.co.zalnoren.hmsonline.web.DeliveryAgent#getSessionKey()
    */
    public String getSessionKey() {
        // Fixed key, the same for every instance and every user.
        return "healthpacAgent";
    }

    /* (non-Javadoc)
    * @see nz.co.zalnoren.hmsonline.web.DeliveryAgent#destroy(nz.co.aldazo.hms2.UserProfile)
    */
    public void destroy(UserProfile userProfile)
        throws UnableToDestroyException {
        // Refuses to tear down while a call is in progress. The caller gets
        // UnableToDestroyException and can try again later.
        if (isWorking) {
            throw new UnableToDestroyException(
                "HealthPacAgent is working, can not be destroyed right now.");
        }

        closeConnection(userProfile);
        // After this, the agent has no sender, so it cannot be used for further calls.
        httpSender = null;
    }

    /**
     * Looks up the processor for the message's application type, creating and caching it on first
     * use. It then validates the message, and a validation failure is thrown as
     * ProcessingException.
     */
    private void validateMessage(ZalnorenOnlineMessage data,
        UserProfile userProfile) throws ProcessingException {
        String appType = data.getZalnorenMessage().getMessageType()
                             .getApplication();

        OnlineMessageProcessor msgProcessor = (OnlineMessageProcessor) processors.get(appType);

        if (msgProcessor == null) {
            // Creation and insertion happen under the map's lock. The lookup above is done outside
            // it.
            synchronized (processors) {
                msgProcessor = createMessageProcessor(userProfile, appType);
                processors.put(appType, msgProcessor);
            }
        }

        msgProcessor.validate(data);
    }

    /**
     * Builds a MessageSpec for the application type with acknowledgement, compression, encryption
     * and prefix all turned off. Every type gets the same single processor parameter string.
     */
    private OnlineMessageProcessor createMessageProcessor(
        UserProfile userProfile, String appType) {
        MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();
        MessageSpec onlineMessageSpec = new MessageSpec(appType,
                messageSpecManager);
        onlineMessageSpec.setAcknowledgementEnabled(false);
        onlineMessageSpec.setApplicationType(appType);
        onlineMessageSpec.setCompressionEnabled(false);
        onlineMessageSpec.setEncryptionEnabled(false);
        onlineMessageSpec.setProcessorParameters(new String[] {
                "SPECAUTH_HL7_v2-3-1_primary.pcf"
            });
        onlineMessageSpec.setPrefixEnabled(false);

        OnlineMessageProcessor msgProcessor = new OnlineMessageProcessor(onlineMessageSpec);

        return msgProcessor;
    }

    private String createRequestAsString(ZalnorenOnlineMessage onlineMessage,
        UserProfile userProfile) throws RequestProcessingException {
        try {
            // A new key and certificate pair is loaded from the user profile for every request.
            // The composer uses it for the WS-Security parts of the request.
            KeyAndCertificate keyAndCertificate = new KeyAndCertificate(userProfile);
            RequestComposer requestComposer = new RequestComposer();
            String messageString = requestComposer.createRequest(onlineMessage,
                    keyAndCertificate);

            return messageString;
        } catch (nz.co.aldazo.hms2.exception.SecurityException ex) {
            String reason = "failed to get user's key and certificate in order to do ws-security in HealthPacAgent.createRequestAsString()";
            throw new RequestProcessingException(reason, ex);
        }
    }

    /**
     * Builds a SOAP 1.1 fault describing an unexpected reply. The fault code is Server in the
     * envelope namespace. It carries a fixed actor URI and a fault string holding the content type
     * and status. The raw response body goes in a detail entry.
     */
    private HPACBase64Message processHtmlResponse(HttpResponse response)
        throws ResponseProcessingException {
        try {
            MessageFactory mf = MessageFactory.newInstance();
            SOAPMessage msg = mf.createMessage();
            SOAPPart soapPart = msg.getSOAPPart();
            SOAPEnvelope envelope = soapPart.getEnvelope();
            SOAPBody soapBody = envelope.getBody();
            SOAPFault fault = soapBody.addFault();

            //################# set fault code ########################
            String SOAP_11_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

            // Uses the prefix defined by SoapFaultMessage, with the SOAP 1.1 envelope namespace,
            // so the code reads prefix:Server.
            Name faultCode = envelope.createName(
                    "Server",
                    SoapFaultMessage.FAULT_CODE_NS_PREFIX, SOAP_11_ENV_NS);
            fault.setFaultCode(faultCode);

            //################ set faultActor ##########################
            fault.setFaultActor(
                "http://msgvendor.example/hmsonline/remoteServer");

            //################ set faultString ##########################
            fault.setFaultString(
                "Response content type from remote server is " +
                response.getContentType() + ", with response code " +
                response.getStatusCode());

            //################ set fault detail ###########################
            Detail detail = fault.addDetail();
            // Local name of the single detail entry. It is created without a namespace by the
            // one-argument createName.
            String DETAIL_ENTRY_REMOTE_RESPONSE = "responseFromRemoteServer";

            Name entryName = envelope.createName(
                    DETAIL_ENTRY_REMOTE_RESPONSE);

            //################# set remote response content ##############
            String entryValue = response.getContent();
            DetailEntry entry = detail.addDetailEntry(entryName);
            // The whole response body, such as an HTML page, is stored as text so that the caller
            // can see what the server returned.
            entry.addTextNode(entryValue);

            // Only the fault is set. The payload stays null, so the reply is built with the No
            // content returned defaults.
            HPACBase64Message hpacMessage = new HPACBase64Message();
            hpacMessage.setSoapFault(fault);

            return hpacMessage;
        } catch (SOAPException ex) {
            throw new ResponseProcessingException("Error occurred when composing a SOAP message from response.",
                ex);
        }
    }

    /**
     * Parses the response with the namespace-aware builder, then either passes a fault straight
     * through or applies the configured decryption and signature checks before converting to SOAP.
     */
    private SOAPMessage processResponse(HttpResponse response,
        UserProfile userProfile)
        throws ResponseProcessingException {
        try {
            Document doc = DOMParserNS.createBuilder().parse(new InputSource(
                        new StringReader(response.getContent())));

            // if the response document contains an actual element tagged as a "Fault"
            // do nothing and pass it on to the next phase
            Element faultElement = DOMUtils.getActualElement(doc.getElementsByTagNameNS(
                        "http://schemas.xmlsoap.org/soap/envelope/", "Fault"), "Fault");

            if (faultElement != null) {
                return responseProcessor.convertToSOAP(doc);
            }

            OnlineProfile onlineProfile = OnlineProfile.getInstance();
            // Boolean.valueOf is true only for the text true in any letter case. A missing
            // setting, a null, or any other text turns encryption off.
            String encryptString = onlineProfile.getProfileSetting("hpac.sa.ws-security.encrypt");
            boolean encryptRequired = Boolean.valueOf(encryptString)
                                             .booleanValue();

            // Stays 0 when encryption is off. Only a result of exactly 1 from decryptDocument
            // skips the signature check below; 0 and any other value still reach it.
            int decryptionResult = 0;

            if (encryptRequired) {
                decryptionResult = responseProcessor.decryptDocument(doc,
                        userProfile);
            }

            if (decryptionResult != 1) {
                // Parsed the same way as the encrypt setting, so the signature is checked only
                // when the value is true.
                String signRequiredString = onlineProfile.getProfileSetting("hpac.sa.ws-security.sign");
                boolean signRequired = Boolean.valueOf(signRequiredString)
                                              .booleanValue();

                if (signRequired) {
                    SignatureVerificationResult verifyResult = SoapSignerSimple.verify(doc);

                    // An invalid signature is logged at error level and stops processing. The
                    // unverified document is never converted.
                    if (!verifyResult.isValid()) {
                        LOG.error(verifyResult.getMessage());
                        throw new ResponseProcessingException(
                            "Signature in HealthPac response is invalid: " +
                            verifyResult.getMessage());
                    }
                }
            }

            // The document may have been decrypted in place above before it is converted.
            return responseProcessor.convertToSOAP(doc);
        } catch (SAXException ex) {
            LOG.debug("Error occurred when processing resposne(parsing http response into a DOM).",
                ex);
            throw new ResponseProcessingException(
                "Error occurred when processing resposne(parsing http response into a DOM): " +
                response.getContent(), ex);
        } catch (IOException ex) {
            LOG.debug("Error occurred when processing resposne(parsing http response into a DOM).",
                ex);
            throw new ResponseProcessingException(
                "Error occurred when processing resposne(parsing http response into a DOM): " +
                response.getContent(), ex);
        } catch (ParserConfigurationException ex) {
            LOG.debug("Error occurred when processing resposne(parsing http response into a DOM).",
                ex);
            throw new ResponseProcessingException(
                "Error occurred when processing resposne(parsing http response into a DOM): " +
                response.getContent(), ex);
        } catch (SOAPException ex) {
            LOG.debug("Error occurred when processing resposne(compose a soap message from http response).",
                ex);
            throw new ResponseProcessingException(
                "Error occurred when processing resposne(compose a soap message from http response): " +
                response.getContent(), ex);
        } catch (WsSecurityException ex) {
            LOG.debug("Decryption or Verifying signature from response failed.",
                ex);
            throw new ResponseProcessingException(
                "Decryption or Verifying signature from response failed: " +
                response.getContent(), ex);
        }
    }

    /**
     * Parses a stream with the same namespace-aware builder that processResponse uses. It does not
     * close the stream.
     */
    public static Document getDoc(InputStream is)
        throws ParserConfigurationException, SAXException, IOException, WsSecurityException {
        InputSource isrc = new InputSource(is);
        DocumentBuilder builder = DOMParserNS.createBuilder();

        Document doc = builder.parse(isrc);

        return doc;
    }

    /**
     * Builds the reply message. The sender is a fixed account, the recipient is the request's
     * reply-to address, and the response carries the request's message ID and the HTTP status. A
     * fault, if any, is attached as it is.
     */
    private ZalnorenOnlineMessage HPACtoZalnorenOnlineMessage(
        ZalnorenOnlineMessage request, HPACBase64Message hpacMessage,
        HttpResponse httpResponse) {
        ZalnorenOnlineMessage response = new ZalnorenOnlineMessage();

        //########################### health link message #######################################
        ZalnorenMessage messageElem = new ZalnorenMessage();

        response.setZalnorenMessage(messageElem);

        //####################### sender is healthPac ##########################################
        Sender sender = new Sender();
        sender.setEDIAccount("HEALTHPAC");
        messageElem.setSender(sender);

        //###################### recipient is the same as request sender #######################
        messageElem.setRecipient(request.getZalnorenMessage().getSender()
                                        .getReplyTo());

        //#####################  response element  ############################################
        Response responseElement = new Response();
        responseElement.setMessageID(request.getZalnorenMessage()
                                            .getMessageID());
        // The status code is turned into text, for example 200 becomes "200".
        responseElement.setResponseCode(httpResponse.getStatusCode() + "");
        messageElem.setResponse(responseElement);

        //################# message type element ##########################
        MessageType msgTypeElem = new MessageType();
        messageElem.setMessageType(msgTypeElem);

        //################# synchronous ? ##################################
        messageElem.setDeliveryMode("Synchronous");

        //################## payload(messagebody + encoding + messageID) #############################
        HPACPayload payload = hpacMessage.getPayload();

        // A payload exists only when the SOAP body was converted. The fault-only path from
        // processHtmlResponse goes to the else branch.
        if (payload != null) {
            messageElem.setEncoding("Base64");
            messageElem.setMessageBody(hpacMessage.getPayload()
                                                  .getEncodedContent());

            String appType = request.getZalnorenMessage().getMessageType()
                                    .getApplication();
            msgTypeElem.setApplication(appType);

            String payloadFormat = hpacMessage.getMessageHeader()
                                              .getPayloadFormat();

            // The standard is the text before the first underscore of the payload format. For
            // example, ABC_v1 gives ABC. With no underscore, or a leading one, no standard is set.
            int underScore = payloadFormat.indexOf("_");
            String standard = null;

            if (underScore != -1) {
                standard = payloadFormat.substring(0, underScore);
            }

            if ((standard != null) && (standard.length() > 0)) {
                msgTypeElem.setStandard(standard);
            }

            messageElem.setMessageID("HealthPac" + System.currentTimeMillis()); // set arbitrarily first. lookup one from the parsed msg.

            // Present whenever send validated a message of this application type first, because
            // validateMessage caches into the same static map.
            OnlineMessageProcessor msgProcessor = (OnlineMessageProcessor) processors.get(appType);

            if (msgProcessor != null) {
                try {
                    MessageElement root = msgProcessor.parseMessage(hpacMessage.getPayload()
                                                                               .getDecodedContent());
                    // Reads fields 9, 8 and 11 of the MSH segment as the message ID, event and
                    // version. These replace the generated ID only if all three reads succeed.
                    MessageElement msh = root.getElementAt("MSH");
                    String embededMessageID = msh.getElementAt(9).getValue();
                    String embededEvent = msh.getElementAt(8).getValue();
                    String embededVersion = msh.getElementAt(11).getValue();

                    msgTypeElem.setVersion(embededVersion);
                    msgTypeElem.setEvent(embededEvent);
                    messageElem.setMessageID(embededMessageID);
                } catch (Exception ex) {
                    // keep the generated message ID if the payload can't be parsed
                }
            }
        } else {
            // Defaults used when there is no payload: a time-based ID, a fixed application type,
            // Literal encoding and a placeholder body.
            messageElem.setMessageID("HealthPac" + System.currentTimeMillis());
            msgTypeElem.setApplication("HLK6ONLINE");
            messageElem.setEncoding("Literal");
            messageElem.setMessageBody("No content returned");
        }

        //################### set fault received from remote HealthPac server #####################
        response.setFaultFromRemoteServer(hpacMessage.getSoapFault());

        return response;
    }

    /**
     * Builds an agent, which needs valid settings and stores, then runs the offline response test.
     * Any failure is logged and printed.
     */
    public static void main(String[] args) {
        try {
            HealthPacAgent hpacAgent = new HealthPacAgent();
            hpacAgent.testResponseSoap();
        } catch (Exception e) {
            LOG.debug("Error when sending request to HealthPac.", e);
            e.printStackTrace();
        }
    }

    /**
     * Runs the receive side without the network. It builds a sample request, converts a saved
     * response file to SOAP, repeats send's fault and payload steps, maps the result to a reply,
     * and writes that reply as a SOAP envelope to a file.
     */
    protected void testResponseSoap() throws Exception {
        ZalnorenOnlineMessage onlineMsgReq = new ZalnorenOnlineMessage();

        ZalnorenMessage msgelem = new ZalnorenMessage();
        Sender sender = new Sender();
        sender.setEDIAccount("TestSender");
        msgelem.setSender(sender);
        msgelem.setRecipient("HealthPac");
        msgelem.setMessageBody(new String(
                Base64.encode("here it is base64 encoded message body".getBytes())));

        MessageType msgType = new MessageType();
        msgType.setApplication("SPECAUTH");
        msgType.setStandard("HL7");
        msgType.setEvent("ACK^Z01");
        msgType.setVersion("2.3");
        msgelem.setMessageType(msgType);
        msgelem.setMessageID("blahblah");

        onlineMsgReq.setZalnorenMessage(msgelem);

        String responseSoapFile = "P:\\hmsonline\\hmsonline2.1\\support\\response.xml";
        FileInputStream is = new FileInputStream(responseSoapFile);

        // The input stream opened above is not closed by getDoc.
        Document doc = getDoc(is);
        SOAPMessage soapResp = responseProcessor.convertToSOAP(doc);

        System.out.println("converted soap message is:");
        soapResp.writeTo(System.out);

        HttpResponse response = new HttpResponse(VALID_RESPONSE, "text/xml",
                "pseudo content");
        HPACBase64Message hpacMessage = new HPACBase64Message();

        // Same order as in send: the fault is checked before the payload is extracted, and both
        // are skipped when there is no body.
        SOAPBody soapBody = responseProcessor.getSoapBody(soapResp);

        if (soapBody != null) {
            responseProcessor.checkFault(soapBody, response, hpacMessage);
            responseProcessor.toHPACBase64Message(soapBody, hpacMessage);
        }

        System.out.println("HPACBase64Message is: ");
        System.out.println(hpacMessage.toString());

        ZalnorenOnlineMessage onlineMsgRes = HPACtoZalnorenOnlineMessage(onlineMsgReq,
                hpacMessage, response);
        System.out.println("OnlineMessage Respnse is: " + onlineMsgRes.toString());

        MessageFactory mf = MessageFactory.newInstance();
        SOAPMessage respMsg = mf.createMessage();
        // Makes writeTo emit an XML declaration at the start of the output file.
        respMsg.setProperty(SOAPMessage.WRITE_XML_DECLARATION, "true");
        SOAPEnvelope respEnv = respMsg.getSOAPPart().getEnvelope();

        // parse the online message to a soap envelope
        onlineMsgRes.toSoapEnvelope(respEnv, 2);

        String processedFile = "P:\\hmsonline\\hmsonline2.1\\support\\processed-response.xml";
        respMsg.writeTo(new FileOutputStream(processedFile));
    }
}
