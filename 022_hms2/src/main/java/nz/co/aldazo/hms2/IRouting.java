package nz.co.aldazo.hms2;

import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * Chooses the mailbox a message is delivered to.
 */
public interface IRouting {

	String getRecipientMailbox(IMessaging messaging, MessageProxy proxy) throws LDAPLookupException;
}
