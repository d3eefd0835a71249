package nz.co.zalnoren.hmsonline.web;

import com.aldazo.symphonia3.MessageElement;

import java.util.Map;

import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.processor.HL7MessageProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A MessageProcessor to provide ONLINE HMS specific functionality
 *  
 */
public class OnlineMessageProcessor extends HL7MessageProcessor
{
    /**
     * Logger
     */
    private static final Log LOG = LogFactory.getLog(OnlineMessageProcessor.class);

    /**
     * Constructor
     * 
     * @param messageSpec
     */
    public OnlineMessageProcessor(MessageSpec messageSpec)
    {
        super(messageSpec);
    }

    /**
     * Validate an HmsOnlineMessage.
     * 
     * @param onlineMessage
     * @exception ProcessingException
     */
    public void validate(ZalnorenOnlineMessage onlineMessage)
            throws ProcessingException
    {
        byte[] decodedContent = onlineMessage.getZalnorenMessage().getDecodedMessageBody();

        //strip out any \n characters that might be in SOAP message added by underlying SOAP client
        decodedContent = removeNewLines(decodedContent);

        // check if PCF needs to be re-stomped
        String pcf = determinePCF(decodedContent);
        if (!pcf.equals(getPCF())) {
            setPCF(pcf);
        }
        
        MessageElement root = parseMessage(new String(decodedContent));
        MessageElement msh = root.getElementAt("MSH");

        // look up the MSA segment; a missing segment is ignored
        try {
            root.getElementAt("MSA");
        } catch (Exception e) {
        }
        
        String embededSender = msh.getElementAt(3).getValue();	//3	string	Sending Application
        String embededRecipient = msh.getElementAt(5).getValue();	//5	string	where the user was trying to send the message to
        String embededTimeStamp = msh.getElementAt(6).getValue();	//6	string	Date/Time Of Message
        String embededMessageID = msh.getElementAt(9).getValue();	//9	string	Message Control ID
        String embededEvent = msh.getElementAt(8).getValue();	

        //embededRecipient is used when no recipient is set in SOAP
        String recipient = onlineMessage.getZalnorenMessage().getRecipient();
        if (recipient == null || recipient.length() == 0) {
            onlineMessage.getZalnorenMessage().setRecipient(embededRecipient);
        }
        
        if (!embededMessageID.equals(onlineMessage.getZalnorenMessage().getMessageID())) {
            throw new ProcessingException("MessageID in the SOAP does not match that in HL7 message");
        }

        if (embededRecipient.equalsIgnoreCase("HEALTHPAC")) {
        	checkEnquiryParameters(onlineMessage, root);
        }
        Map attrs = onlineMessage.getAttributes();
        String sender = (String) attrs.get("sender");
        if (sender == null || sender.length() == 0) {
            attrs.put("sender", embededSender);
        }
        attrs.put("recipient", embededRecipient);
        attrs.put("messageID", embededMessageID);
        attrs.put("timeStamp", embededTimeStamp);
        attrs.put("messageType", embededEvent);
        attrs.put("messageSize", decodedContent.length);

    } // end of validate


    /**
     * Very hacky method to check Enquiry Request type in ZEQ segment
     * @param onlineMessage
     * @param root
     */
    private void checkEnquiryParameters(ZalnorenOnlineMessage onlineMessage, MessageElement root) {
    	String event = onlineMessage.getZalnorenMessage().getMessageType().getEvent();
    	Map attrs = onlineMessage.getAttributes();
    	if (event.equalsIgnoreCase("SAE^Z02")) {
    		try {
	    		MessageElement zeq = root.getElementAt("ZEQ");
	    		LOG.debug("ZEQ segment is: " + zeq);
	    		String enquiryType = zeq.getElementAt(1).getValue();
	    		if (enquiryType.equalsIgnoreCase("H")) {
	    			attrs.put("REQUEST_TYPE", "enquiryHistory");
	    		} else if (enquiryType.equalsIgnoreCase("R")) {
	    			attrs.put("REQUEST_TYPE", "enquiryReminder");
	    		} else {
	    			attrs.put("REQUEST_TYPE", "enquiryHistory");	// just in case
	    			LOG.error("Symphonia could not find the enquiry type, using default: H");
	    		}
	    		
    		} catch (Exception e) {
    			// fine, doesn't have ZEQ
    		}
    		
    	} else if (event.equalsIgnoreCase("SAR^Z01")) {
    		attrs.put("REQUEST_TYPE", "application");
    		
    	}
    	
    	
    }
    
    
    
    /**
     * Parse the incoming request and return the root message element.
     * 
     * @return MessageElement
     * @exception ProcessingException
     */
    @Override
    public MessageElement parseMessage(String message)
            throws ProcessingException
    {
    	return super.parseMessage(message);
    }
}
