package net.zalnoren.hms.passwordencryptor.key;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import net.zalnoren.hms.passwordencryptor.exception.EncryptionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Makes the RSA key pair files (X.509 encoded public key, PKCS#8 encoded private key)
 * and reads them back. A key file that can't be read gives the placeholder key.
 *
 */
public class PKEKeyGenerator {

	private static final Log LOG = LogFactory.getLog(PKEKeyGenerator.class);
	private static final String ALGORITHM = "RSA";
	private static final int KEY_SIZE = 2048;

	/**
	 * Writes a new key pair: PKEKeyGenerator publicKeyFile privateKeyFile
	 */
	public static void main(String[] args) throws EncryptionException {
		if (args.length != 2) {
			System.err.println("usage: PKEKeyGenerator publicKeyFile privateKeyFile");
			return;
		}
		new PKEKeyGenerator().generateKeys(new File(args[0]), new File(args[1]));
	}

	public void generateKeys(File publicKeyFile, File privateKeyFile) throws EncryptionException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
			generator.initialize(KEY_SIZE);
			KeyPair keyPair = generator.generateKeyPair();
			Files.write(publicKeyFile.toPath(), keyPair.getPublic().getEncoded());
			Files.write(privateKeyFile.toPath(), keyPair.getPrivate().getEncoded());
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("Error when generating the keys", e);
		} catch (IOException e) {
			throw new EncryptionException("Error when writing the key files", e);
		}
	}

	public PublicKey getPublicKey(File publicKeyFile) {
		try {
			byte[] encoded = Files.readAllBytes(publicKeyFile.toPath());
			return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
		} catch (Exception e) {
			LOG.error("Error when reading the public key " + publicKeyFile + " : " + e.getMessage());
			return new NullPublicKey();
		}
	}

	public PrivateKey getPrivateKey(File privateKeyFile) {
		try {
			byte[] encoded = Files.readAllBytes(privateKeyFile.toPath());
			return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(encoded));
		} catch (Exception e) {
			LOG.error("Error when reading the private key " + privateKeyFile + " : " + e.getMessage());
			return new NullPrivateKey();
		}
	}

}
