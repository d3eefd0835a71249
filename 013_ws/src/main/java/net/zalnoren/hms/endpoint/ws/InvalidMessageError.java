/*
 * Checked exception that carries a nackReturnedAndStored flag, false until set;
 * InterconnectMessageStore.store copies the flag into InvalidMessageStoreException.
 */
package net.zalnoren.hms.endpoint.ws;

public class InvalidMessageError extends Exception {
	
	private boolean nackReturnedAndStored;

	private static final long serialVersionUID = 7591603589224290630L;

	public boolean isNackReturnedAndStored() {
		return nackReturnedAndStored;
	}

	public void setNackReturnedAndStored(boolean nackReturnedAndStored) {
		this.nackReturnedAndStored = nackReturnedAndStored;
	}

	/**
	 * @param s
	 */
	public InvalidMessageError(String s) {
		super(s);
	}

	/**
	 * @param s
	 * @param cause
	 */
	public InvalidMessageError(String s, Throwable cause) {
		super(s, cause);
	}

}
