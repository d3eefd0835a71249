package nz.co.aldazo.hms2.client.standard;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * The connections of the user profiles during a run: the Global Connection
 * Service (GCS) and the messaging server, the notifications and lookups sent
 * to the GCS, and the errors met per kind of connection.
 */
public interface IConnectionManager {

	boolean isConnected(UserProfile profile);

	boolean isGcsConnected(UserProfile profile);

	void openGcsConnection(UserProfile profile) throws ConnectionException;

	boolean closeGcsConnectionQuietly(UserProfile profile, ConnectionStatusType disconnectionReason);

	boolean closeGcsConnectionQuietly(UserProfile profile, ConnectionStatusType disconnectionReason, ConnectionResultDetailData disconnectionAdditionalInfo);

	void closeGcsConnection(UserProfile profile, ConnectionStatusType disconnectionReason) throws ConnectionException;

	void closeGcsConnection(UserProfile profile, ConnectionStatusType disconnectionReason, ConnectionResultDetailData disconnectionAdditionalInfo) throws ConnectionException;

	ConnectionClient getConnectionClient(UserProfile userProfile);

	MessagingConnectionManager getMessagingClient(UserProfile userProfile);

	boolean isMessagingConnected(UserProfile userProfile);

	void openMessagingConnection(UserProfile userProfile) throws ConnectionException, OperationFailedException;

	void closeMessagingConnection(UserProfile userProfile) throws ConnectionException, OperationFailedException;

	boolean isMesssagingReallyConnected(UserProfile userProfile);

	void cancelMessagingConnectionOperation(UserProfile userProfile);

	void registerLargeFileReceived(UserProfile userProfile, MessageProxy proxy, String receiveLocation) throws Exception;

	void registerFileSent(UserProfile userProfile, MessageProxy proxy) throws Exception;

	void registerFileReceived(UserProfile userProfile, MessageProxy proxy) throws Exception;

	void registerLargeFileSent(UserProfile userProfile, MessageProxy proxy, int compressedFileSize) throws Exception;

	String lookupMailbox(UserProfile userProfile, String mailboxLocation) throws Exception;

	boolean canReceiveLargeFile(UserProfile userProfile, String nodeName) throws Exception;

	void activateCertificate(UserProfile userProfile, String certificateName, String pkcs12HexEncodedCertificate, String certificateId) throws Exception;

	boolean checkAndActivateCertificates(UserProfile userProfile) throws Exception;

	void clearAll();

	void registerFileDeprocess(UserProfile userProfile, MessageProxy proxy) throws Exception;

	boolean isJmsSendErrorOccurred(UserProfile userProfile);

	void setJmsSendErrorOccurred(UserProfile userProfile, boolean occurred);

	boolean isHttpSendErrorOccurred(UserProfile userProfile);

	void setHttpSendErrorOccurred(UserProfile userProfile, boolean occurred);

	void setJmsReceiveErrorOccurred(UserProfile userProfile, boolean occurred);

	boolean isJmsReceiveErrorOccurred(UserProfile userProfile);

	void setHttpReceiveErrorOccurred(UserProfile userProfile, boolean occurred);

	boolean isHttpReceiveErrorOccurred(UserProfile userProfile);

	void setGcsConnectionErrorOccurred(UserProfile userProfile, boolean occurred);

	boolean isGcsConnectionErrorOccurred(UserProfile userProfile);

	void setJmsConnectionErrorOccurred(UserProfile userProfile, boolean occurred);

	boolean isJmsConnectionErrorOccurred(UserProfile userProfile);

	void setHttpConnectionErrorOccurred(UserProfile userProfile, boolean occurred);

	boolean isHttpConnectionErrorOccurred(UserProfile userProfile);

	ConnectionResultDetailData getConnectionResultDetailData(UserProfile userProfile);

}
