/*
 * Gives server endpoints a shared base in which the protected sendMessage passes each request
 * straight to the abstract send, so subclasses supply the delivery and callers get its response or
 * one of its three errors.
 */
package net.zalnoren.hms.endpoint.ws.v1_2.server;

import net.zalnoren.hms.endpoint.ws.IHMSEndPointWS;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointRequestMessage;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointResponseMessage;
import net.zalnoren.hms.endpoint.ws.InvalidMessageError;
import net.zalnoren.hms.endpoint.ws.UnableToSendError;
import net.zalnoren.hms.endpoint.ws.UnexpectedSoftwareError;

public abstract class AbstractHMSEndPointWS implements IHMSEndPointWS {

    /**
     * Adds no checks of its own, and any error from send propagates unchanged, so overriding send
     * changes this path too.
     */
    protected IHMSEndpointResponseMessage sendMessage(IHMSEndpointRequestMessage request)
            throws InvalidMessageError, UnableToSendError, UnexpectedSoftwareError {
        return send(request);
    }

    public abstract IHMSEndpointResponseMessage send(IHMSEndpointRequestMessage request) throws InvalidMessageError,
            UnableToSendError, UnexpectedSoftwareError;
}
