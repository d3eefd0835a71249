package nz.co.zalnoren.hmsonline.web.wssecurity.enc;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import nz.co.zalnoren.hmsonline.config.HealthPacAgentSettings;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.web.hpac.HealthPacAgent;
import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityConstants;
import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityException;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encrypts the body of a SOAP envelope for the holder of a certificate of the HealthPAC trust store
 * (XML encryption: AES body content, the key wrapped with the certificate's RSA key).
 */
public class SoapEncryptor {

    private final String alias;

    private final String providerName;

    public SoapEncryptor(String alias, String providerName) {
        this.alias = alias;
        this.providerName = providerName;
    }

    /**
     * @param mode 1 encrypts the content of the body, otherwise the body element itself.
     */
    public void encrypt(Document doc, Element wsseSecurityElement, short mode) throws WsSecurityException {
        try {
            Init.init();
            Element body = (Element) doc.getElementsByTagNameNS(WsSecurityConstants.NS_SOAP, "Body").item(0);
            X509Certificate certificate = getCertificate();

            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            SecretKey key = generator.generateKey();

            XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_v1dot5);
            keyCipher.init(XMLCipher.WRAP_MODE, certificate.getPublicKey());
            EncryptedKey encryptedKey = keyCipher.encryptKey(doc, key);

            XMLCipher cipher = XMLCipher.getInstance(XMLCipher.AES_128);
            cipher.init(XMLCipher.ENCRYPT_MODE, key);
            EncryptedData encryptedData = cipher.getEncryptedData();
            KeyInfo keyInfo = new KeyInfo(doc);
            keyInfo.add(encryptedKey);
            encryptedData.setKeyInfo(keyInfo);
            cipher.doFinal(doc, body, mode == 1);
        } catch (WsSecurityException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new WsSecurityException("Failed to encrypt the SOAP body.", ex);
        }
    }

    private X509Certificate getCertificate() throws Exception {
        HealthPacAgentSettings settings = QuantumConfig.getInstance().getHealthPacAgentSettings();
        KeyStore trustStore = HealthPacAgent.setupKeyStore(settings.getTrustStoreFile(), settings.getTrustStorePass());
        X509Certificate certificate = (X509Certificate) trustStore.getCertificate(alias);
        if (certificate == null) {
            throw new WsSecurityException("No certificate '" + alias + "' to encrypt for in the HealthPAC trust store.");
        }
        return certificate;
    }
}
