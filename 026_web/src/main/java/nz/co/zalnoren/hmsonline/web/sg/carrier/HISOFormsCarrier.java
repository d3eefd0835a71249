/*
 * Carries HISO submissions through the BaseFormCarrier pipeline, reading routing data from the
 * HISOSendBean that the gateway builds. Both hooks key on the bean's HISODataContainer. Its
 * application is always HISOFORMS, and its version and event come from the request's formMetaData.
 * A non-blank submissionPath from the send element overrides the configured request path.
 */
package nz.co.zalnoren.hmsonline.web.sg.carrier;

import com.ixtero.forms.api.transformer.Transformer;

import nz.co.zalnoren.hlinkForms.transports.DynamicTransport;
import nz.co.zalnoren.hmsonline.config.FormsCarrierSettings;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.web.ConfigurationException;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;
import nz.co.zalnoren.hmsonline.web.sg.hiso.bean.HISOSendBean;
import nz.co.zalnoren.hmsonline.web.sg.validator.MessageValidator;

import org.apache.commons.lang.StringUtils;

/**
 * Carrier class to send message to HISOForms. It uses the submissionPath in the
 * send bean as request path, otherwise the configured path for the form.
 * 
 */
public class HISOFormsCarrier extends BaseFormCarrier {

    public static final String TYPE_NAME = "HISOFormsCarrier";

    public HISOFormsCarrier(MessageValidator messageValidator,
        Transformer[] messageTransformers, 
        DynamicTransport messageTransport, 
        Transformer[] responseTransformers) throws ConfigurationException {
        super(messageValidator, messageTransformers, messageTransport, responseTransformers);

    }

    public String getType() {
        return TYPE_NAME;
    }

    protected String getRequestPath(Send send) {
        // Any Send other than a HISOSendBean fails this cast with a ClassCastException.
        HISOSendBean bean = (HISOSendBean)send;
        String submissionPath = bean.getSubmissionPath();
        // Whitespace-only paths count as absent, so only a path with visible characters bypasses
        // the configuration.
        if (StringUtils.isNotBlank(submissionPath)) {
            return submissionPath;
        }        
        FormsCarrierSettings formsSettings = QuantumConfig.getInstance().getFormsSettings();
        String application = bean.getContainer().getApplication();
        String version = bean.getContainer().getVersion();
        String event = bean.getContainer().getEvent();
        // Example: formDefinitionId F1 with formDefinitionVersion 2 looks up the path for
        // HISOFORMS, 2, F1.
        String requestPath = formsSettings.getFormsRequestPath(application, version, event);        
        return requestPath;
    }

    protected void validateMessage(Send send, String messageString) throws RequestProcessingException {
        HISOSendBean sendBean = (HISOSendBean) send;
        String applicationType = sendBean.getContainer().getApplication();
        String version = sendBean.getContainer().getVersion();
        String eventName = sendBean.getContainer().getEvent();
        // The version or event is null when the request's formMetaData lacked those elements, and
        // the settings lookup receives them as null.
        if (formsSettings.getRequireValidation(applicationType, version, eventName)) {
            validator.validate(sendBean, messageString);
        }
    }

}
