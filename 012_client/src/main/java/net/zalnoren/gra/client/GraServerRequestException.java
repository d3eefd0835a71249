/*
 * Defines an exception that extends ZalnoRenException directly rather than
 * NegativeAcknowledgementException, so a handler catching only the negative acknowledgement types
 * will not catch it.
 */
package net.zalnoren.gra.client;

import net.zalnoren.common.exception.ZalnoRenException;

/**
 * GRA server request exception
 *
 */
public class GraServerRequestException extends ZalnoRenException {

    /**
     * Kept fixed for serialization compatibility.
     */
    private static final long serialVersionUID = -5237944571158620975L;

    public GraServerRequestException() {
        super();
    }

    public GraServerRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public GraServerRequestException(String message) {
        super(message);
    }

    public GraServerRequestException(Throwable cause) {
        super(cause);
    }

}
