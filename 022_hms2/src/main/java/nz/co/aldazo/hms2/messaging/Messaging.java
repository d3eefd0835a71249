package nz.co.aldazo.hms2.messaging;

import java.util.Hashtable;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.MessagingException;

/**
 * The JMS session of a mailbox. The user profile settings name the server: "messaging.url" (JNDI provider URL),
 * "messaging.contextfactory" (JNDI initial context factory; the one set for the JVM when empty),
 * "messaging.connectionfactory" (JNDI name of the connection factory), "messaging.username" and
 * "messaging.password". Each mailbox is the queue of its name.
 */
public class Messaging implements IMessaging {

	public static final String URL = "messaging.url";

	public static final String CONTEXT_FACTORY = "messaging.contextfactory";

	public static final String CONNECTION_FACTORY = "messaging.connectionfactory";

	public static final String USERNAME = "messaging.username";

	public static final String PASSWORD = "messaging.password";

	private final UserProfile userProfile;

	private String sessionID;

	private Connection connection;

	private Session sendSession;

	private Session receiveSession;

	private MessageConsumer consumer;

	private Context context;

	public Messaging(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	public static String createSessionID() {
		return UUID.randomUUID().toString();
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public String getMailbox() {
		return userProfile.getProfileSetting(UserProfile.MAILBOX);
	}

	public String getUsername() {
		String username = userProfile.getProfileSetting(USERNAME);
		return username != null ? username : getMailbox();
	}

	public String getPassword() {
		return userProfile.getProfileSetting(PASSWORD);
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public synchronized void openConnection() throws ConnectionException {
		if (connection != null) {
			return;
		}
		try {
			Hashtable<String, String> environment = new Hashtable<String, String>();
			String factory = userProfile.getProfileSetting(CONTEXT_FACTORY);
			if (factory != null && factory.trim().length() > 0) {
				environment.put(Context.INITIAL_CONTEXT_FACTORY, factory.trim());
			}
			String url = userProfile.getProfileSetting(URL);
			if (url != null) {
				environment.put(Context.PROVIDER_URL, url.trim());
			}
			context = new InitialContext(environment);
			ConnectionFactory connectionFactory = (ConnectionFactory) context.lookup(userProfile.getProfileSetting(CONNECTION_FACTORY));
			connection = connectionFactory.createConnection(getUsername(), getPassword());
			sendSession = connection.createSession(true, Session.SESSION_TRANSACTED);
			receiveSession = connection.createSession(true, Session.SESSION_TRANSACTED);
			consumer = receiveSession.createConsumer(receiveSession.createQueue(getMailbox()));
			connection.start();
		} catch (Exception e) {
			close();
			throw new ConnectionException("Cannot connect the mailbox " + getMailbox() + " to the messaging server: " + e.getMessage(), e);
		}
	}

	public synchronized void closeConnection() throws ConnectionException {
		close();
	}

	private void close() {
		try {
			if (connection != null) {
				connection.close();
			}
			if (context != null) {
				context.close();
			}
		} catch (JMSException e) {
			// the connection is gone either way
		} catch (NamingException e) {
			// the context is gone either way
		}
		connection = null;
		context = null;
		sendSession = null;
		receiveSession = null;
		consumer = null;
	}

	public synchronized boolean isReallyConnected() {
		if (connection == null) {
			return false;
		}
		try {
			connection.getClientID();
			return true;
		} catch (JMSException e) {
			return false;
		}
	}

	private Session sendSession() throws MessagingException {
		if (sendSession == null) {
			throw new MessagingException("The mailbox " + getMailbox() + " is not connected.");
		}
		return sendSession;
	}

	public synchronized ObjectMessage createObjectMessage() throws MessagingException {
		try {
			return sendSession().createObjectMessage();
		} catch (JMSException e) {
			throw failed("create a message", e);
		}
	}

	public synchronized void sendMessage(Message message, String recipient) throws MessagingException {
		try {
			Queue queue = sendSession().createQueue(recipient);
			MessageProducer producer = sendSession.createProducer(queue);
			producer.send(message);
			producer.close();
		} catch (JMSException e) {
			throw failed("send a message to " + recipient, e);
		}
	}

	public synchronized void commitSend() throws MessagingException {
		try {
			sendSession().commit();
		} catch (JMSException e) {
			throw failed("commit the sent messages", e);
		}
	}

	public synchronized void rollbackSend() throws MessagingException {
		try {
			sendSession().rollback();
		} catch (JMSException e) {
			throw failed("roll back the sent messages", e);
		}
	}

	public synchronized Message receiveMessage(long timeout) throws MessagingException {
		if (consumer == null) {
			throw new MessagingException("The mailbox " + getMailbox() + " is not connected.");
		}
		try {
			return timeout < 0 ? consumer.receiveNoWait() : consumer.receive(timeout);
		} catch (JMSException e) {
			throw failed("receive a message", e);
		}
	}

	public synchronized void commitRecv() throws MessagingException {
		try {
			receiveSession.commit();
		} catch (Exception e) {
			throw failed("commit the received messages", e);
		}
	}

	public synchronized void rollbackRecv() throws MessagingException {
		try {
			receiveSession.rollback();
		} catch (Exception e) {
			throw failed("roll back the received messages", e);
		}
	}

	private MessagingException failed(String what, Exception e) {
		MessagingException exception = new MessagingException("Cannot " + what + " for the mailbox " + getMailbox() + ": " + e.getMessage());
		exception.initCause(e);
		return exception;
	}
}
