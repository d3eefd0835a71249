package nz.co.zalnoren.hmsonline.web.wssecurity;

/**
 * Exceptions raised by the WSSE APIs are encapsulated in this exception.
 *
 */
public class WsSecurityException extends Exception
{
    /**
     * Creates an instance with a user supplied message.
     * @param msg The user message.
     */
    public WsSecurityException(String msg) {
        super(msg);
    }

    /**
     * Creates an instance of the exception with a message and a chained
     * exception.
     * @param msg The message to be associated with this exception.
     * @param cause The cause of this exception.
     */

    public WsSecurityException(String msg, Exception cause) {
        super(msg, cause);
    }
}
