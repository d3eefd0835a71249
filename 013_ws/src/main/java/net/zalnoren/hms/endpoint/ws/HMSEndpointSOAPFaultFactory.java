/*
 * Empty public class that declares no members and holds no state.
 */
package net.zalnoren.hms.endpoint.ws;

public class HMSEndpointSOAPFaultFactory {

}
