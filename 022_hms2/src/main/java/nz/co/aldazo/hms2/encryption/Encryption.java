package nz.co.aldazo.hms2.encryption;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Signs data and checks signatures (SHA-1 with RSA), e.g. of the update files.
 */
public class Encryption {

	private static final String ALGORITHM = "SHA1withRSA";

	private static final Encryption instance = new Encryption();

	public static Encryption getInstance() {
		return instance;
	}

	public byte[] sign(byte[] data, PrivateKey key) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(ALGORITHM);
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}

	public boolean verify(byte[] data, PublicKey key, byte[] signatureBytes) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(ALGORITHM);
		signature.initVerify(key);
		signature.update(data);
		return signature.verify(signatureBytes);
	}
}
