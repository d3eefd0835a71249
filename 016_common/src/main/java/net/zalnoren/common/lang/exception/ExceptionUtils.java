package net.zalnoren.common.lang.exception;

/**
 * Exception helpers; commons-lang does the work.
 */
public class ExceptionUtils extends org.apache.commons.lang.exception.ExceptionUtils {

	/**
	 * @return the messages of the exception and of its causes, one after the other
	 */
	public static String getAllMessages(Throwable throwable) {
		StringBuffer buffer = new StringBuffer();
		Throwable[] throwables = getThrowables(throwable);
		for (int i = 0; i < throwables.length; i++) {
			String message = throwables[i].getMessage();
			if (message == null || buffer.indexOf(message) >= 0)
				continue;
			if (buffer.length() > 0)
				buffer.append(": ");
			buffer.append(message);
		}
		return buffer.toString();
	}
}
