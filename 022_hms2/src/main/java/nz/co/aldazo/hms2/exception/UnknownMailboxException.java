package nz.co.aldazo.hms2.exception;

public class UnknownMailboxException extends HMSException {
	private static final long serialVersionUID = 1L;

	private String ediAccount;

	public UnknownMailboxException(String message) {
		super(message);
	}

	public void setEdiAccount(String ediAccount) {
		this.ediAccount = ediAccount;
	}
}
