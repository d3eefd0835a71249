/*
 * Marker interface with no methods, the type that send's converter returns.
 */
package net.zalnoren.hms.endpoint.ws;

public interface IHMSEndpointRequestMessage {

}
