package net.zalnoren.hms.endpoint.ws;

/**
 * Endpoint Response Message Object. Marker interface for the response messages
 * of the constituent endpoint packages.
 */
public interface IHMSEndpointResponseMessage {

}
