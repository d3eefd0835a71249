package nz.co.zalnoren.hmsonline.web.sg.validator;

import nz.co.zalnoren.hmsonline.web.OnlineMessageProcessor;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.sg.bean.MessageConverter;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;
import nz.co.zalnoren.hmsonline.web.sg.bean.SendBean;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Validates the HL7 message of a submission with the online message processor of its application type, as
 * the HealthPAC agent validates online messages.
 */
public class HL7MessageValidator implements MessageValidator {

    private final OnlineMessageProcessor processor;

    public HL7MessageValidator(UserProfile userProfile, String applicationType) {
        MessageSpec spec = new MessageSpec(applicationType, userProfile.getMessageSpecManager());
        spec.setAcknowledgementEnabled(false);
        spec.setApplicationType(applicationType);
        spec.setCompressionEnabled(false);
        spec.setEncryptionEnabled(false);
        spec.setProcessorParameters(new String[] { "SPECAUTH_HL7_v2-3-1_primary.pcf" });
        spec.setPrefixEnabled(false);
        processor = new OnlineMessageProcessor(spec);
    }

    public void validate(Send send, String message) throws RequestProcessingException {
        try {
            processor.validate(MessageConverter.toHealthinkOnlineMessage((SendBean) send));
        } catch (Exception ex) {
            throw new RequestProcessingException("The HL7 message is not valid: " + ex.getMessage(), ex);
        }
    }
}
