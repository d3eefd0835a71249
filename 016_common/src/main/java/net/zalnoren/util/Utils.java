package net.zalnoren.util;

import java.security.PrivateKey;
import java.security.Signature;

import net.zalnoren.SignedRequest;
import net.zalnoren.gra.RequestSigningException;

/**
 * Helpers shared by the service clients.
 */
public class Utils {

	/** Algorithm of the request signatures. */
	public static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Signs the request's signing data with the private key and sets the signature on the request.
	 */
	public static void sign(SignedRequest request, PrivateKey privateKey) throws RequestSigningException {
		try {
			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initSign(privateKey);
			signature.update(request.createSigningData());
			request.setSignature(signature.sign());
		} catch (Exception e) {
			throw new RequestSigningException("failed to sign the request: " + e.getMessage(), e);
		}
	}
}
