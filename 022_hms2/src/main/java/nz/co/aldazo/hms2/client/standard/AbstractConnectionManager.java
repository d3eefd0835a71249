/*
 * Opens and closes a profile's GCS connection through the ConnectionClient that
 * getConnectionClient returns for that profile. Opening first stores a new session ID on the
 * profile's messaging, then opens the connection and sends the connected and certificates
 * notifications in that order. Closing sends a disconnected notification and then closes the
 * connection if it is still connected. In both paths a failure ends as a ConnectionException. The
 * quiet close variants log the failure and return false instead of throwing.
 */
package nz.co.aldazo.hms2.client.standard;

import java.text.MessageFormat;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.Messaging;

public abstract class AbstractConnectionManager implements IConnectionManager {
  /**
   * Debug and error texts picked by array index in the methods below, so reordering entries
   * changes which message each call prints; entry 3 is a MessageFormat pattern with placeholders
   * {0} to {2}.
   */
  private static final String[] strings;

  static {
    strings = new String[] {
      "Could not close the GCS connection of ",
      "Could not close the GCS connection",
      "Closing the GCS connection of ",
      "HMS {0}: could not close the GCS connection of {1} with status {2}",
      "Connected notification sent for ",
      "Could not open the GCS connection",
      "Certificates notification sent for ",
      "Sending the connected notification for ",
      "GCS connection opened for ",
      "Opening the GCS connection for ",
      "Sending the certificates notification for " };
  }

  @Override
  public boolean isConnected(UserProfile profile)
  {
    ConnectionClient connectionClient = getConnectionClient(profile);
    MessagingConnectionManager messagingConnectionManager = getMessagingClient(profile);
    // Connected means both the GCS client and the messaging connection report connected;
    // isGcsConnected checks only the former.
    return connectionClient.isConnected() && messagingConnectionManager.isConnected();
  }

  @Override
  public boolean isGcsConnected(UserProfile profile)
  {
    ConnectionClient connectionClient = getConnectionClient(profile);
    return connectionClient.isConnected();
  }

  @Override
  public void openGcsConnection(UserProfile profile)
      throws ConnectionException
  {
    ConnectionClient connectionClient = getConnectionClient(profile);
    IMessaging messaging = profile.getMessaging();
    // The new session ID must be set before the connected notification, because that notification
    // reads the same ID back from the messaging object.
    messaging.setSessionID(Messaging.createSessionID());
    if(Debug.isDebugMode(getClass()))
      Debug.debug((new StringBuilder()).append(strings[9]).append(profile.getName()).toString());
    // openConnection sits outside the try below, so a failure here propagates unchanged without
    // the close-on-failure cleanup.
    connectionClient.openConnection();
    if(Debug.isDebugMode(getClass()))
      Debug.debug((new StringBuilder()).append(strings[8]).append(profile.getName()).toString());
    try
    {
      if(Debug.isDebugMode(getClass()))
        Debug.debug((new StringBuilder()).append(strings[7]).append(profile.getName()).toString());
      connectionClient.sendConnectedNotification(profile, messaging.getSessionID());
      if(Debug.isDebugMode(getClass()))
        Debug.debug((new StringBuilder()).append(strings[4]).append(profile.getName()).toString());
      if(Debug.isDebugMode(getClass()))
        Debug.debug((new StringBuilder()).append(strings[10]).append(profile.getName()).toString());
      connectionClient.sendCertificatesNotification(profile);
      if(Debug.isDebugMode(getClass()))
        Debug.debug((new StringBuilder()).append(strings[6]).append(profile.getName()).toString());
      return;
    }
    catch(Exception exception1)
    {
      try
      {
        // Cleanup closes only a still-open connection and swallows any close error, so the caller
        // sees the notification failure, not the cleanup failure.
        if(connectionClient.isConnected())
          connectionClient.closeConnection();
      }
      catch(Exception exception2)
      {
      }
      // A ConnectionException is rethrown as is; any other exception is wrapped with a generic
      // message and kept as the cause.
      if(exception1 instanceof ConnectionException)
        throw (ConnectionException)exception1;
      else
        throw new ConnectionException(strings[5], exception1);
    }
  }

  @Override
  public boolean closeGcsConnectionQuietly(UserProfile profile, ConnectionStatusType disconnectionReason)
  {
    try
    {
      // Catching Throwable means even an Error from the close becomes a logged message and a false
      // result.
      closeGcsConnection(profile, disconnectionReason);
      return true;
    }
    catch(Throwable t)
    {
      Log log = Log.getDefaultErrorLog();
      // The log line is formatted with the client version, the profile name and the reason's text.
      log.log(MessageFormat.format(strings[3], new Object[] {
          StandardClient.version, profile.getName(), disconnectionReason.toString()
      }), t);
    }
    return false;
  }

  @Override
  public boolean closeGcsConnectionQuietly(UserProfile profile, ConnectionStatusType disconnectionReason, ConnectionResultDetailData disconnectionAdditionalInfo)
  {
    try
    {
      closeGcsConnection(profile, disconnectionReason, disconnectionAdditionalInfo);
      return true;
    }
    catch(Throwable t)
    {
      Log log = Log.getDefaultErrorLog();
      // The detail data passed to the close is not included in this log message, only the reason.
      log.log(MessageFormat.format(strings[3], new Object[] {
          StandardClient.version, profile.getName(), disconnectionReason.toString()
      }), t);
    }
    return false;
  }

  @Override
  public void closeGcsConnection(UserProfile profile, ConnectionStatusType disconnectionReason)
      throws ConnectionException
  {
    ConnectionClient connectionClient = getConnectionClient(profile);
    // Holds the first failure, so the close step still runs after a failed notification.
    Throwable exception = null;
    try
    {
      connectionClient.sendDisconnectedNotification(profile, disconnectionReason);
    }
    catch(Throwable t)
    {
      if(Debug.isDebugMode(getClass()))
        Debug.debug((new StringBuilder()).append(strings[0]).append(profile.getName()).toString(), t);
      exception = t;
    }
    try
    {
      if(connectionClient.isConnected())
        connectionClient.closeConnection();
    }
    catch(Throwable t)
    {
      if(Debug.isDebugMode(getClass()))
        Debug.debug((new StringBuilder()).append(strings[2]).append(profile.getName()).toString(), t);
      // A close failure is kept only when the notification succeeded; for example, if the
      // notification throws A and the close throws B, A is what gets rethrown.
      if(exception == null)
        exception = t;
    }
    if(exception != null)
    {
      if(exception instanceof ConnectionException)
        throw (ConnectionException)exception;
      else
        throw new ConnectionException(strings[1], exception);
    } else
    {
      return;
    }
  }

  @Override
  public void closeGcsConnection(UserProfile profile, ConnectionStatusType disconnectionReason, ConnectionResultDetailData disconnectionAdditionalInfo)
      throws ConnectionException
  {
    ConnectionClient connectionClient = getConnectionClient(profile);
    Throwable exception = null;
    try
    {
      // Same sequence as the two-argument close, with the detail data sent along in the
      // disconnected notification.
      connectionClient.sendDisconnectedNotification(profile, disconnectionReason, disconnectionAdditionalInfo);
    }
    catch(Throwable t)
    {
      if(Debug.isDebugMode(getClass()))
        Debug.debug((new StringBuilder()).append(strings[0]).append(profile.getName()).toString(), t);
      exception = t;
    }
    try
    {
      if(connectionClient.isConnected())
        connectionClient.closeConnection();
    }
    catch(Throwable t)
    {
      if(Debug.isDebugMode(getClass()))
        Debug.debug((new StringBuilder()).append(strings[2]).append(profile.getName()).toString(), t);
      if(exception == null)
        exception = t;
    }
    if(exception != null)
    {
      if(exception instanceof ConnectionException)
      {
        throw (ConnectionException)exception;
      } else
      {
        throw new ConnectionException(strings[1], exception);
      }
    }
  }
}
