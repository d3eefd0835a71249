/*
 * Stand-in for the exception of jRegistryKey (ca.beq.util.win32.registry), a
 * Windows registry library that is not served on Maven Central.
 */
package ca.beq.util.win32.registry;

public class RegistryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RegistryException(String message) {
		super(message);
	}
}
