/*
 * Serializable response pairing an EDI account string with its list of MessagingCapability
 * entries.
 */
package nz.co.aldazo.hms2.connection.global.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LookupMessagingCapabilityResponse extends ConnectionServiceResponseImpl implements Serializable
{
	private static final long serialVersionUID = 2524484579429832582L;
    /**	EDI account. */ 
    private String ediAccount;
    /**	List of MessagingCapability. */
    private List<MessagingCapability> messagingCapabilities = new ArrayList<MessagingCapability>();


    public String getEdiAccount()
    {
        return ediAccount;
    }
    public void setEdiAccount(String ediAccount)
    {
        this.ediAccount = ediAccount;
    }
    /**
     * Stores the given reference as is, so a null argument replaces the initial empty list and
     * later changes made by the caller show through.
     */
    public void setMessagingCapabilities(List<MessagingCapability> messagingCapabilities)
    {
        this.messagingCapabilities = messagingCapabilities;
    }
    /**
     * Returns the live list, so callers can add entries directly.
     */
    public List<MessagingCapability> getMessagingCapabilities()
    {
        return messagingCapabilities;
    }
	
	
}
