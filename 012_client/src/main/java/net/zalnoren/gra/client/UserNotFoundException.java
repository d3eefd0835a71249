package net.zalnoren.gra.client;

/**
 * User not found exception
 *
 */
public class UserNotFoundException extends NegativeAcknowledgementException {

    private static final long serialVersionUID = 1L;

    public UserNotFoundException(String message) {
        super(message);
    }
}
