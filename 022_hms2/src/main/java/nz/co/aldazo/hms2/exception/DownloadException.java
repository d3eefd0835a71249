package nz.co.aldazo.hms2.exception;

public class DownloadException extends RuntimeException {
	private static final long serialVersionUID = 385430378L;

	public DownloadException(String message) {
		super(message);
	}
}
