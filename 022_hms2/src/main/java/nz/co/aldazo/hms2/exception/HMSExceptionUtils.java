package nz.co.aldazo.hms2.exception;

/**
 * Builds the error texts that are reported for failed messages.
 */
public class HMSExceptionUtils {

	/**
	 * Describes why an incoming message could not be processed: the message of the exception and of each of
	 * its causes.
	 */
	public static String createIncomingProcessingErrorMessage(Exception exception) {
		StringBuffer buffer = new StringBuffer("Error processing incoming message");
		for (Throwable t = exception; t != null; t = t.getCause()) {
			buffer.append(": ");
			buffer.append(t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.getClass().getName());
			if (t.getCause() == t) {
				break;
			}
		}
		return buffer.toString();
	}
}
