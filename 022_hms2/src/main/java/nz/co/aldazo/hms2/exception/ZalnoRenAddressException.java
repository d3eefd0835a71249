package nz.co.aldazo.hms2.exception;

public class ZalnoRenAddressException extends HMSException {
	private static final long serialVersionUID = 3836735551L;

	public ZalnoRenAddressException(String message) {
		super(message);
	}
}
