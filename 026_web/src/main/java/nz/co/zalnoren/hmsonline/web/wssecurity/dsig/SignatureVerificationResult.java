package nz.co.zalnoren.hmsonline.web.wssecurity.dsig;

/**
 * The outcome of checking an XML signature.
 */
public class SignatureVerificationResult {

    private final boolean valid;

    private final String message;

    public SignatureVerificationResult(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
