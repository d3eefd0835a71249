package nz.co.zalnoren.hmsonline.session;

/**
 * Thrown when a session object can not be destroyed, e.g. while it is still busy.
 */
public class UnableToDestroyException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnableToDestroyException(String message) {
        super(message);
    }
}
