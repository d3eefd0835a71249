package nz.co.aldazo.hms2.messaging;

/**
 * An acknowledgement of a message: positive (type 1) or negative (type 2), with the digest of the payload it
 * answers.
 */
public class AcknowledgementProxy extends MessageProxy {
	private static final long serialVersionUID = 1L;

	public static final int POSITIVE = 1;

	public static final int NEGATIVE = 2;

	private int acknowledgementType;

	private byte[] originalPayloadDigest;

	/** Takes the acknowledgement's type and digest too when the other proxy is an acknowledgement. */
	@Override
	protected void copyFrom(MessageProxy other) {
		super.copyFrom(other);
		if (other instanceof AcknowledgementProxy) {
			this.acknowledgementType = ((AcknowledgementProxy) other).acknowledgementType;
			this.originalPayloadDigest = ((AcknowledgementProxy) other).originalPayloadDigest;
		}
	}

	public int getAcknowledgementType() {
		return acknowledgementType;
	}

	public void setAcknowledgementType(int acknowledgementType) {
		this.acknowledgementType = acknowledgementType;
	}

	public void setOriginalPayloadDigest(byte[] originalPayloadDigest) {
		this.originalPayloadDigest = originalPayloadDigest;
	}
}
