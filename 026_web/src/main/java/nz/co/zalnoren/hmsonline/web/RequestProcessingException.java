package nz.co.zalnoren.hmsonline.web;

/**
 * A general exception to encapsulate an exception that occurred while processing a request.
 *
 */
public class RequestProcessingException extends Exception {
	private static final long serialVersionUID = -950978114669235372L;

	public RequestProcessingException(String message) {
        super(message);
    }

    public RequestProcessingException(String message, Exception exception) {
        super(message, exception);
    }
}
