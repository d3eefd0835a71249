package nz.co.aldazo.hms2.messaging;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.MessagingException;

/**
 * The messaging session of a mailbox with the HMS messaging server (JMS).
 */
public interface IMessaging {

	UserProfile getUserProfile();

	String getMailbox();

	String getUsername();

	String getPassword();

	String getSessionID();

	void setSessionID(String sessionID);

	void openConnection() throws ConnectionException;

	void closeConnection() throws ConnectionException;

	boolean isReallyConnected();

	ObjectMessage createObjectMessage() throws MessagingException;

	/** Sends the message to the mailbox of the recipient (in the current send transaction). */
	void sendMessage(Message message, String recipient) throws MessagingException;

	void commitSend() throws MessagingException;

	void rollbackSend() throws MessagingException;

	/** The next message of the own mailbox, or null when none comes within the time (ms; 0: waits, below 0: does not wait). */
	Message receiveMessage(long timeout) throws MessagingException;

	void commitRecv() throws MessagingException;

	void rollbackRecv() throws MessagingException;
}
