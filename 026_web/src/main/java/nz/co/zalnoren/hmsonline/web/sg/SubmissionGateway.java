/*
 * Serves the gateway's SOAP operations: sending a submission, checking account credentials and
 * reporting the product version. send parses the request into a SendBean, authenticates its login
 * user, and hands the request to a carrier chosen from the bean and the user profile. The
 * carrier's reply is returned unchanged. validateAccount turns the result of authentication into a
 * true/false response rather than an exception, in one of two layouts. getVersion fills its
 * response from VersionInfo, and the class keeps no per-request state.
 */
package nz.co.zalnoren.hmsonline.web.sg;

import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import nz.co.zalnoren.hmsonline.VersionInfo;
import nz.co.zalnoren.hmsonline.web.ConfigurationException;
import nz.co.zalnoren.hmsonline.web.DeliveryException;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.ResponseProcessingException;
import nz.co.zalnoren.hmsonline.web.WebServicesHandler;
import nz.co.zalnoren.hmsonline.web.sg.bean.LoginUserBean;
import nz.co.zalnoren.hmsonline.web.sg.bean.SendBean;
import nz.co.zalnoren.hmsonline.web.sg.carrier.Carrier;
import nz.co.zalnoren.hmsonline.web.sg.carrier.CarrierFactory;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;
import nz.co.aldazo.hms2.security.UserAuthenticator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubmissionGateway {
    private static final Log LOG = LogFactory.getLog(SubmissionGateway.class);

    /**
     * Authentication failures leave this method as UnknownUsernameException or
     * InvalidPassphraseException rather than as a response message.
     */
    public SOAPMessage send(SOAPMessage request)
            throws UnknownUsernameException, InvalidPassphraseException, RequestProcessingException, DeliveryException, ResponseProcessingException, ConfigurationException, SOAPException {
        SendBean sendBean = new SendBean(request);

        // Authenticate the user
        LoginUserBean loginUser = sendBean.getLoginUser();
        // A request with no login details is rejected as an unknown user, so the authenticator is
        // never called without a bean.
        if (loginUser == null) {
            throw new UnknownUsernameException("EDI Account name/password are required to use this service.");
        }
        UserAuthenticator authenticator = new UserAuthenticator();
        // The second argument is always null here. The profile returned is used both to pick the
        // carrier and to find the mailbox passed to it.
        UserProfile userProfile = authenticator.authenticate(loginUser.getUserName(), null, loginUser.getPassword());

        // Figure out who the carrier is and let them do the work
        Carrier carrier = CarrierFactory.getInstance().createCarrier(sendBean, userProfile);

        SOAPMessage respMessage = carrier.send(request, sendBean, userProfile.getMessaging().getMailbox());

        // Return the result
        return respMessage;
    }

    /**
     * Only the first element child of the body is handled. If its name is not validateAccount (in
     * any case) a SOAPException is thrown; otherwise one response is composed and the loop ends. A
     * body with no element children gives a response with an empty body.
     */
    public SOAPMessage validateAccount(SOAPMessage reqMsg, int style) throws SOAPException {
        SOAPMessage respMessage = WebServicesHandler.createSOAPMessage();
        SOAPEnvelope respEnv = respMessage.getSOAPPart().getEnvelope();

        SOAPEnvelope reqEnv = reqMsg.getSOAPPart().getEnvelope();
        SOAPBody body = reqEnv.getBody();
        Iterator iterator = body.getChildElements();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            // Whitespace text and other non-element nodes are skipped.
            if (obj instanceof SOAPElement == false) {
                continue;
            }

            SOAPElement bodyElement = (SOAPBodyElement) obj;
            String elementName = bodyElement.getElementName().getLocalName();
            if (elementName.equalsIgnoreCase("validateAccount") == false) {
                throw new SOAPException("Invalid SOAP request. validateAccount element required.");
            }

            LoginUserBean loginUser = new LoginUserBean(bodyElement);
            UserAuthenticator authenticator = new UserAuthenticator();
            // An unknown user name or a wrong passphrase is logged at info level and reported as
            // false instead of being thrown.
            boolean valid = false;
            try {
                authenticator.authenticate(loginUser.getUserName(), null, loginUser.getPassword());
                valid = true;
            } catch (UnknownUsernameException ex) {
                LOG.info("vaidateAccount will return false.", ex);
                valid = false;
            } catch (InvalidPassphraseException ex) {
                LOG.info("vaidateAccount will return false.", ex);
                valid = false;
            }

            composeResponse(respEnv, valid, style);
            break;
        }

        return respMessage;
    }

    /**
     * Writes the flag as the text "true" or "false" in the sg namespace. For example, style 2 with
     * valid true gives validateAccountResponse containing return with text true. Style 1, or any
     * other value, puts the text directly in validateAccountResponse.
     */
    private void composeResponse(SOAPEnvelope resp, boolean valid, int style) throws SOAPException {
        SOAPBody body = resp.getBody();
        Name bodyName = resp.createName("validateAccountResponse", "sg", "urn:submissionGateway");
        SOAPBodyElement bodyElem = body.addBodyElement(bodyName);

        // Style 2 wraps the result in a "return" element
        if (style == 2) {
            Name name = resp.createName("return", "sg", "urn:submissionGateway");
            SOAPElement childElem = bodyElem.addChildElement(name);
            childElem.addTextNode("" + valid);
        } else {
            // Otherwise the result is the text of the response element itself
            bodyElem.addTextNode("" + valid);
        }
    }

    /**
     * The request is never read. The response always holds a product child followed by a version
     * child.
     */
    public SOAPMessage getVersion(SOAPMessage reqMsg) throws SOAPException {
        SOAPMessage respMessage = WebServicesHandler.createSOAPMessage();
        SOAPEnvelope respEnv = respMessage.getSOAPPart().getEnvelope();
        SOAPBody body = respEnv.getBody();

        Name bodyName = respEnv.createName("getVersionResponse", "sg", "urn:submissionGateway");
        SOAPBodyElement bodyElem = body.addBodyElement(bodyName);
        Name name = respEnv.createName("product", "sg", "urn:submissionGateway");
        SOAPElement childElem = bodyElem.addChildElement(name);
        childElem.addTextNode(getProductName());
        name = respEnv.createName("version", "sg", "urn:submissionGateway");
        childElem = bodyElem.addChildElement(name);
        childElem.addTextNode(getProductVersion());

        return respMessage;
    }

    /**
     * Both getters read the VersionInfo singleton on each call.
     */
    public String getProductName() {
        String name = VersionInfo.getInstance().getSubmissionGatewayProductName();
        return name;
    }

    public String getProductVersion() {
        String version = VersionInfo.getInstance().getSubmissionGatewayProductVersion();
        return version;
    }

}
