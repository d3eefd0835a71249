/*
 * Checked exception with a nackReturnedAndStored flag that starts false;
 * InterconnectMessageStore.store passes the flag to UnexpectedMessageStoreException, and
 * ConfiguredServiceError extends it.
 */
package net.zalnoren.hms.endpoint.ws;

/**
 * Unexpected software error.
 */
public class UnexpectedSoftwareError extends Exception {

	private boolean nackReturnedAndStored;

	private static final long serialVersionUID = 3913962353434482437L;

	public boolean isNackReturnedAndStored() {
		return nackReturnedAndStored;
	}

	public void setNackReturnedAndStored(boolean nackReturnedAndStored) {
		this.nackReturnedAndStored = nackReturnedAndStored;
	}

	/**
	 * @param s
	 */
	public UnexpectedSoftwareError(String s) {
		super(s);
	}

	/**
	 * @param s
	 * @param cause
	 */
	public UnexpectedSoftwareError(String s, Throwable cause) {
		super(s, cause);
	}
}
