package nz.co.aldazo.hms2.security;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.EncryptionException;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * Encrypts a message for the holder of its encryption certificate: the content is encrypted with a new AES key,
 * which is encrypted with the RSA key of the certificate. Decryption uses the decryption key of the user profile
 * (or one of its previous keys). It does not sign.
 */
public class DefaultEncryptor implements IEncryptor {

	private static final String KEY_CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

	private static final String CONTENT_CIPHER = "AES/GCM/NoPadding";

	public void encrypt(MessageProxy proxy, UserProfile userProfile) throws HMSException {
		encryptOnly(proxy, userProfile);
	}

	public void decrypt(MessageProxy proxy, UserProfile userProfile) throws HMSException {
		decryptOnly(proxy, userProfile);
	}

	public void encryptOnly(MessageProxy proxy, UserProfile userProfile) throws HMSException {
		if (proxy.getEncryptionCertificate() == null) {
			throw new EncryptionException("The message " + proxy.getMessageID() + " has no encryption certificate.");
		}
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			SecretKey contentKey = generator.generateKey();
			Cipher keyCipher = Cipher.getInstance(KEY_CIPHER);
			keyCipher.init(Cipher.WRAP_MODE, proxy.getEncryptionCertificate().getPublicKey());
			byte[] wrapped = keyCipher.wrap(contentKey);
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CONTENT_CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, contentKey, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(proxy.getContent());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(wrapped.length);
			out.write(wrapped);
			out.write(iv);
			out.write(encrypted);
			out.close();
			proxy.setContent(bytes.toByteArray());
		} catch (Exception e) {
			throw new EncryptionException("Cannot encrypt the message " + proxy.getMessageID() + ": " + e.getMessage(), e);
		}
	}

	public void decryptOnly(MessageProxy proxy, UserProfile userProfile) throws HMSException {
		GRAKeyManager keys = userProfile.getGRAKeyManager();
		char[] passphrase = userProfile.getPassphrase();
		EncryptionException failure;
		try {
			proxy.setContent(decrypt(proxy.getContent(), keys.getDecryptionKey(passphrase)));
			return;
		} catch (Exception e) {
			failure = new EncryptionException("Cannot decrypt the message " + proxy.getMessageID() + ": " + e.getMessage(), e);
		}
		KeyStore.PrivateKeyEntry[] previous = keys.getPreviousKeyEntries(passphrase, false);
		for (int i = 0; i < previous.length; i++) {
			try {
				proxy.setContent(decrypt(proxy.getContent(), previous[i].getPrivateKey()));
				return;
			} catch (Exception e) {
				// try the next key
			}
		}
		throw failure;
	}

	private byte[] decrypt(byte[] content, PrivateKey privateKey) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
		byte[] wrapped = new byte[in.readUnsignedShort()];
		in.readFully(wrapped);
		byte[] iv = new byte[12];
		in.readFully(iv);
		byte[] encrypted = new byte[in.available()];
		in.readFully(encrypted);
		Cipher keyCipher = Cipher.getInstance(KEY_CIPHER);
		keyCipher.init(Cipher.UNWRAP_MODE, privateKey);
		Key contentKey = keyCipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
		Cipher cipher = Cipher.getInstance(CONTENT_CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, contentKey, new GCMParameterSpec(128, iv));
		return cipher.doFinal(encrypted);
	}

	public void signOnly(MessageProxy proxy, UserProfile userProfile) throws HMSException {
		throw new EncryptionException("The default encryptor does not sign messages.");
	}

	public void verifySignatureOnly(MessageProxy proxy, UserProfile userProfile) throws HMSException {
		throw new EncryptionException("The default encryptor does not verify signatures.");
	}
}
