/*
 * Decrypts Base64 text with an RSA private key using PKCS#1 v1.5 padding and returns the UTF-8
 * string. decrypt delegates to doDecrypt, and each checked crypto or encoding exception has its
 * message logged and is then rethrown wrapped in an EncryptionException.
 */
package net.zalnoren.hms.passwordencryptor;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.zalnoren.hms.passwordencryptor.exception.EncryptionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.util.encoders.Base64;

/**
 * The public key encryption decryptor.
 *
 */
public class PKEDecryptor implements Decryptor {

	private static final Log LOG = LogFactory.getLog(PKEDecryptor.class);
	/**
	 * Must match the transformation PKEEncryptor uses, or unpadding the decrypted block fails with
	 * BadPaddingException.
	 */
	private static final String ENCRYPTION_CONFIG = "RSA/ECB/PKCS1Padding";
	private static final String ENCODING = "UTF-8";

	@Override
	public String decrypt(String cipherText, PrivateKey privateKey) throws EncryptionException {

		try {
			return doDecrypt(cipherText, privateKey);
		} catch (NoSuchAlgorithmException e) {
			handleException(e);
		} catch (NoSuchPaddingException e) {
			handleException(e);
		} catch (IllegalBlockSizeException e) {
			handleException(e);
		} catch (BadPaddingException e) {
			handleException(e);
		} catch (InvalidKeyException e) {
			handleException(e);
		} catch (UnsupportedEncodingException e) {
			handleException(e);
		}

		// Reached only by the compiler's reckoning: handleException always throws, so a failure
		// never returns this empty string.
		return "";
	}

	private String doDecrypt(String cipherText, PrivateKey privateKey) throws NoSuchAlgorithmException, 
			NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, 
			BadPaddingException {

		final Cipher cipher = Cipher.getInstance(ENCRYPTION_CONFIG);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		// Undoes encryption in reverse order: Base64 text to raw ciphertext, RSA to plain bytes,
		// then UTF-8 to characters.
		String plainText = new String(cipher.doFinal(Base64.decode(cipherText)), ENCODING);
		
		return plainText;
	}

	private void handleException(Exception e) throws EncryptionException {
		LOG.error("Error when decrypting the data : " + e.getMessage());
		throw new EncryptionException(e);
	}

}
