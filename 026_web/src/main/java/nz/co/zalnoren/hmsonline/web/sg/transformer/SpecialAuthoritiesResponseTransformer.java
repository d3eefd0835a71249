package nz.co.zalnoren.hmsonline.web.sg.transformer;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;
import com.ixtero.forms.engine.content.DefaultSOAPContent;
import com.ixtero.forms.engine.content.SOAPContent;

import java.util.Map;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.web.hpac.HPACSOAPResponseProcessor;
import nz.co.zalnoren.hmsonline.web.wssecurity.dsig.SignatureVerificationResult;
import nz.co.zalnoren.hmsonline.web.wssecurity.dsig.SoapSignerSimple;
import nz.co.aldazo.hms2.UserProfile;

import org.w3c.dom.Document;

/**
 * Opens the HealthPAC Special Authority response for the user: decrypts it and checks its signature as the
 * settings <code>hpac.sa.ws-security.encrypt</code> and <code>hpac.sa.ws-security.sign</code> ask.
 */
public class SpecialAuthoritiesResponseTransformer implements Transformer {

    private final UserProfile userProfile;

    public SpecialAuthoritiesResponseTransformer(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public Content transform(Content content, Map context) throws TransformException {
        try {
            HPACSOAPResponseProcessor processor = new HPACSOAPResponseProcessor();
            Document doc = ((SOAPContent) content).getSOAPMessage().getSOAPPart();
            OnlineProfile profile = OnlineProfile.getInstance();
            int decrypted = 0;
            if (Boolean.valueOf(profile.getProfileSetting("hpac.sa.ws-security.encrypt")).booleanValue()) {
                decrypted = processor.decryptDocument(doc, userProfile);
            }
            if (decrypted != 1 && Boolean.valueOf(profile.getProfileSetting("hpac.sa.ws-security.sign")).booleanValue()) {
                SignatureVerificationResult result = SoapSignerSimple.verify(doc);
                if (!result.isValid()) {
                    throw new TransformException("Signature in HealthPac response is invalid: " + result.getMessage());
                }
            }
            return new DefaultSOAPContent(processor.convertToSOAP(doc));
        } catch (TransformException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new TransformException("The Special Authority response can not be opened: " + ex.getMessage(), ex);
        }
    }
}
