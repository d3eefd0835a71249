package nz.co.zalnoren.hmsonline.web.sg;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import nz.co.zalnoren.hmsonline.web.ConfigurationException;
import nz.co.zalnoren.hmsonline.web.DeliveryException;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.ResponseProcessingException;
import nz.co.zalnoren.hmsonline.web.sg.bean.GenericSendBean;
import nz.co.zalnoren.hmsonline.web.sg.bean.GenericSendBeanFactory;
import nz.co.zalnoren.hmsonline.web.sg.carrier.Carrier;
import nz.co.zalnoren.hmsonline.web.sg.carrier.CarrierFactory;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InvalidConfigurationException;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;
import nz.co.aldazo.hms2.security.UserAuthenticator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This class is for processing message send with new API from external interfaces.
 */
public class GenericSubmissionGateway {
    /**
     * Logger type.
     */
    private static final Log log = LogFactory.getLog(GenericSubmissionGateway.class);

    /**
     * This method takes a SOAPMessage, builds a send bean from it, authenticates the sender
     * and delegates the sending of the message to the matching carrier.
     * Any exception propagates back to the caller.
     *
     * @param request the send request.
     * @return the send response.
     * @throws UnknownUsernameException unknown user account name.
     * @throws InvalidPassphraseException invalid password passed.
     * @throws InvalidConfigurationException invalid HMS configuration.
     * @throws RequestProcessingException problems during request processing.
     * @throws DeliveryException problems during message delivery.
     * @throws ResponseProcessingException problems during response processing.
     * @throws ConfigurationException the mailbox code is invalid
     * @throws SOAPException soap exception.
     */
    public SOAPMessage send(SOAPMessage request)
            throws UnknownUsernameException, InvalidPassphraseException,
            InvalidConfigurationException, RequestProcessingException, DeliveryException,
            ResponseProcessingException, ConfigurationException, SOAPException {

        GenericSendBeanFactory sendBeanFactory = new GenericSendBeanFactory();
        GenericSendBean sendBean = null;
        try {
            sendBean = (GenericSendBean) sendBeanFactory.createSendBean(request);
        } catch (Exception ex) {
            log.info("Unable to create sendBean from SOAP message", ex);
            throw new SOAPException("Unable to create sendBean from SOAP message", ex);
        }

        //retrieve the user account information (sender account name, password, etc.)
        String loginUser = sendBean.getSenderAccount();

        //eas senderAccount username must not be null or blank
        if (StringUtils.isBlank(loginUser)) {
            throw new UnknownUsernameException("EDI Account name is required to use this service.");
        }

        String password = sendBean.getSenderPassword();
        if (password == null) {
            throw new UnknownUsernameException("EDI password should not be null to use this service.");
        }

        UserAuthenticator authenticator = new UserAuthenticator();
        UserProfile userProfile = authenticator.authenticate(loginUser, null, password);

        Carrier carrier = CarrierFactory.getInstance().createCarrier(sendBean, userProfile);
        SOAPMessage responseMessage = carrier.send(request, sendBean, userProfile.getMessaging().getMailbox());
        return responseMessage;
    }


}
