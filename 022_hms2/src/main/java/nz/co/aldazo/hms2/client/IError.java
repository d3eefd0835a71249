package nz.co.aldazo.hms2.client;

/**
 * An error met while a message was handled by a task.
 */
public interface IError {

	String getErrorCode();

	String getMessage();

	Throwable getException();

}
