package nz.co.zalnoren.hmsonline.web.sg.carrier;

import javax.xml.soap.SOAPMessage;

import nz.co.zalnoren.hmsonline.session.Destroyable;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;
import nz.co.zalnoren.hmsonline.web.DeliveryException;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.ResponseProcessingException;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;
import nz.co.aldazo.hms2.UserProfile;

/**
 * This interface defines functionality of a carrier.
 * 
 */
public interface Carrier extends Destroyable {
    /**
     * Returns the type.
     * 
     * @return the carrier type. 
     */
    public String getType();

    /** 
     * Opens connection to a server.
     * @param user user profile.
     * @param profileId the profile Id.
     * @throws DeliveryException 
     * 	if not able to open a connection to the server.
     */
    public void openConnection(UserProfile user, String profileId)
        throws DeliveryException;


    /**
     * Sends a SOAP request to a carrier.
     * 
     * @param soapMessage the payload of the SOAP message.
     * @param send action.
     * @param destinationName the destination name.
     * @return SOAP message from the server.
     * @throws RequestProcessingException
     * 	if not able to process the request message.
     * @throws DeliveryException 
     * 	if not able to send the message successfully.
     * @throws ResponseProcessingException
     * 	if not able to process the response message. 
     */
    public SOAPMessage send(SOAPMessage soapMessage, Send send, String destinationName) 
    		throws RequestProcessingException,
        DeliveryException, ResponseProcessingException;

    /**
     * Closes connection to a server.
     * @throws DeliveryException 
     * 	if not able to close the connection to the server.
     */
    public void closeConnection() throws DeliveryException;


    /**
     * {@inheritDoc}.
     */
    public void destroy(UserProfile user) throws UnableToDestroyException;
}
