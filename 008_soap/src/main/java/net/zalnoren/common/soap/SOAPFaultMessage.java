package net.zalnoren.common.soap;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

/**
 * This represents a Quantum SOAPFault.
 */
public class SOAPFaultMessage 
{
    /**
     * Qualifying Actor for a Client Fault.
     */
    public static final String QUANTUM_CLIENT_ACTOR = "http://www.provider.example/quantumClient";
    
    /**
     * Qualifying Actor for a Server Fault.
     */
    public static final String QUANTUM_SERVER_ACTOR = "http://www.provider.example/quantumServer";
    
    /**
     * This is the Fault Code namespace for the quantum service.
     */
    public static final String FAULT_CODE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    
    /**
     * This is the prefix for the Quantum Service namespace.
     */
    public static final String FAULT_CODE_NS_PREFIX = null;  
    
    /**
     * This constant denotes the Fault Code for all the client errors.
     */
    public static final String FAULT_CODE_CLIENT = "Client";
     
    /**
     * This constant represents the quantum internal server error.
     */
    public static final String FAULT_CODE_SERVER = "Server";
    
    private String faultCode;
    private String faultActor;
    private String faultString;
    private List details = new ArrayList();
    public static boolean toggle = false;

    /**
     * Returns the fault code value.
     */
    public String getFaultCode() {
        return this.faultCode;
    }

    /**
     * Returns the fault actor value.
     */
    public String getFaultActor() {
        return this.faultActor;
    }

    /**
     * Returns the fault string value.
     */
    public String getFaultString() {
        return this.faultString;
    }

    /**
     * Sets the Fault message property.
     */
    public void setFaultString(String faultString) {
        this.faultString = faultString;
    }

    /**
     * Returns a list of details.
     */
    public List getDetails() {
        return this.details;
    }

    /**
     * Sets the details lists.
     */
    public void setDetails(List details) {
        this.details = details;
    }

    /**
     * Sets a generic client based fault code.
     */
    public void setClientFaultCode() 
    {
        this.faultCode = FAULT_CODE_CLIENT;
        this.faultActor = "";
    }

    /**
     * Sets a generic server based fault code.
     * @param quantumActor The fault actor URI.
     */
    public void setServerFaultCode(String quantumActor) 
    {
        this.faultCode = FAULT_CODE_SERVER;
        this.faultActor = quantumActor;
    }
    
    /**
	 * Creates a QName type name element for the fault code supplied.
	 * @param environment The SOAPEnvelope used to generate the name from, i.e.
	 * used to derive the context.
	 * @return The SOAPName type of the fault code.
	 * @exception SOAPException Thrown if an error occurs.
	 * @see #getFaultCode
	 */
	public Name getFaultCodeAsName(SOAPEnvelope environment) throws SOAPException
	{
		return environment.createName(this.getFaultCode(),
									  SOAPFaultMessage.FAULT_CODE_NS_PREFIX,
									  SOAPFaultMessage.FAULT_CODE_NS);
	}

}
