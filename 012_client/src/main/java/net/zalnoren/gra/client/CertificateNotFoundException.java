/*
 * Defines a second NegativeAcknowledgementException subtype, so a catch of the parent type also
 * catches this one, while callers can still catch it separately.
 */
package net.zalnoren.gra.client;

/**
 * Certificate not found exception
 *
 */
public class CertificateNotFoundException extends NegativeAcknowledgementException {

    /**
     * Changing this value breaks deserializing previously serialized instances.
     */
    private static final long serialVersionUID = -3714127344455766403L;

    public CertificateNotFoundException() {
        super();
    }

    public CertificateNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateNotFoundException(String message) {
        super(message);
    }

    public CertificateNotFoundException(Throwable cause) {
        super(cause);
    }

}
