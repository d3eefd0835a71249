/*
 * Carries generic form submissions held in a GenericSendBean through the BaseFormCarrier pipeline.
 * The request path is the bean's own submissionPath when one is given. Otherwise it is the
 * configured path for the application, version and event in the bean's generic data container. The
 * same triple decides in validateMessage whether the inherited validator runs.
 */
package nz.co.zalnoren.hmsonline.web.sg.carrier;

import com.ixtero.forms.api.transformer.Transformer;

import nz.co.zalnoren.hlinkForms.transports.DynamicTransport;
import nz.co.zalnoren.hmsonline.config.FormsCarrierSettings;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.web.ConfigurationException;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.sg.bean.GenericSendBean;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;
import nz.co.zalnoren.hmsonline.web.sg.validator.MessageValidator;

import org.apache.commons.lang.StringUtils;

public class GenericFormsCarrier extends BaseFormCarrier {
    public static final String TYPE_NAME = "GenericFormsCarrier";
    
    public GenericFormsCarrier(MessageValidator messageValidator,
        Transformer[] messageTransformers, 
        DynamicTransport messageTransport, 
        Transformer[] responseTransformers) throws ConfigurationException {
        super(messageValidator, messageTransformers, messageTransport, responseTransformers);
    }

    public String getType() {
        return TYPE_NAME;
    }

    protected String getRequestPath(Send send) {
        GenericSendBean bean = (GenericSendBean) send;
        String submissionPath = bean.getSubmissionPath();
        // isNotBlank rejects null, empty and whitespace-only values, so a submissionPath of "  "
        // falls back to the configured path.
        if (StringUtils.isNotBlank(submissionPath)) {
            return submissionPath;
        }
        FormsCarrierSettings formsSettings = QuantumConfig.getInstance().getFormsSettings();
        String application = bean.getGenericDataContainer().getApplication();
        String version = bean.getGenericDataContainer().getVersion();
        String event = bean.getGenericDataContainer().getEvent();
        // Reached only when there is no usable submissionPath. The settings are looked up through
        // QuantumConfig on each call.
        String requestPath = formsSettings.getFormsRequestPath(application, version, event);  
        return requestPath;
    }

    protected void validateMessage(Send send,String messageString) throws RequestProcessingException {
        GenericSendBean sendBean = (GenericSendBean) send;
        String application = sendBean.getGenericDataContainer().getApplication();
        String version = sendBean.getGenericDataContainer().getVersion();
        String formName = sendBean.getGenericDataContainer().getEvent();
        // Only the container's triple governs validation, and the submissionPath override plays no
        // part here.
        if (formsSettings.getRequireValidation(application,version,formName)) {
            validator.validate(sendBean, messageString);
        }

    }
}
