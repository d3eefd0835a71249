package nz.co.zalnoren.hmsonline.web.wssecurity.enc;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityConstants;
import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityException;
import nz.co.aldazo.hms2.UserProfile;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Decrypts the encrypted parts of a SOAP envelope with the user's decryption key (or the key given).
 */
public class SoapDecryptor {

    private final UserProfile userProfile;

    private final PrivateKey privateKey;

    private final String providerName;

    public SoapDecryptor(UserProfile userProfile, PrivateKey privateKey, X509Certificate certificate,
            String providerName) {
        this.userProfile = userProfile;
        this.privateKey = privateKey;
        this.providerName = providerName;
    }

    /**
     * @return the number of encrypted parts decrypted.
     */
    public int decrypt(Document doc) throws WsSecurityException {
        try {
            Init.init();
            NodeList encrypted = doc.getElementsByTagNameNS(WsSecurityConstants.NS_ENC, "EncryptedData");
            if (encrypted.getLength() == 0) {
                return 0;
            }
            PrivateKey key = privateKey != null ? privateKey
                    : userProfile.getGRAKeyManager().getDecryptionKey(userProfile.getPassphrase());
            int count = 0;
            while (encrypted.getLength() > 0) {
                XMLCipher cipher = XMLCipher.getInstance();
                cipher.init(XMLCipher.DECRYPT_MODE, null);
                cipher.setKEK(key);
                cipher.doFinal(doc, (Element) encrypted.item(0));
                count++;
                encrypted = doc.getElementsByTagNameNS(WsSecurityConstants.NS_ENC, "EncryptedData");
            }
            return count;
        } catch (Exception ex) {
            throw new WsSecurityException("Failed to decrypt the SOAP message.", ex);
        }
    }
}
