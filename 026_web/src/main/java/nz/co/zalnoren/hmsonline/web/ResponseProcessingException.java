package nz.co.zalnoren.hmsonline.web;

/**
 * A general exception to encapsulate an exception that occurred while processing a response.
 * 
 */
public class ResponseProcessingException extends Exception {

	private static final long serialVersionUID = -6578336876045693384L;

	public ResponseProcessingException(String message) {
		super(message);
	}

	public ResponseProcessingException(String message, Exception exception) {
		super(message, exception);
	}

}
