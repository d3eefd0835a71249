package net.zalnoren;

/**
 * A request signed by the private key of its signer account.
 * The signature is made over {@link #createSigningData()} by
 * {@link net.zalnoren.util.Utils#sign(SignedRequest, java.security.PrivateKey)}.
 */
public abstract class SignedRequest extends AbstractRequest {

	private static final long serialVersionUID = 1L;

	private String signerAccount;
	private byte[] signature;

	public String getSignerAccount() {
		return signerAccount;
	}

	public void setSignerAccount(String signerAccount) {
		this.signerAccount = signerAccount;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * @return the bytes the signature is made over
	 */
	public abstract byte[] createSigningData() throws Exception;

	public void validate() throws BadRequestException {
		if (signerAccount == null || signerAccount.trim().length() == 0)
			throw new BadRequestException("Invalid request: signerAccount can not be null or empty");
		if (signature == null || signature.length == 0)
			throw new BadRequestException("Invalid request: signature can not be null or empty");
	}
}
