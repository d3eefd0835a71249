package nz.co.aldazo.hms2.client.task;

import java.net.URL;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import net.zalnoren.hms.endpoint.ws.WSError;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.standard.ClientRouting;
import nz.co.aldazo.hms2.client.standard.IConnectionManager;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.InterconnectMessageStoreException;
import nz.co.aldazo.hms2.exception.InterconnectMessageStoreWriteException;
import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.exception.MessagingException;
import nz.co.aldazo.hms2.exception.NoSuchConnectionException;
import nz.co.aldazo.hms2.exception.UnknownMailboxException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageStore;

public class SendThread extends Thread {

  /**
   * A flag to indicate whether the message was sent.
   */
  private boolean sent;

  /**
   * An exception.
   */
  private Exception exception;

  /**
   * A flag to indicate whether the message processing completed.
   */
  private boolean completed;

  /**
   * The send task.
   */
  private final SendTask task;

  /**
   * The messaging data of the message.
   */
  private final MessagingData messagingData;

  /**
   * A routing strategy.
   */
  private final ClientRouting routing;

  /**
   * Constructor.
   *
   * @param task          the send task
   * @param messagingData the messaging data of the message
   * @param routing       a routing strategy
   */
  public SendThread(
      final SendTask task, final MessagingData messagingData, final ClientRouting routing) {

    super(s(12));
    this.task = task;
    this.messagingData = messagingData;
    this.routing = routing;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void run() {
    try {
      processMessage(messagingData);
      completed = true;
    } catch (final Exception exception) {
      completed = false;
    }

    synchronized (task.getLOCK()) {
      task.getLOCK().notify();
    }
  }

  /**
   * @return <code>true</code> if the message was sent
   */
  public boolean isSent() {
    return sent;
  }

  /**
   * @return <code>true</code> if the message processing completed
   */
  public boolean isCompleted() {
    return completed;
  }

  /**
   * @return an exception
   */
  public Exception getException() {
    return exception;
  }

  /**
   * Processes the message contained in a message store.
   *
   * @param data the messaging data of the message
   */
  private void processMessage(final MessagingData data) {

    Parameters.checkNullPointer(data, MessagingData.class, s(10));

    final MessageStore messageStore = data.getMessageStore();
    final URL message = data.getMessage();

    // Deserialize the message:
    MessageProxy messageProxy = null;
    data.setMessageProxy(messageProxy);
    data.setErrors(null);
    try {
      messageProxy = (MessageProxy) FileUtils.deserialize(messageStore.retrieve(message));
      data.setMessageProxy(messageProxy);
    } catch (final Exception exception) {
      data.addError(
          s(8) + FileUtils.getPath(message) + s(11) + describeMessage(messageProxy),
          exception);

      final URL errorDirectory = data.getErrorDirectory();
      try {
        final URL errorFile = messageStore.move(message, errorDirectory);
        data.addError(s(6) + errorFile, null);
      } catch (final Exception exception2) {
        data.addError(s(9) + FileUtils.getPath(message) + s(7), exception2);
      }
      sent = false;
      return;
    }

    // Send the message:
    final boolean messageSent = sendMessage(data, messageProxy);
    if (!messageSent) {
      return;
    }

    // Remove the message from the send directory:
    removeSentMessage(data, messageStore, message);

    // Record/register the sent message:
    registerSent(data, messageProxy);
  }

  /**
   * Attempts to send a message.
   *
   * @param data         the messaging data of the message
   * @param messageProxy a message proxy
   * @return <code>true</code> if the message was sent
   */
  private boolean sendMessage(final MessagingData data, final MessageProxy messageProxy) {

    try {
      sendJmsMessage(data);
      sent = true;

      if (Debug.isDebugMode(this)) {
        Debug.debug(
            s(2) + messageProxy.getFilename()
                + s(1) + messageProxy.getApplicationType() + s(0));
      }

      return true;
    } catch (final Exception exception) {
      handleSendError(data, exception);
    }

    sent = false;
    return false;
  }

  /**
   * Removes a message from the send directory.
   *
   * @param data         the messaging data of the message
   * @param messageStore a message store
   * @param message      a URL designating a message in a message store
   */
  private void removeSentMessage(
      final MessagingData data,
      final MessageStore messageStore,
      final URL message) {

    try {
      messageStore.remove(message);
    } catch (final Exception exception) {
      data.addError(s(20) + FileUtils.getPath(message), exception);
    }
  }

  /**
   * Registers a sent message with the connection manager.
   *
   * @param data         the messaging data of the message
   * @param messageProxy a message proxy
   */
  private void registerSent(final MessagingData data, final MessageProxy messageProxy) {

    final IConnectionManager connectionManager = task.getConnectionManager();
    final UserProfile userProfile = data.getMessaging().getUserProfile();
    try {
      connectionManager.registerFileSent(userProfile, messageProxy);
    } catch (final Exception exception) {
      recordSendFailure(data, exception);
    }
  }

  /**
   * Sends a message.
   *
   * @param data the messaging data of the message
   * @throws nz.co.aldazo.hms2.exception.LDAPLookupException
   * @throws nz.co.aldazo.hms2.exception.MessagingException
   * @throws JMSException
   */
  private void sendJmsMessage(final MessagingData data)
      throws LDAPLookupException, MessagingException, JMSException {

    final IMessaging messaging = data.getMessaging();
    MessageProxy messageProxy = data.getMessageProxy();

    routing.setConnectionManager(task.getConnectionManager());
    final String destination = routing.getRecipientMailbox(messaging, messageProxy);

    ObjectMessage message = messaging.createObjectMessage();
    messageProxy.setSessionID(messaging.getSessionID());
    messageProxy.toMessage(message);
    if (messageProxy instanceof AcknowledgementProxy) {
      messageProxy = new MessageProxy();
      messageProxy.fromMessage(message);
      message = messaging.createObjectMessage();
      messageProxy.toMessage(message);
    }

    messaging.sendMessage(message, destination);
    messaging.commitSend();
  }

  /**
   * Records a communication failure.
   *
   * @param data      the messaging data of the message
   * @param exception an exception
   */
  private void recordSendFailure(final MessagingData data, final Exception exception) {

    final IMessaging messaging = data.getMessaging();
    final MessageProxy messageProxy = data.getMessageProxy();
    final UserProfile userProfile = messaging.getUserProfile();
    final IConnectionManager connectionManager = task.getConnectionManager();
    final String message = exception.getMessage();
    final String firstClause = s(3);

    if ((message != null) && message.contains(s(4))) {
      final NoSuchConnectionException noSuchConnectionException = new NoSuchConnectionException(firstClause, exception);
      data.addError(
          firstClause + s(5) + describeMessage(messageProxy), noSuchConnectionException);
      connectionManager.setGcsConnectionErrorOccurred(userProfile, true);
      this.exception = noSuchConnectionException;
    } else {
      // Other errors:

      final CommunicationException communicationException =
          new CommunicationException(firstClause, exception);
      data.addError(
          firstClause + s(5) + describeMessage(messageProxy), communicationException);
      task.criticalErrorOccurred = true;
      connectionManager.setGcsConnectionErrorOccurred(userProfile, true);
      this.exception = communicationException;
    }
  }

  /**
   * Handles an error when sending a message.
   *
   * @param data      the messaging data of the message
   * @param exception an exception
   */
  private void handleSendError(final MessagingData data, final Exception exception) {
    final IMessaging messaging = data.getMessaging();
    final URL message = data.getMessage();
    final MessageProxy messageProxy = data.getMessageProxy();
    final UserProfile userProfile = messaging.getUserProfile();
    final IConnectionManager connectionManager = task.getConnectionManager();

    // Rollback the send:
    if (exception instanceof MessagingException) {
      try {
        messaging.rollbackSend();
      } catch (final Exception exception2) {
        if (Debug.isDebugMode(this)) {
          Debug.debug(s(23), exception2);
        }
      }
    }

    if (isUnknownMailboxError(exception)) {
      data.addError(
          s(21) + FileUtils.getPath(message) + s(25) + s(26) + describeMessage(messageProxy),
          exception);

      // Set the ediAccount property:
      final Exception temp = exception;
      if (temp instanceof UnknownMailboxException) {
        final String mailbox = messageProxy.getRecipient();
        final String ediAccount = DotNetNaming.fromDotNetName(mailbox);
        ((UnknownMailboxException) temp).setEdiAccount(ediAccount);
      }

      // Recreate the clear-text original contents:
      final byte[] originalContent = messageProxy.getOriginalContent();
      if (originalContent != null) {
        if (messageProxy.isOriginalContentHashed()) {
          messageProxy.setClearOriginalContent(task.hashUtils.unhash(originalContent));
        } else {
          messageProxy.setClearOriginalContent(originalContent);
        }
      }

      // Create and store a negative (error) acknowledgement:
      boolean doMoveMessage = false;
      try {
        task.createAndStoreNegativeOutgoingAcknowledgement(data, exception);
      } catch (final Exception exception2) {
        String errorCode = "";
        if (exception2 instanceof InterconnectMessageStoreException
            || exception2 instanceof InterconnectMessageStoreWriteException) {
          errorCode = WSError.getClientErrorCode(exception2);
        }
        data.addError(
            errorCode,
            errorCode
                + s(22) + messageProxy.getMessageID() + s(24)
                + messageProxy.getSender(),
            exception2);

        doMoveMessage = task.isTemporaryError(exception2);
      }

      // Move the message file to the error directory unless the error was temporary:
      if (!doMoveMessage) {
        moveToErrorDirectory(data);
      }
    } else {
      data.addError(s(21) + FileUtils.getPath(message) + s(25) + describeMessage(messageProxy), exception);
      connectionManager.setJmsSendErrorOccurred(userProfile, true);
    }

    // In for a penny, in for a pound:
    if (!connectionManager.isMesssagingReallyConnected(userProfile)) {
      task.aborted = true;
    }
  }

  /**
   * Moves a message to an error directory.
   *
   * @param data the messaging data of the message
   */
  private void moveToErrorDirectory(final MessagingData data) {
    final MessageStore messageStore = data.getMessageStore();
    final URL message = data.getMessage();
    final MessageProxy messageProxy = data.getMessageProxy();
    URL errorFile = data.getErrorDirectory();

    try {
      final String messageType = messageProxy.getApplicationType();
      final MessageSpec messageSpec = data.getMessageSpecManager().getMessageSpecByType(messageType);
      boolean fileStored = false;

      try {
        final byte[] originalOutgoingFileBytes = messageProxy.getClearOriginalContent();
        if ((originalOutgoingFileBytes != null) && task.storeRejectedMessage) {
          final String originalOutgoingFilename = messageProxy.getFilename();
          errorFile = messageStore.convertToURL(messageSpec.getProcessErrorDirectory(), originalOutgoingFilename);
          errorFile = messageStore.store(originalOutgoingFileBytes, errorFile);
          fileStored = true;

          try {
            messageStore.remove(message);
          } catch (final Exception exception) {
            data.addError(s(17) + FileUtils.getPath(message) + s(19), exception);
          }
        }
      } catch (final Exception exception2) {
        if (Debug.isDebugMode(this)) {
          Debug.debug(s(18), exception2);
        }
      }
      if (!fileStored) {
        errorFile = messageStore.move(message, data.getErrorDirectory());
      }

      data.addError(s(6) + errorFile, null);
    } catch (final Exception exception) {
      data.addError(s(16) + FileUtils.getPath(message), exception);
    }
  }

  /**
   * Examines whether the send error was due to an unknown destination mailbox.
   *
   * @param exception an exception
   * @return <code>true</code> if the send error was due to an unknown destination mailbox
   */
  private boolean isUnknownMailboxError(final Exception exception) {

    if (exception instanceof UnknownMailboxException) {
      return true;
    }
    return false;
  }

  /**
   * Describes a message.
   *
   * @param messageProxy a message proxy
   * @return the message description
   */
  private String describeMessage(final MessageProxy messageProxy) {

    if (messageProxy != null) {
      final StringBuffer buffer = new StringBuffer();
      final String sender = DotNetNaming.fromDotNetName(messageProxy.getSender());
      final String recipient = DotNetNaming.fromDotNetName(messageProxy.getRecipient());

      buffer.append(s(15));
      buffer.append(sender);
      buffer.append("");
      buffer.append(s(13));
      buffer.append(recipient);
      buffer.append("");
      buffer.append(s(14));
      buffer.append(messageProxy.getMessageID());
      buffer.append("");

      return buffer.toString();
    }
    return "";
  }

  /** String constants. */
  private static final String[] STRINGS;

  static {
    STRINGS = new String[] {
        ")",
        ", type ",
        "Message ",
        "The mailbox lookup failed",
        "not connected",
        ": ",
        "Message moved to ",
        ": could not move the message",
        "Could not send the message ",
        "Could not move the message ",
        "data",
        ": ",
        "send thread",
        " to ",
        " id ",
        "from ",
        "Could not commit the message ",
        "Could not roll back the message ",
        "Could not roll back the message",
        ", ",
        "Could not send the message ",
        "Could not send the message ",
        ": message ",
        "Could not roll back the message",
        " was rolled back",
        ", ",
        "" };
  }

  /**
   * @param i index
   * @return a string
   */
  private static String s(final int i) {
    return STRINGS[i];
  }
}
