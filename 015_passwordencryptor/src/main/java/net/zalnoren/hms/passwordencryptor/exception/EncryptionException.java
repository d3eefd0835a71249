/*
 * Checked exception carrying a message, a wrapped cause, or both; callers must catch or declare
 * it.
 */
package net.zalnoren.hms.passwordencryptor.exception;

/**
 * The encryption exception.
 *
 */
public class EncryptionException extends Exception {

	public EncryptionException(String message) {
		super(message);
	}

	public EncryptionException(Throwable cause) {
		super(cause);
	}

	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
