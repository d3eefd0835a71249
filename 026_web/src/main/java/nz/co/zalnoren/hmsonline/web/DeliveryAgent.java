package nz.co.zalnoren.hmsonline.web;

import nz.co.zalnoren.hmsonline.session.Destroyable;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;
import nz.co.aldazo.hms2.UserProfile;

/**
 * a delivery agent is the bridge between zalnoren online message -> HMS request
 * -> HMS response -> zalnoren online message
 */
public interface DeliveryAgent extends Destroyable {
	public final static String CONNECTION_OPENED = "connection opened";

	public void openConnection(UserProfile userProfile, String sessionID) throws DeliveryException;

	public ZalnorenOnlineMessage send(ZalnorenOnlineMessage request, UserProfile userProfile)
	      throws RequestProcessingException,
	      DeliveryException,
	      ResponseProcessingException;

	public void closeConnection(
	      UserProfile userProfile
	      );

	public String getSessionKey();
        public void destroy(UserProfile userProfile) throws UnableToDestroyException;
}
