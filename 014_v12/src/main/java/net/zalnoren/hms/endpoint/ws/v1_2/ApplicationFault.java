/*
 * A checked exception that a JAX-WS endpoint throws to report an application error; the WebFault
 * annotation maps it to a SOAP fault whose detail is the ApplicationFaultMessage stored in
 * faultInfo.
 */
package net.zalnoren.hms.endpoint.ws.v1_2;

import javax.xml.ws.WebFault;

/**
 * Problem when sending the message
 *
 */
@WebFault(name = "applicationFault", targetNamespace = "http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2")
public class ApplicationFault extends Exception {

    /**
     * Represents the content of a error
     *
     */
    private ApplicationFaultMessage faultInfo;

    public ApplicationFault(String message, ApplicationFaultMessage faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument constructor, but keeps the underlying cause for chained stack
     * traces.
     */
    public ApplicationFault(String message, ApplicationFaultMessage faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: net.zalnoren.hms.endpoint.ws.v1_2.ApplicationFaultMessage
     */
    public ApplicationFaultMessage getFaultInfo() {
        // Returns the stored bean itself, or null if null was passed in.
        return faultInfo;
    }

}
