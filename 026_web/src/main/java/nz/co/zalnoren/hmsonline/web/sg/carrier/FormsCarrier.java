/*
 * Sends form messages whose type comes from a SendBean's message type, through the BaseFormCarrier
 * pipeline of validator, transformers and transport given to the constructor. Both hooks read the
 * same application, version and event triple. getRequestPath maps that triple to a configured
 * request path. validateMessage asks the settings whether the triple needs validation before it
 * calls the validator.
 */
package nz.co.zalnoren.hmsonline.web.sg.carrier;

import com.ixtero.forms.api.transformer.Transformer;

import nz.co.zalnoren.hlinkForms.transports.DynamicTransport;
import nz.co.zalnoren.hmsonline.config.FormsCarrierSettings;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.web.ConfigurationException;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.sg.bean.MessageTypeBean;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;
import nz.co.zalnoren.hmsonline.web.sg.bean.SendBean;
import nz.co.zalnoren.hmsonline.web.sg.validator.MessageValidator;

public class FormsCarrier extends BaseFormCarrier {

    /**
     * Returned by getType. The value is the simple name of this class.
     */
    public static final String TYPE_NAME = "FormsCarrier";

    public FormsCarrier(MessageValidator messageValidator,
        Transformer[] messageTransformers, 
        DynamicTransport messageTransport, 
        Transformer[] responseTransformers) throws ConfigurationException {
        super(messageValidator, messageTransformers, messageTransport, responseTransformers);

    }

    public String getType() {
        return TYPE_NAME;
    }

    protected String getRequestPath(Send send) {

        // The cast assumes the Send is a SendBean, so any other Send type fails here with a
        // ClassCastException.
        SendBean bean = (SendBean) send;
        FormsCarrierSettings formsSettings = QuantumConfig.getInstance().getFormsSettings();
        MessageTypeBean msgTypeBean = bean.getMessage().getMessageType();

        String requestPath =
            formsSettings.getFormsRequestPath(msgTypeBean.getApplication(),
                msgTypeBean.getVersion(), msgTypeBean.getEvent());

        return requestPath;
    }

    protected void validateMessage(Send send,String messageString) throws RequestProcessingException {
        SendBean sendBean = (SendBean) send;
        String application = sendBean.getMessage().getMessageType().getApplication();
        String version = sendBean.getMessage().getMessageType().getVersion();
        String formName = sendBean.getMessage().getMessageType().getEvent();
        // Uses the formsSettings member inherited from BaseFormCarrier rather than a new
        // QuantumConfig lookup. When the setting is false, the message goes on unvalidated and no
        // exception is raised.
        if (formsSettings.getRequireValidation(application, version, formName)) {
            validator.validate(sendBean, messageString);
        }
    }
}
