package nz.co.zalnoren.hmsonline.web.hpac;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.zalnoren.common.lang.Base64;
import net.zalnoren.common.xml.DOMUtils;

import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.config.RequestComposerSettings;
import nz.co.zalnoren.hmsonline.web.ZalnorenOnlineMessage;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.tracking.MessageTracking;
import nz.co.zalnoren.hmsonline.web.tracking.RequestTrackingHeader;
import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityConstants;
import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityException;
import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityProvider;
import nz.co.zalnoren.hmsonline.web.wssecurity.dsig.SoapSigner;
import nz.co.zalnoren.hmsonline.web.wssecurity.dsig.SoapSignerSimple;
import nz.co.zalnoren.hmsonline.web.wssecurity.enc.SoapEncryptor;
import nz.co.zalnoren.hmsonline.web.wssecurity.util.DOMParserNS;
import nz.co.zalnoren.hmsonline.web.wssecurity.util.StandardErrorHandler;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.security.KeyAndCertificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class creates a Request XML document resulting from a merging of the
 * available ZalnorenMessage and SOAP header tamplate.
 */
public class RequestComposer {

    private static final Log LOG = LogFactory.getLog(RequestComposer.class);

    private RequestComposerSettings settings;

	public RequestComposer() {
		settings = QuantumConfig.getInstance().getRequestComposerSettings();
	}
	
    /**
     * This method takes a ZalnorenOnlineMessage object, which
     * contains payload, attachment and tracking information, and returns
     * a Document representing a Request document (SOAP + Security Header + payload & attachment).
     * 
     * @param onlineMessage ZalnorenOnlineMessage object
     * @param keyAndCertificate KeyAndCertificate object
     * @return Document - Request document
     */
    public Document createRequestDocument(ZalnorenOnlineMessage onlineMessage, KeyAndCertificate keyAndCertificate) throws RequestProcessingException {
        //It has to be either application or enquiryHistory or enquiryReminder
        String requestType = (String) onlineMessage.getAttributes().get("REQUEST_TYPE");
        if ( requestType == null || requestType.length()==0 ){
            requestType = "application";
        }

        String templateURI = getTemplateURI(requestType);

        try {
            DocumentBuilder builder = DOMParserNS.createBuilder();
            builder.setErrorHandler(new StandardErrorHandler()); //use non-ignore errors
            Document doc = builder.parse(FileUtils.getFixedPath(templateURI));

            String encodedHL7 = onlineMessage.getZalnorenMessage().getMessageBody();
            if ( onlineMessage.getZalnorenMessage().getEncoding().equalsIgnoreCase("Literal") ){ //need to encoding to base64 encoding
                encodedHL7 = Base64.encode(encodedHL7.getBytes());
            }

            setPayload(doc, encodedHL7);

            if (settings.getTrackingTypeShort() == 2) {
                addMessageTrackingElement(onlineMessage, doc, requestType);
            }

            Element wsseSecurityElement = DOMUtils.getActualElement( doc.getElementsByTagNameNS(WsSecurityConstants.NS_WSSE, "Security"), "Security");

            if (settings.getSignRequired() ){
                addSignature(doc, wsseSecurityElement, keyAndCertificate);
            }
            if (settings.getEncryptRequired() ){
                SoapEncryptor encryptor = new SoapEncryptor(settings.getHpacCertificateAlias(), WsSecurityProvider.getProviderName());
                encryptor.encrypt(doc, wsseSecurityElement, (short) 1);
            }
            return doc;
        } catch (ParserConfigurationException ex) {
            throw new RequestProcessingException("ParserConfigurationException in RequestComposer.createRequest().", ex);
        } catch (SAXException ex) {
            throw new RequestProcessingException("SAXException in RequestComposer.createRequest().", ex);
        } catch (IOException ex) {
            throw new RequestProcessingException("IOException in RequestComposer.createRequest().", ex);
        } catch (WsSecurityException ex) {
        	throw new RequestProcessingException("WsSecurityException in RequestComposer.createRequest().", ex);
        }
    }
    
    /**
     * This method takes a ZalnorenOnlineMessage object, which
     * contains payload, attachment and tracking information, and returns
     * a String representing a Request body (SOAP + Security Header + payload & attachment).
     * 
     * @param onlineMessage ZalnorenOnlineMessage object
     * @param keyAndCertificate KeyAndCertificate object
     * @return String - Request body String
     */
    public String createRequest(ZalnorenOnlineMessage onlineMessage, KeyAndCertificate keyAndCertificate) throws RequestProcessingException{
        //It has to be either application or enquiryHistory or enquiryReminder
        String requestType = (String) onlineMessage.getAttributes().get("REQUEST_TYPE");
        if ( requestType == null || requestType.length()==0 ){
            requestType = "application";
        }
        
        try {
            Document doc = createRequestDocument( onlineMessage, keyAndCertificate );
            // Use a Transformer for output
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();

            DOMSource source = new DOMSource(doc);

            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);

            String requestString = writer.getBuffer().toString();

            if (settings.getTrackingTypeShort() == 1) {
                requestString = addMessageTrackingComment(onlineMessage, requestString, requestType);
            }

            return requestString;
        } catch (TransformerException ex) {
            throw new RequestProcessingException("TransformerException in RequestComposer.createRequest().", ex);
        }
    }


    /**
     * Get the template the way it is needed
     * @param requestType Strings
     * @return String
     */
    private String getTemplateURI(String requestType) {

        String templateURI = null;
        if (requestType.equals("application")) {
            templateURI = settings.getApplicationTemplate();
        } else if (requestType.equals("enquiryHistory")) {
            templateURI = settings.getEnquiryHistoryTemplate();
        } else if (requestType.equals("enquiryReminder")) {
            templateURI = settings.getEnquiryReminderTemplate();
        }

    	LOG.debug( "templateURI="+templateURI );

        return templateURI;
    }

    /**
     * Put the payload into the document
     * @param doc Document
     * @param payload Strings
     */
    private void setPayload(Document doc, String payload){
        Node payloadNode = doc.getElementsByTagName("Payload").item(0);

        payloadNode.appendChild(payloadNode.getOwnerDocument().createTextNode(payload));
    }
    
    /**
     * Add the signature to the document
     * @param doc Document
     * @param wsseSecurityElement Element
     * @param keyAndCertificate KeyAndCertificate object
     */
    private void addSignature(Document doc, Element wsseSecurityElement, KeyAndCertificate keyAndCertificate)
        throws WsSecurityException{
        SoapSigner signer=null;
        signer=new SoapSignerSimple();
        signer.setKeyAndCertificate(keyAndCertificate);        
        signer.sign(doc, wsseSecurityElement);        
    }
    
    /**
     * Add MessageTracking element to the document
     * 
     * @param onlineMessage ZalnorenOnlineMessage
     * @param doc Document
     * @param messageType String
     */
    private void addMessageTrackingElement(ZalnorenOnlineMessage onlineMessage, Document doc, String messageType) {
        Element soapHeader = DOMUtils.getActualElement(doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Header"), "Header");

        RequestTrackingHeader trackingHeader = getRequestTrackingHeader(onlineMessage, messageType);

        Element trackingHeaderElement = trackingHeader.createDOMElement(doc);

        soapHeader.appendChild(trackingHeaderElement);
    }
    
    /**
     * Create a RequestTrackingHeader
     * @param onlineMessage ZalnorenOnlineMessage
     * @param requestType String
     * @return RequestTrackingHeader object
     */
    private RequestTrackingHeader getRequestTrackingHeader( ZalnorenOnlineMessage onlineMessage, String requestType ){
        MessageTracking trackingMsg = getTrackingMessage(onlineMessage, requestType);

        RequestTrackingHeader trackingHeader = new RequestTrackingHeader(trackingMsg);
        return trackingHeader;        
    }

    /**
     * Add MessageTracking comment into the string document
     *
     * @param onlineMessage ZalnorenOnlineMessage
     * @param requestString Strings
     * @param messageType String
     * @return String - Request body String
     */
    private String addMessageTrackingComment(ZalnorenOnlineMessage onlineMessage, String requestString, String messageType) {

        String xmlStart = "<?xml";
        String xmlEnd = "?>";

        int start = requestString.indexOf(xmlStart);
        if (start == -1) {
            xmlStart = "<?XML";
            start = requestString.indexOf(xmlStart);
        }
        if (start == -1) {
            LOG.error("<?xml declaration can not be found in the SOAP request.");
            return requestString;
        }

        int end = requestString.indexOf(xmlEnd, start);
        if (end == -1) {
            LOG.error("end tag for <?xml declaration can not be found in the SOAP request.");
            return requestString;
        }

        int afterEndTag = end + xmlEnd.length();

        RequestTrackingHeader trackingHeader = getRequestTrackingHeader(onlineMessage, messageType);

        StringBuffer result = new StringBuffer();
        result.append(requestString.substring(0, afterEndTag));
        result.append(trackingHeader.toXMLString());
        result.append(requestString.substring(afterEndTag));

        return result.toString();
    }
    
    /**
     * @param onlineMessage ZalnorenOnlineMessage object
     * @param requestType String
     * @return MessageTracking object
     */
    private MessageTracking getTrackingMessage(ZalnorenOnlineMessage onlineMessage, String requestType){
        ZalnorenMessage zalnorenMessage =onlineMessage.getZalnorenMessage();

        MessageTracking trackingMsg = new MessageTracking();

        //retrieve the settings from Attributes firstly
        Map attrs = onlineMessage.getAttributes();


        String sender = (String)attrs.get("sender");
        if ( sender == null || sender.length()==0 ){
            //fall back to the sender's EDI account
            sender = zalnorenMessage.getSender().getEDIAccount();
        }

        String recipient = (String)attrs.get("recipient");
        if (recipient == null || recipient.length()==0) {
            recipient = zalnorenMessage.getRecipient();
        }

        String messageID = (String) attrs.get("messageID");
        if ( messageID == null || messageID.length()==0 ){
            messageID = zalnorenMessage.getMessageID();
        }

        String messageType = (String)attrs.get("messageType");
        if ( messageType == null || messageType.length()==0 ){
            messageType = requestType;
        }


        String timeStamp = (String) attrs.get("timeStamp");
        if ( timeStamp == null || timeStamp.length() == 0 ){
            timeStamp = new Timestamp(System.currentTimeMillis()).toString();
        }

        Integer messageSize = (Integer)attrs.get("messageSize");

        String sessionId = (String)attrs.get("sessionID");

        trackingMsg.setSender(sender);
        trackingMsg.setRecipient( recipient );
        trackingMsg.setMessageID(messageID);
        trackingMsg.setSendTimeStamp( timeStamp );
        trackingMsg.setApplicationType(zalnorenMessage.getMessageType().getApplication() ); //no overwritten
        trackingMsg.setMessageType(messageType);

        trackingMsg.setMessageSize( messageSize );
        trackingMsg.setSessionID(sessionId);

        return trackingMsg;
    }

}
