/*
 * Holds the parts of one SOAP fault (code, actor, string and a list of details) along with the
 * namespace, code and actor constants that SOAPFaultFactory also uses. The code and actor are set
 * only together, through the client or server setter. getFaultCodeAsName turns the current code
 * into a qualified name for a given envelope.
 */
package nz.co.zalnoren.hmsonline.web;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

public class SoapFaultMessage {
    public static final String HMS_ONLINE_ACTOR = "http://www.messaging-vendor.example/hmsonline";
    public static final String REMOTE_SERVER_ACTOR = "http://www.messaging-vendor.example/hmsonline/remoteServer";

    public static final String FAULT_CODE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * Passed as the prefix whenever a fault-code name is created.
     */
    public static final String FAULT_CODE_NS_PREFIX = null;
    public static final String FAULT_CODE_CLIENT = "Client";
    public static final String FAULT_CODE_SERVER = "Server";

    private String faultCode;
    private String faultActor;
    private String faultString;
    /**
     * setDetails replaces this list reference rather than copying entries into it.
     */
    private List details = new ArrayList();

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultActor() {
        return faultActor;
    }

    public String getFaultString() {
        return faultString;
    }

    public void setFaultString(String faultString) {
        this.faultString = faultString;
    }

    public List getDetails() {
        return details;
    }

    public void setDetails(List details) {
        this.details = details;
    }

    /**
     * Client faults get an empty actor string, not null.
     */
    public void setClientFaultCode() {
        faultCode = FAULT_CODE_CLIENT;
        faultActor = "";
    }

    public void setServerFaultCode() {
        faultCode = FAULT_CODE_SERVER;
        faultActor = HMS_ONLINE_ACTOR;
    }

    /**
     * Until one of the two setters is called, the fault code is null.
     */
    public Name getFaultCodeAsName(SOAPEnvelope envelope) throws SOAPException {
        return envelope.createName(getFaultCode(), FAULT_CODE_NS_PREFIX, FAULT_CODE_NS);
    }
}
