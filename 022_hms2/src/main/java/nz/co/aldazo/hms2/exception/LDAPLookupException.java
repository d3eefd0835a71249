package nz.co.aldazo.hms2.exception;

public class LDAPLookupException extends HMSException {
	private static final long serialVersionUID = 2472327671L;

	public LDAPLookupException(String message) {
		super(message);
	}
}
