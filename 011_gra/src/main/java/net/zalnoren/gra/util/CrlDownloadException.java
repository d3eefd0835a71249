/*
 * Raised by GraUtils.downloadCrl when a CRL cannot be fetched or parsed; the two-argument form
 * keeps the cause.
 */
package net.zalnoren.gra.util;

import net.zalnoren.common.exception.ZalnoRenException;

public class CrlDownloadException extends ZalnoRenException {

	private static final long serialVersionUID = -3192289819153712658L;

	public CrlDownloadException(String message) {
		super(message);

	}

	public CrlDownloadException(String message, Throwable exception) {
		super(message, exception);
	}

}
