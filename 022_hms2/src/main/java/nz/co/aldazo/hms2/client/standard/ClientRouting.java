package nz.co.aldazo.hms2.client.standard;

import nz.co.aldazo.hms2.IRouting;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * Finds the mailbox a message goes to: the recipient's mailbox as the Global
 * Connection Service looks it up for the sending profile, or the recipient
 * itself when there is no connection manager.
 */
public class ClientRouting implements IRouting {

	private IConnectionManager connectionManager;

	public void setConnectionManager(IConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public String getRecipientMailbox(IMessaging messaging, MessageProxy messageProxy) throws LDAPLookupException {
		String recipient = messageProxy.getRecipient();
		if (connectionManager == null) {
			return recipient;
		}
		UserProfile userProfile = SystemProfile.getUserProfileByMailbox(messaging.getMailbox());
		try {
			String mailbox = connectionManager.lookupMailbox(userProfile, recipient);
			return mailbox == null ? recipient : mailbox;
		} catch (Exception e) {
			LDAPLookupException lookupException = new LDAPLookupException("Could not look up the mailbox of " + recipient + ": " + e.getMessage());
			lookupException.initCause(e);
			throw lookupException;
		}
	}

}
