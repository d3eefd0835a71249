package nz.co.aldazo.hms2.connection.global;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.io.IOException;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

import com.thoughtworks.xstream.XStream;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.request.CertificateActivationRequest;
import nz.co.aldazo.hms2.connection.global.request.CertificateData;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.connection.global.request.ConnectionServiceRequestImpl;
import nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType;
import nz.co.aldazo.hms2.connection.global.request.CurrentCertificateNotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.DisconnectedNotificationDetailRequest;
import nz.co.aldazo.hms2.connection.global.request.DisconnectedNotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.FileReceivedNotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.FileSentNotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.LookupMessagingCapabilityRequest;
import nz.co.aldazo.hms2.connection.global.request.LookupRequest;
import nz.co.aldazo.hms2.connection.global.request.MessageData;
import nz.co.aldazo.hms2.connection.global.request.NotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.RequestProperty;
import nz.co.aldazo.hms2.connection.global.request.RequestPropertyArrayEditor;
import nz.co.aldazo.hms2.connection.global.request.RequestPropertyEditor;
import nz.co.aldazo.hms2.connection.global.response.ConnectionServiceResponseImpl;
import nz.co.aldazo.hms2.connection.global.response.LookupMessagingCapabilityResponse;
import nz.co.aldazo.hms2.connection.global.response.LookupResponse;
import nz.co.aldazo.hms2.connection.global.response.MessagingCapability;
import nz.co.aldazo.hms2.connection.global.response.ResponseType;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.exception.SecurityException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * Client of the Global Connection Service (GCS): it tells the service of the sessions, files and certificates
 * of a mailbox, and looks up mailboxes, aliases and large-file capability. Each call is an HTTP POST to
 * "&lt;gcs.url&gt;/&lt;operation&gt;" (system setting "gcs.url") whose form parameters are the properties of the
 * request bean (nested beans as "name.property"); the answer is the response bean as XStream XML
 * (&lt;response&gt;, &lt;lookupResponse&gt; or &lt;capabilityResponse&gt; with &lt;capability&gt; items).
 */
public class ConnectionClient {

	public static final String GCS_URL = "gcs.url";

	public static final MemoryStoreEvictionPolicy DEFAULT_CACHE_MEMORYSTORE_EVICTIONPOLICY = MemoryStoreEvictionPolicy.LRU;

	private final boolean caching;

	private final Map<String, String> cache = new HashMap<String, String>();

	private UserProfile userProfile;

	private HttpClient httpClient;

	private String url;

	public ConnectionClient() {
		this(false);
	}

	/**
	 * @param caching whether the answers of lookups are kept for the next ones
	 */
	public ConnectionClient(boolean caching) {
		this.caching = caching;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	public synchronized void openConnection() throws ConnectionException {
		String setting = SystemProfile.getProfileSetting(GCS_URL);
		if (setting == null || setting.trim().length() == 0) {
			throw new ConnectionException("The system profile names no " + GCS_URL + ".", null);
		}
		url = setting.trim();
		httpClient = new HttpClient();
	}

	public synchronized void closeConnection() {
		httpClient = null;
	}

	public synchronized boolean isConnected() {
		return httpClient != null;
	}

	/** Forgets the cached lookups. */
	public synchronized void clear() {
		cache.clear();
	}

	private NotificationRequest notification(NotificationRequest request, UserProfile profile) {
		request.setMailbox(new RequestProperty(profile.getMessaging().getMailbox()));
		request.setSessionID(new RequestProperty(profile.getMessaging().getSessionID()));
		request.setClientVersion(new RequestProperty(SystemProfile.getProductFullVersion()));
		return request;
	}

	public void sendConnectedNotification(UserProfile profile, String sessionID) throws ConnectionException {
		NotificationRequest request = notification(new NotificationRequest(), profile);
		request.setSessionID(new RequestProperty(sessionID));
		post("connected", request, null);
	}

	public void sendDisconnectedNotification(UserProfile profile, ConnectionStatusType status) throws ConnectionException {
		DisconnectedNotificationRequest request = (DisconnectedNotificationRequest) notification(new DisconnectedNotificationRequest(), profile);
		request.setStatus(status);
		post("disconnected", request, null);
	}

	public void sendDisconnectedNotification(UserProfile profile, ConnectionStatusType status, ConnectionResultDetailData detail) throws ConnectionException {
		DisconnectedNotificationDetailRequest request = (DisconnectedNotificationDetailRequest) notification(new DisconnectedNotificationDetailRequest(), profile);
		request.setStatus(status);
		request.setConnectionResultDetailData(detail);
		post("disconnected", request, null);
	}

	/**
	 * Tells the service the serial numbers of the current certificates of the user.
	 */
	public void sendCertificatesNotification(UserProfile profile) throws ConnectionException {
		CurrentCertificateNotificationRequest request = (CurrentCertificateNotificationRequest) notification(new CurrentCertificateNotificationRequest(), profile);
		CertificateData data = new CertificateData();
		try {
			char[] passphrase = profile.getPassphrase();
			X509Certificate signature = (X509Certificate) profile.getGRAKeyManager().getVerificationCertificate(passphrase);
			data.setSignatureCerSerialNumber(new RequestProperty(signature.getSerialNumber().toString()));
			data.setSignatureCAAlias(new RequestProperty(signature.getIssuerX500Principal().getName()));
			X509Certificate encryption = (X509Certificate) profile.getGRAKeyManager().getEncryptionCertificate(passphrase);
			data.setEncryptionCerSerialNumber(new RequestProperty(encryption.getSerialNumber().toString()));
			data.setEncryptionCAAlias(new RequestProperty(encryption.getIssuerX500Principal().getName()));
		} catch (SecurityException e) {
			throw new ConnectionException("Cannot read the certificates of " + profile.getName() + ": " + e.getMessage(), e);
		}
		request.setCertificateData(data);
		post("certificates", request, null);
	}

	public void sendActivateCertificateNotification(UserProfile profile, String certificateType, String issuerDN, String serialNumber) throws ConnectionException {
		CertificateActivationRequest request = (CertificateActivationRequest) notification(new CertificateActivationRequest(), profile);
		request.setCertificateType(new RequestProperty(certificateType));
		request.setCertificateIssuerDN(new RequestProperty(issuerDN));
		request.setCertificateSerialNumber(new RequestProperty(serialNumber));
		post("activatecertificate", request, null);
	}

	/**
	 * Activates the certificates of the user that the service holds as not activated; true when all are active.
	 */
	public boolean checkAndActivateCertificates(UserProfile profile) throws ConnectionException {
		ConnectionServiceResponseImpl response = post("checkcertificates", notification(new NotificationRequest(), profile), null);
		return response.getResponseType() != null && ResponseType.OKAY.getText().equals(response.getResponseType().getText());
	}

	public void sendMigrationStartNotification(UserProfile profile) throws ConnectionException {
		post("migrationstart", notification(new NotificationRequest(), profile), null);
	}

	private MessageData messageData(MessageData data, MessageProxy proxy) {
		data.setTime(new RequestProperty(String.valueOf(System.currentTimeMillis())));
		data.setFilename(new RequestProperty(proxy.getFilename()));
		data.setSender(new RequestProperty(proxy.getSender()));
		data.setRecipient(new RequestProperty(proxy.getRecipient()));
		data.setSize(proxy.getContentSize());
		data.setUncompressedSize(proxy.getUncompressedContentSize());
		data.setMessageType(new RequestProperty(proxy.getApplicationType()));
		data.setMessageID(new RequestProperty(proxy.getMessageID()));
		data.setResponseID(new RequestProperty(proxy.getResponseTo()));
		data.setDotNet(MessageData.DOTNET_JMS);
		return data;
	}

	public void sendFileSentNotification(UserProfile profile, MessageProxy proxy) throws ConnectionException {
		FileSentNotificationRequest request = (FileSentNotificationRequest) notification(new FileSentNotificationRequest(), profile);
		messageData(request.getMessageSentData(), proxy);
		post("filesent", request, null);
	}

	public void sendFileReceivedNotification(UserProfile profile, MessageProxy proxy) throws ConnectionException {
		FileReceivedNotificationRequest request = (FileReceivedNotificationRequest) notification(new FileReceivedNotificationRequest(), profile);
		messageData(request.getMessageReceivedData(), proxy);
		post("filereceived", request, null);
	}

	public void sendFileDeprocessNotification(UserProfile profile, MessageProxy proxy) throws ConnectionException {
		FileReceivedNotificationRequest request = (FileReceivedNotificationRequest) notification(new FileReceivedNotificationRequest(), profile);
		messageData(request.getMessageReceivedData(), proxy);
		post("filedeprocessed", request, null);
	}

	public void sendLargeFileSentNotification(UserProfile profile, MessageProxy proxy, int compressedSize) throws ConnectionException {
		FileSentNotificationRequest request = (FileSentNotificationRequest) notification(new FileSentNotificationRequest(), profile);
		messageData(request.getMessageSentData(), proxy).setSize(compressedSize);
		request.getMessageSentData().setDotNet(MessageData.DOTNET_LARGE_FILE);
		post("filesent", request, null);
	}

	public void sendLargeFileReceivedNotification(UserProfile profile, MessageProxy proxy, String receiveLocation) throws ConnectionException {
		FileReceivedNotificationRequest request = (FileReceivedNotificationRequest) notification(new FileReceivedNotificationRequest(), profile);
		messageData(request.getMessageReceivedData(), proxy).setDotNet(MessageData.DOTNET_LARGE_FILE);
		request.getMessageReceivedData().setOtherInfo(new RequestProperty(receiveLocation));
		post("filereceived", request, null);
	}

	/** The mailbox at the location, or null when the service knows none. */
	public String sendMailboxLookupRequest(UserProfile profile, String location) throws ConnectionException, LDAPLookupException {
		return lookup(profile, "mailbox", location);
	}

	/** The ZalnoRen account of the alias, or null when the service knows none. */
	public String sendAliasLookupRequest(UserProfile profile, String alias) throws ConnectionException, LDAPLookupException {
		return lookup(profile, "alias", alias);
	}

	/** Whether the node can receive large files. */
	public boolean sendLFTLookupRequest(UserProfile profile, String nodeName) throws ConnectionException, LDAPLookupException {
		return Boolean.valueOf(lookup(profile, "lft", nodeName)).booleanValue();
	}

	/**
	 * How the recipient of the message receives messages: its messaging interface, encryption and encryption
	 * certificate (the first capability the service gives for the recipient and the message's service category).
	 */
	public MessagingCapability sendMessagingCapabilityLookupRequest(UserProfile profile, MessageProxy proxy) throws ConnectionException, LDAPLookupException {
		LookupMessagingCapabilityRequest request = new LookupMessagingCapabilityRequest();
		request.setMailbox(new RequestProperty(profile.getMessaging().getMailbox()));
		request.setLookupAddress(new RequestProperty(proxy.getRecipient()));
		request.setAddressType(new RequestProperty("RECIPIENT"));
		if (proxy.getServiceCategory() != null) {
			request.setServiceCategory(new RequestProperty(proxy.getServiceCategory()));
		}
		if (proxy.getMessagingInterface() != null) {
			request.setMessagingInterface(new RequestProperty(proxy.getMessagingInterface()));
		}
		ConnectionServiceResponseImpl response = post("lookupcapability", request, null);
		if (!(response instanceof LookupMessagingCapabilityResponse) || ((LookupMessagingCapabilityResponse) response).getMessagingCapabilities().isEmpty()) {
			throw new LDAPLookupException("The connection service knows no messaging capability of " + proxy.getRecipient());
		}
		MessagingCapability capability = ((LookupMessagingCapabilityResponse) response).getMessagingCapabilities().get(0);
		capability.setEncryptionCertificateString(capability.getEncryptionCertificateString());
		return capability;
	}

	private String lookup(UserProfile profile, String bindingName, String address) throws ConnectionException, LDAPLookupException {
		String key = bindingName + ":" + address;
		synchronized (this) {
			if (caching && cache.containsKey(key)) {
				return cache.get(key);
			}
		}
		LookupRequest request = new LookupRequest();
		request.setMailbox(new RequestProperty(profile.getMessaging().getMailbox()));
		request.setBindingName(new RequestProperty(bindingName));
		ConnectionServiceResponseImpl response;
		try {
			response = post("lookup", request, address);
		} catch (ConnectionException e) {
			if (e.getCause() instanceof IOException) {
				LDAPLookupException failure = new LDAPLookupException("The lookup of the " + bindingName + " " + address + " failed: " + e.getCause().getMessage());
				failure.initCause(e.getCause());
				throw failure;
			}
			throw e;
		}
		if (!(response instanceof LookupResponse)) {
			throw new LDAPLookupException("The connection service gave no lookup answer for the " + bindingName + " " + address);
		}
		Object value = ((LookupResponse) response).getBindingValue();
		String result = value == null ? null : value.toString();
		synchronized (this) {
			if (caching) {
				cache.put(key, result);
			}
		}
		return result;
	}

	private ConnectionServiceResponseImpl post(String operation, ConnectionServiceRequestImpl request, String lookupAddress) throws ConnectionException {
		HttpClient client;
		String base;
		synchronized (this) {
			client = httpClient;
			base = url;
		}
		if (client == null) {
			throw new ConnectionException("The connection to the connection service is not open.", null);
		}
		try {
			request.setIpAddress(new RequestProperty(InetAddress.getLocalHost().getHostAddress()));
		} catch (IOException e) {
			request.setIpAddress(new RequestProperty("127.0.0.1"));
		}
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		flatten("", request, parameters);
		if (lookupAddress != null) {
			parameters.add(new NameValuePair("lookupAddress", lookupAddress));
		}
		PostMethod post = new PostMethod(base + (base.endsWith("/") ? "" : "/") + operation);
		post.setRequestBody(parameters.toArray(new NameValuePair[parameters.size()]));
		try {
			int status = client.executeMethod(post);
			String body = post.getResponseBodyAsString();
			if (status != 200) {
				throw new ConnectionException("The connection service refused " + operation, new IOException("Response code: " + status));
			}
			ConnectionServiceResponseImpl response = (ConnectionServiceResponseImpl) xstream().fromXML(body);
			ResponseType type = response.getResponseType();
			if (type == null || !ResponseType.OKAY.getText().equals(type.getText())) {
				if (type != null && ResponseType.FAIL.getText().equals(type.getText()) && response instanceof LookupResponse) {
					return response;
				}
				throw new ConnectionException("The connection service answered " + operation + " with " + (type == null ? null : type.getText()) + ": "
						+ response.getErrorMessage(), null);
			}
			return response;
		} catch (IOException e) {
			throw new ConnectionException("Cannot reach the connection service at " + base + ": " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new ConnectionException("The connection service gave an unreadable answer to " + operation + ": " + e.getMessage(), e);
		} finally {
			post.releaseConnection();
		}
	}

	static XStream xstream() {
		XStream xstream = new XStream();
		xstream.allowTypes(new Class[] { ConnectionServiceResponseImpl.class, LookupResponse.class, ResponseType.class,
				LookupMessagingCapabilityResponse.class, MessagingCapability.class });
		xstream.alias("response", ConnectionServiceResponseImpl.class);
		xstream.alias("lookupResponse", LookupResponse.class);
		xstream.alias("capabilityResponse", LookupMessagingCapabilityResponse.class);
		xstream.alias("capability", MessagingCapability.class);
		return xstream;
	}

	/**
	 * The readable properties of the bean as form parameters: request properties by their editors, other beans
	 * by their own properties.
	 */
	private static void flatten(String prefix, Object bean, List<NameValuePair> parameters) {
		try {
			BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
			PropertyDescriptor[] properties = info.getPropertyDescriptors();
			for (int i = 0; i < properties.length; i++) {
				if (properties[i].getReadMethod() == null) {
					continue;
				}
				Object value = properties[i].getReadMethod().invoke(bean);
				if (value == null) {
					continue;
				}
				String name = prefix + properties[i].getName();
				Class type = value.getClass();
				if (value instanceof RequestProperty || value instanceof RequestProperty[]) {
					PropertyEditor editor = value instanceof RequestProperty ? new RequestPropertyEditor() : new RequestPropertyArrayEditor();
					editor.setValue(value);
					String text = editor.getAsText();
					if (text != null) {
						parameters.add(new NameValuePair(name, java.net.URLDecoder.decode(text, "UTF-8")));
					}
				} else if (type.isPrimitive() || value instanceof Number || value instanceof Boolean || value instanceof String
						|| value instanceof ConnectionStatusType) {
					parameters.add(new NameValuePair(name, value.toString()));
				} else {
					flatten(name + ".", value, parameters);
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read the request " + bean.getClass().getName() + ": " + e);
		}
	}
}
