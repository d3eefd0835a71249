/*
 * Encrypts a string with an RSA public key using PKCS#1 v1.5 padding and returns the ciphertext
 * Base64-encoded as bytes. encrypt delegates to doEncrypt, and each checked crypto or encoding
 * exception has its message logged and is then rethrown wrapped in an EncryptionException.
 */
package net.zalnoren.hms.passwordencryptor;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.zalnoren.hms.passwordencryptor.exception.EncryptionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.util.encoders.Base64;

/**
 * The public key encryption encryptor.
 *
 */
public class PKEEncryptor implements Encryptor {

	private static final Log LOG = LogFactory.getLog(PKEEncryptor.class);
	private static final String ENCRYPTION_CONFIG = "RSA/ECB/PKCS1Padding";
	private static final String ENCODING = "UTF-8";

	@Override
	public byte[] encrypt(String plainText, PublicKey publicKey) throws EncryptionException {

		try {
			return doEncrypt(plainText, publicKey);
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

		// Never returned in practice: handleException always throws, and this line only satisfies
		// the compiler's need for a return.
		return new byte[0];
	}

	private byte[] doEncrypt(String rawText, PublicKey publicKey) throws NoSuchAlgorithmException, 
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, 
			UnsupportedEncodingException {

		final Cipher cipher = Cipher.getInstance(ENCRYPTION_CONFIG);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// PKCS#1 v1.5 padding takes 11 bytes of the block, so a 2048-bit (256-byte) key accepts at
		// most 245 UTF-8 bytes; longer input fails with IllegalBlockSizeException.
		byte[] cipherText = cipher.doFinal(rawText.getBytes(ENCODING));

		// Base64 keeps the binary ciphertext printable; PKEDecryptor.decrypt expects this form
		// back as a string.
		return Base64.encode(cipherText);
	}

	private void handleException(Exception e) throws EncryptionException {
		LOG.error("Error when encrypting the data : " + e.getMessage());
		throw new EncryptionException(e);
	}

}
