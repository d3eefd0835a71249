/*
 * Defines the parent type of CaNotFoundException and CertificateNotFoundException, letting callers
 * catch both with one handler; like GraServerRequestException, it extends ZalnoRenException.
 */
package net.zalnoren.gra.client;

import net.zalnoren.common.exception.ZalnoRenException;

/**
 * Negative acknowledgement exception
 *
 */
public class NegativeAcknowledgementException extends ZalnoRenException {

    /**
     * Must stay constant, or previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -2930393164184351475L;

    public NegativeAcknowledgementException() {
        super();
    }

    public NegativeAcknowledgementException(String message, Throwable cause) {
        super(message, cause);
    }

    public NegativeAcknowledgementException(String message) {
        super(message);
    }

    public NegativeAcknowledgementException(Throwable cause) {
        super(cause);
    }

}
