package nz.co.aldazo.hms2.client.standard;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * ConnectionManager implementation for a standard HMS system.
 *
 */
public class StandardConnectionManager extends AbstractConnectionManager {

   /**
    * Mapping of ConnectionClients.
    */
   private final Map connectionClients = new Hashtable();

   public StandardConnectionManager() {
      super();
   }

   /**
    * Get the connectionClient for a logged on user.
    *
    * @param userProfile
    * Profile for the user being logged on
    * @return ConnectionClient of the user, created if not yet present.
    */
   @Override
   public ConnectionClient getConnectionClient(UserProfile userProfile) {
      ConnectionClient connectionClient = (ConnectionClient)connectionClients.get(userProfile);
      if(connectionClient == null) {
         connectionClient = new ConnectionClient();
         connectionClient.setUserProfile(userProfile);
         connectionClients.put(userProfile,connectionClient);
      }
      return connectionClient;
   }

   @Override
   public MessagingConnectionManager getMessagingClient(UserProfile userProfile) {
      return MessagingConnectionManager.getMessagingConnectionManager(userProfile);
   }

   @Override
   public boolean isMessagingConnected(UserProfile userProfile) {
      return MessagingConnectionManager.getMessagingConnectionManager(userProfile).isConnected();
   }

   @Override
   public void openMessagingConnection(UserProfile userProfile) throws ConnectionException, OperationFailedException {
      MessagingConnectionManager.getMessagingConnectionManager(userProfile).openConnection();
   }

   @Override
   public void closeMessagingConnection(UserProfile userProfile) throws ConnectionException, OperationFailedException {
      MessagingConnectionManager.getMessagingConnectionManager(userProfile).closeConnection();
   }

   @Override
   public boolean isMesssagingReallyConnected(UserProfile userProfile) {
      return MessagingConnectionManager.getMessagingConnectionManager(userProfile).isReallyConnected();
   }

   @Override
   public void cancelMessagingConnectionOperation(UserProfile userProfile) {
      MessagingConnectionManager.getMessagingConnectionManager(userProfile).cancelConnectionOperation();
   }

   /**
    * Register a large file was received with external server systems.
    * Message proxy represents the system representation of the file transmission.
    *
    * @param userProfile
    * Profile of the user for whom the notification is requested.
    * @param proxy
    * MessageProxy representing the received file.
    * @param receiveLocation
    * Location the user has saved the large file somewhere on their local PC.
    *
    * @throws Exception
    * If any error occurs during the execution of the registration.
    */
   @Override
   public synchronized void registerLargeFileReceived(
         UserProfile userProfile, MessageProxy proxy, String receiveLocation) throws Exception {

      //
      // Check params.
      //
      Parameters.checkNullPointer(proxy, MessageProxy.class, decodedStrings[1]);
      Parameters.checkEmptyString(receiveLocation, decodedStrings[3]);

      //
      // Ensure that we're online.
      //
      if(isConnected(userProfile)) {
         getConnectionClient(userProfile).sendLargeFileReceivedNotification(userProfile, proxy, receiveLocation);
      } else {
         throwNotConnected(userProfile);
      }
   }

   /**
    * Register a standard message send with external server systems.
    * Message proxy represents the system representation of the message transmission.
    *
    * @param userProfile
    * Profile of the user for whom the notification is requested.
    * @param proxy
    * MessageProxy representing the sent message.
    *
    * @throws Exception
    * If any error occurs during the execution of the registration.
    */
   @Override
   public synchronized void registerFileSent(UserProfile userProfile, MessageProxy proxy) throws Exception {

      //
      // Check params.
      //
      Parameters.checkNullPointer(proxy, MessageProxy.class, decodedStrings[1]);

      //
      // Ensure that we're online.
      //
      if(isConnected(userProfile)) {
         getConnectionClient(userProfile).sendFileSentNotification(userProfile, proxy);
      } else {
         throwNotConnected(userProfile);
      }
   }

   /**
    * Register the receipt of a standard message received.
    * Message proxy represents the system representation of the message transmission.
    *
    * @param userProfile
    * Profile of the user for whom the notification is requested.
    * @param proxy
    * MessageProxy representing the received message.
    *
    * @throws Exception
    * If any error occurs during the execution of the registration.
    */
   @Override
   public synchronized void registerFileReceived(UserProfile userProfile, MessageProxy proxy) throws Exception {

      //
      // Check params.
      //
      Parameters.checkNullPointer(proxy, MessageProxy.class, decodedStrings[1]);

      //
      // Ensure that we're connected.
      //
      if(isConnected(userProfile)) {
         getConnectionClient(userProfile).sendFileReceivedNotification(userProfile, proxy);
      } else {
         throwNotConnected(userProfile);
      }
   }

   /**
    * Register that a large file send via Large File Transfer has been completed.
    *
    * @param userProfile
    * Profile of the user for whom the notification is requested.
    * @param proxy
    * MessageProxy representing the message that was just LFTed.
    * @param compressedFileSize
    * Size in bytes of the file that was sent to the Fileserver.
    *
    * @throws Exception
    * If the user is not connected.
    */
   @Override
   public synchronized void registerLargeFileSent(
         UserProfile userProfile, MessageProxy proxy, int compressedFileSize) throws Exception {

      //
      // Check params.
      //
      Parameters.checkNullPointer(userProfile, UserProfile.class, decodedStrings[0]);
      Parameters.checkNullPointer(proxy, MessageProxy.class, decodedStrings[1]);

      //
      // Check for online status.
      //
      if(isConnected(userProfile)) {
         getConnectionClient(userProfile).sendLargeFileSentNotification(userProfile, proxy, compressedFileSize);
      } else {
         throwNotConnected(userProfile);
      }
   }

   /**
    * Lookup a mailbox location from the external server systems.
    *
    * @param userProfile
    * Profile of user requesting the lookup.
    * @param mailboxLocation
    * Mailbox representing the location to lookup.
    *
    * @return String mailbox name of the mailboxLocation requested.
    *
    * @throws Exception
    * If any error occurs during the the execution of the request.
    */
   @Override
   public synchronized String lookupMailbox(UserProfile userProfile, String mailboxLocation) throws Exception {

      //
      // Ensure that we're connected.
      //
      if(isConnected(userProfile)) {
         return getConnectionClient(userProfile).sendMailboxLookupRequest(userProfile, mailboxLocation);
      }
      throwNotConnected(userProfile);
      return null; //This is never reached - but keeps the compiler happy.
   }

   /**
    * Submit a target lookup request for large file transfer.
    *
    * @param userProfile
    * Profile of the user requesting the lookup.
    * @param nodeName
    * String representing the target name to be used.
    *
    * @return boolean representing whether the target can receive a large file.
    *
    * @throws Exception
    * If any error occurs during the the exection of the lookup.
    */
   @Override
   public synchronized boolean canReceiveLargeFile(UserProfile userProfile, String nodeName) throws Exception {

      //
      // Ensure that we're connected.
      //
      if(isConnected(userProfile)) {
         return getConnectionClient(userProfile).sendLFTLookupRequest(userProfile, nodeName);
      }
      throwNotConnected(userProfile);
      return false; //This is never reached - but keeps the compiler happy.
   }

   /**
    * Activate a certificate against the external systems of the connection.
    *
    * @param userProfile
    * Profile of the user for whom the certificate is requested.
    * @param certificateName
    * String representing the location to be used for the certificate.
    * @param pkcs12HexEncodedCertificate
    * Hex encoded PKCS12 certificate.
    * @param certificateId
    * String representing the certificate deatails reference used for lookup by both parties.
    *
    * @throws Exception
    * If the user is not connected or the activation fails.
    */
   @Override
   public synchronized void activateCertificate(UserProfile userProfile, String certificateName, String pkcs12HexEncodedCertificate, String certificateId) throws Exception {

      //
      // Ensure that we're connected.
      //
      if(!isConnected(userProfile)) {
         throwNotConnected(userProfile);
      }

      getConnectionClient(userProfile).sendActivateCertificateNotification(userProfile, certificateName, pkcs12HexEncodedCertificate, certificateId);
   }

   /**
    * Check for certificates that are ready for activation and activate them.
    *
    * @param userProfile
    * The user for whom the certificates for activation must be checked.
    *
    * @return boolean result of the certificate check and activation.
    *
    * @throws Exception
    * If an error occurs during the execution of the certificate check and activation operation.
    */
   @Override
   public boolean checkAndActivateCertificates(UserProfile userProfile) throws Exception {

      //
      // If still connected, check for certificates.
      //
      if(isGcsConnected(userProfile)) {
         return getConnectionClient(userProfile).checkAndActivateCertificates(userProfile);
      }

      //
      // We're no longer connected.
      //
      throwNotConnected(userProfile);
      return false; //This is never reached - but keeps the compiler happy.
   }

   /**
    * Clear all connection and messaging clients.
    */
   @Override
   public void clearAll() {

      //
      // Clear all connection clients.
      //
      for(ConnectionClient connectionClient : (Collection<ConnectionClient>) connectionClients.values()) {
         connectionClient.clear();
      }
      connectionClients.clear();

      //
      // Clear the message clients.
      //
      MessagingConnectionManager.clearAll();
   }

   /**
    * Throw a new IllegalStateException because the user is not connected.
    *
    * @param userProfile
    * User whom we are not connected for.
    */
   private void throwNotConnected(UserProfile userProfile) {

      throw new IllegalStateException(decodedStrings[2] + userProfile.getName());
   }

   /**
    * Register that a standard file has been deprocessed.
    *
    * @param userProfile
    * The user for whom the deprocess notification is to be sent.
    *
    * @param proxy
    * The MessageProxy that was deprocessed.
    *
    * @throws Exception
    * If any error occurs during notification of the successful deprocessing.
    */
   @Override
   public void registerFileDeprocess(UserProfile userProfile, MessageProxy proxy) throws Exception {

      ///Check params.
      Parameters.checkNullPointer(proxy, MessageProxy.class, decodedStrings[1]);

      //
      // Ensure that we're connected.
      //
      if(isConnected(userProfile)) {
         getConnectionClient(userProfile).sendFileDeprocessNotification(userProfile, proxy);
      } else {
         throwNotConnected(userProfile);
      }
   }

   @Override
   public boolean isJmsSendErrorOccurred(UserProfile userProfile)
   {
      return MessagingConnectionManager.getMessagingConnectionManager(userProfile).isJmsSendErrorOccurred();
   }

   @Override
   public void setJmsSendErrorOccurred(UserProfile userProfile, boolean occurred)
   {
      MessagingConnectionManager.getMessagingConnectionManager(userProfile).setJmsSendErrorOccurred(occurred);
   }

   @Override
   public boolean isHttpSendErrorOccurred(UserProfile userProfile)
   {
      return MessagingConnectionManager.getMessagingConnectionManager(userProfile).isHttpSendErrorOccurred();
   }

   @Override
   public void setHttpSendErrorOccurred(UserProfile userProfile, boolean occurred)
   {
      MessagingConnectionManager.getMessagingConnectionManager(userProfile).setHttpSendErrorOccurred(occurred);
   }

   @Override
   public void setJmsReceiveErrorOccurred(UserProfile userProfile, boolean occurred)
   {
      MessagingConnectionManager.getMessagingConnectionManager(userProfile).setJmsReceiveErrorOccurred(occurred);
   }

   @Override
   public boolean isJmsReceiveErrorOccurred(UserProfile userProfile)
   {
      return MessagingConnectionManager.getMessagingConnectionManager(userProfile).isJmsReceiveErrorOccurred();
   }

   @Override
   public void setHttpReceiveErrorOccurred(UserProfile userProfile, boolean occurred)
   {
      MessagingConnectionManager.getMessagingConnectionManager(userProfile).setHttpReceiveErrorOccurred(occurred);
   }

   @Override
   public boolean isHttpReceiveErrorOccurred(UserProfile userProfile)
   {
      return MessagingConnectionManager.getMessagingConnectionManager(userProfile).isHttpReceiveErrorOccurred();
   }

   @Override
   public void setGcsConnectionErrorOccurred(UserProfile userProfile, boolean occurred)
   {
      MessagingConnectionManager.getMessagingConnectionManager(userProfile).setGcsConnectionErrorOccurred(occurred);
   }

   @Override
   public boolean isGcsConnectionErrorOccurred(UserProfile userProfile)
   {
      return MessagingConnectionManager.getMessagingConnectionManager(userProfile).isGcsConnectionErrorOccurred();
   }

   @Override
   public void setJmsConnectionErrorOccurred(UserProfile userProfile, boolean occurred)
   {
      MessagingConnectionManager.getMessagingConnectionManager(userProfile).setJmsConnectionErrorOccurred(occurred);
   }

   @Override
   public boolean isJmsConnectionErrorOccurred(UserProfile userProfile)
   {
      return MessagingConnectionManager.getMessagingConnectionManager(userProfile).isJmsConnectionErrorOccurred();
   }

   @Override
   public void setHttpConnectionErrorOccurred(UserProfile userProfile, boolean occurred)
   {
      MessagingConnectionManager.getMessagingConnectionManager(userProfile).setHttpConnectionErrorOccurred(occurred);
   }

   @Override
   public boolean isHttpConnectionErrorOccurred(UserProfile userProfile)
   {
      return MessagingConnectionManager.getMessagingConnectionManager(userProfile).isHttpConnectionErrorOccurred();
   }

   /**
    * Retrieve the latest ConnectionResultDetailData instance for this session.
    * The ConnectionResultDetailData instance contains details of the most recent connection attempt.
    *
    * @return ConnectionResultDetailData instance containing details of the results from the most recent connect attempt.
    */
   @Override
   public ConnectionResultDetailData getConnectionResultDetailData(UserProfile userProfile) {

      return MessagingConnectionManager.getMessagingConnectionManager(userProfile).getConnectionResultDetailData();
   }

   private static final String[] decodedStrings;

   static {
      decodedStrings = new String[] { "userProfile", "proxy", "The GCS is not connected for ", "receiveLocation" };
   }
}
