/*
 * Defines an exception subtype of NegativeAcknowledgementException; each constructor just forwards
 * its arguments to the parent's matching constructor.
 */
package net.zalnoren.gra.client;

/**
 * Ca not found exception
 *
 */
public class CaNotFoundException extends NegativeAcknowledgementException {

    /**
     * Kept fixed so serialized instances stay readable after recompiling.
     */
    private static final long serialVersionUID = 4888554862614551844L;

    public CaNotFoundException() {
	    super();
    }

    public CaNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public CaNotFoundException(String message) {
        super(message);
    }

    public CaNotFoundException(Throwable cause) {
        super(cause);
    }
}
