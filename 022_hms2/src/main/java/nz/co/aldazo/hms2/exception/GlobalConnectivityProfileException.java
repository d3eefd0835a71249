package nz.co.aldazo.hms2.exception;

public class GlobalConnectivityProfileException extends GlobalProfileException {
	private static final long serialVersionUID = 1891600448L;

	public GlobalConnectivityProfileException(String message) {
		super(message);
	}
}
