/*
 * Handles HISO submission gateway SOAP requests. send checks that the request carries a send
 * element in the HISO namespace and parses it into a HISOSendBean. It then authenticates the
 * sender account and password and hands the original request and the bean to a carrier chosen by
 * CarrierFactory. The constants also serve as the namespace, local name and prefix that
 * HISOSendBean uses when it rebuilds a send message. The class holds no instance state.
 */
package nz.co.zalnoren.hmsonline.web.sg.hiso;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import nz.co.zalnoren.hmsonline.web.ConfigurationException;
import nz.co.zalnoren.hmsonline.web.DeliveryException;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.ResponseProcessingException;
import nz.co.zalnoren.hmsonline.web.sg.carrier.Carrier;
import nz.co.zalnoren.hmsonline.web.sg.carrier.CarrierFactory;
import nz.co.zalnoren.hmsonline.web.sg.hiso.bean.HISOSendBean;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;
import nz.co.aldazo.hms2.security.UserAuthenticator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Use factory to return carrier for sending message to HISO based on the HISO SendBean information
 * Request is in following format
 * <SOAP-ENV:Envelope xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/" xmlns:XSI="http://www.w3.org/2001/XMLSchema-instance" xmlns:TYPER="http://xml.apache.org/soap/typer/typer.xml" xmlns:ENC="http://schemas.xmlsoap.org/soap/encoding/">
 * <SOAP-ENV:Body>
 *     <send xmlns="http://www.hiso.govt.nz/10014.2/1.0/submissionGateway">
 *      <sendingApplication>{nz.co.aldazo.hms2.EDIAccount.sendingApplication}$location</sendingApplication>
 *      <senderAccount>{nz.co.aldazo.hms2.EDIAccount.sendingAccount}</senderAccount>
 *      <senderPassword>{nz.co.aldazo.hms2.EDIAccount.sendingPassword}</senderPassword>
 *      <messageId>{nz.co.aldazo.hms2.EDIAccount.sendMessageId}</messageId>
 *      <submissionPath>{nz.co.aldazo.hms2.EDIAccount.path}</submissionPath>
 *      <dataContainer>..... ...</dataContainer>
 *     </send>
 * </SOAP-ENV:Body>
 * </SOAP-ENV:Envelope>
 *
 */

public class HISOSubmissionGateway {
    public static final String HISO_SUBMISSION_GATEWAY_NS = "http://www.hiso.govt.nz/10014.2/1.0/submissionGateway";
    public static final String SEND = "send";
    /**
     * Used as a namespace prefix, not as an element name, when HISOSendBean creates names in
     * HISO_SUBMISSION_GATEWAY_NS.
     */
    public static final String FOR = "for";
    
    private static final Log LOG =
        LogFactory.getLog(HISOSubmissionGateway.class);
    
    
    public HISOSubmissionGateway() {
        
    }
    
    public SOAPMessage send(SOAPMessage request) throws UnknownUsernameException, 
        InvalidPassphraseException, RequestProcessingException, DeliveryException, ResponseProcessingException, 
        ConfigurationException,  SOAPException {
        
        HISOSendBean sendBean = null;
        // The namespace check runs first, so a non-HISO request is rejected with a SOAPException
        // before any parsing. The HISOSendBean constructor then throws SOAPException for a body
        // child other than send, or when required sending fields are missing.
        if (isHisoSupported(request, SEND)) {
            sendBean = new HISOSendBean(request);
        } else {
            LOG.info("The SOAP request is not in HISO standard ["+HISO_SUBMISSION_GATEWAY_NS+"]");
            throw new SOAPException("The SOAP request is not in HISO standard ["+HISO_SUBMISSION_GATEWAY_NS+"]");  
        }
        
        String loginUser = sendBean.getSenderAccount();
        if (loginUser == null) {
            throw new UnknownUsernameException("EDI Account name is required to use this service.");
        }     
        
        String password = sendBean.getSenderPassword();
        // The bean does not require a password, so a missing one is caught here. Both missing
        // values are reported as UnknownUsernameException.
        if (password == null) {
            throw new UnknownUsernameException("EDI password is required to use this service.");
        }         
        
        UserAuthenticator auth = new UserAuthenticator();
        // Runs before CarrierFactory so that the resulting profile can select the carrier and
        // supply the mailbox below. The second argument is passed as null.
        UserProfile userProfile = auth.authenticate(loginUser, null, password);
        
        Carrier carrier =
            CarrierFactory.getInstance().createCarrier(sendBean, userProfile);


        SOAPMessage responseMessage =
            carrier.send(request, sendBean, userProfile.getMessaging().getMailbox());            
                
        return responseMessage;
    }
    
    /**
     * Returns true when any element in the request's owning document has the given local name in
     * the HISO namespace, not only direct children of the body. For example, a body whose send
     * element uses a different namespace yields false.
     */
    private boolean isHisoSupported(SOAPMessage request, String soapAction) throws SOAPException {
        boolean supported = false;
        
        SOAPBody body = request.getSOAPBody();
        if (body != null) {
            Document doc = body.getOwnerDocument();
            if (doc != null) {
                NodeList list = doc.getElementsByTagNameNS(HISO_SUBMISSION_GATEWAY_NS, soapAction);
                if (list != null) {
                    for (int no=0; no<list.getLength(); no++) {
                        Node node = list.item(no);
                        String name = node.getLocalName();
                        if (name != null && name.equals(soapAction)) {
                            supported = true;
                        }
                    }
                }
            }
        }
                
        
        return supported;
    }
 

    
}
