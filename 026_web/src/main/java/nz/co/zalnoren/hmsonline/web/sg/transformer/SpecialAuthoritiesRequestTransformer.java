package nz.co.zalnoren.hmsonline.web.sg.transformer;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;

import java.util.Map;

import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.ZalnorenOnlineMessage;
import nz.co.zalnoren.hmsonline.web.hpac.RequestComposer;
import nz.co.zalnoren.hmsonline.web.sg.bean.MessageConverter;
import nz.co.zalnoren.hmsonline.web.sg.bean.SendBean;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.security.KeyAndCertificate;

/**
 * Turns a Special Authority submission (HL7 in a Submission Gateway send request) into the HealthPAC
 * Special Authority web service request: the request template with the HL7 payload, signed with the user's key
 * (WS-Security), as the HealthPAC agent composes it.
 */
public class SpecialAuthoritiesRequestTransformer implements Transformer {

    private final UserProfile userProfile;

    public SpecialAuthoritiesRequestTransformer(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public Content transform(Content content, Map context) throws TransformException {
        SendBean sendBean = (SendBean) context.get("sendBean");
        if (sendBean == null) {
            throw new TransformException("No Special Authority request in the context.");
        }
        try {
            ZalnorenOnlineMessage onlineMessage = MessageConverter.toHealthinkOnlineMessage(sendBean);
            onlineMessage.getAttributes().put("sender", DotNetNaming.fromDotNetName(userProfile.getMessaging().getMailbox()));
            onlineMessage.getAttributes().put("messageSize", onlineMessage.getZalnorenMessage().getDecodedMessageBody().length);
            String event = sendBean.getMessage().getMessageType().getEvent();
            onlineMessage.getAttributes().put("REQUEST_TYPE", "SAE^Z02".equalsIgnoreCase(event) ? "enquiryHistory" : "application");
            KeyAndCertificate keyAndCertificate = new KeyAndCertificate(userProfile);
            return new DefaultXMLContentFactory().createXMLContent(
                    new RequestComposer().createRequestDocument(onlineMessage, keyAndCertificate));
        } catch (RequestProcessingException ex) {
            throw new TransformException("The Special Authority request can not be composed.", ex);
        } catch (ConfigurationException ex) {
            throw new TransformException("The Special Authority request can not be composed.", ex);
        } catch (Exception ex) {
            throw new TransformException("The Special Authority request can not be composed: " + ex.getMessage(), ex);
        }
    }
}
