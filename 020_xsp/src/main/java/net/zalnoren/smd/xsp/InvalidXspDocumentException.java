/*
 * Signals that XSP payload bytes could not be read or parsed into a DOM, as thrown by
 * XspDecryption.fromXmlBytes; every constructor passes straight to HMSException.
 */
package net.zalnoren.smd.xsp;

import nz.co.aldazo.hms2.exception.HMSException;

public class InvalidXspDocumentException extends HMSException {

	private static final long serialVersionUID = 4339120202332973452L;

	public InvalidXspDocumentException() {
		super();
	}

	public InvalidXspDocumentException(String message) {
		super(message);
	}

	public InvalidXspDocumentException(Throwable cause) {
		super(cause);
	}

	public InvalidXspDocumentException(String message, Throwable cause) {
		super(message, cause);
	}

}
