package net.zalnoren.gra.client;

import net.zalnoren.common.exception.ZalnoRenException;

/**
 * The GRA server could not reach a service it depends on.
 *
 */
public class CommunicationException extends ZalnoRenException {

    private static final long serialVersionUID = 1L;

    public CommunicationException(String message) {
        super(message);
    }
}
