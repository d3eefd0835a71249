package nz.co.aldazo.hms2.exception;

public class ServerException extends HMSException {
	private static final long serialVersionUID = 2576938636L;

	public ServerException(String message) {
		super(message);
	}
}
