/*
 * Writes messages either to a file destination, through the inherited default store, or to an http
 * destination, through a web-service endpoint. The converter, web-service service and message
 * handler are supplied through setters and must all be set before any http store. For each http
 * send, the code links them together, converts the message proxy into an endpoint request and
 * sends it. It then unlinks the store and profile in a finally block. The store method turns every
 * failure from either path into a message-store exception subtype.
 */
package net.zalnoren.hms.endpoint.ws;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ConfigurationException;
import nz.co.aldazo.hms2.exception.ConfigurationMessageStoreException;
import nz.co.aldazo.hms2.exception.ConversionMessageStoreException;
import nz.co.aldazo.hms2.exception.InterconnectMessageStoreException;
import nz.co.aldazo.hms2.exception.InvalidMessageStoreException;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.exception.ServiceUnavailableMessageStoreWriteException;
import nz.co.aldazo.hms2.exception.TemporaryMessageStoreWriteException;
import nz.co.aldazo.hms2.exception.TimeoutMessageStoreWriteException;
import nz.co.aldazo.hms2.exception.UnexpectedMessageStoreException;
import nz.co.aldazo.hms2.messaging.DefaultMessageStore;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;

public class InterconnectMessageStore extends DefaultMessageStore {

	/**
	 * Must be non-null before an http store, or send fails with OperationFailedException; the same
	 * holds for the next two fields.
	 */
	private IHMSEndpointWSService wsService;

	private IHMSEndpointMessageConverter converter;

	private IHMSEndpointMessageHandler messageHandler;

	/**
	 * @param profile
	 * @throws Exception
	 */
	public InterconnectMessageStore(UserProfile profile) throws Exception {

		super(profile);

	}

	/**
	 * @param converter2
	 */
	public void setIHMSEndpointMessageConverter(IHMSEndpointMessageConverter converter2) {
		// A handler that already has a converter keeps its own, because send only hands this one
		// over when the handler's converter is null.
		this.converter = converter2;

	}

	public IHMSEndpointMessageConverter getIHMSEndpointMessageConverter() {
		return converter;
	}

	/**
	 * @param messageServer
	 */
	public void setIHMSEndpointWSService(IHMSEndpointWSService messageServer) {
		this.wsService = messageServer;
	}

	public IHMSEndpointWSService getIHMSEndpointWSService() {
		return wsService;
	}

	/**
	 * @param messageHandler
	 */
	public void setIHMSEndpointMessageHandler(IHMSEndpointMessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	public IHMSEndpointMessageHandler getIHMSEndpointMessageHandler() {
		return messageHandler;
	}

	public URL convertToURL(String folder, String msgName) throws MalformedURLException {
		Parameters.checkEmptyString(folder, "destination");
		Parameters.checkEmptyString(msgName, "file");

		try {
			if (folder.startsWith("file"))
				return new URL(folder + File.separator + msgName);
			else
				return new URL(folder);
		}
		// Fall back to the default message store's URL conversion
		catch (MalformedURLException urle) {
			// Only a malformed URL falls back to the parent conversion; any other exception
			// becomes the MalformedURLException below.
			return super.convertToURL(folder, msgName);

		} catch (Exception e) {
			if (Debug.isDebugMode(this)) {
				Debug.debug("DefaultMessageStore.convertToURL(): failed to construct a URL.", e);
			}
			throw new MalformedURLException("Error occurred while converting a URL to a file");
		}
	}

	public void store(MessageProxy proxy, URL folder) throws MessageStoreException {
		try {
			// The protocol is compared case-insensitively, and only "file" and "http" are
			// accepted, so "https" reaches the unsupported-protocol branch.
			if (folder.getProtocol().equalsIgnoreCase("file")) {
				super.store(proxy, folder);
			} else if (folder.getProtocol().equalsIgnoreCase("http")) {
				send(proxy, folder);
			} else {
				throw new OperationFailedException("The destination protocol ["
						+ folder.getProtocol() + "] is not supported.");
			}

		} catch (UnableToSendError urse) {
			// The send-error subtypes are tested in this order and the first match decides the
			// exception; any other UnableToSendError becomes an InterconnectMessageStoreException.
			if (urse instanceof TemporaryError)
				throw new TemporaryMessageStoreWriteException(urse.getMessage(), urse);
			else if (urse instanceof TimeoutError)
				throw new TimeoutMessageStoreWriteException(urse.getMessage(), urse);
			else if (urse instanceof ServiceUnavailableError) {
				throw new ServiceUnavailableMessageStoreWriteException(urse.getMessage(), urse);

			} else
				throw new InterconnectMessageStoreException(urse.getMessage(), urse);

		} catch (ConfiguredServiceError e) {
			throw new ConfigurationMessageStoreException(e.getMessage(), e);
		} catch (OperationFailedException e) {
			throw new InterconnectMessageStoreException(e.getMessage(), e);
		} catch (UnexpectedSoftwareError e) {
			// The flag saying a NACK was returned and stored is copied onto the store exception,
			// and the same happens for invalid messages.
			throw new UnexpectedMessageStoreException(e.getMessage(), e, e.isNackReturnedAndStored());
		} catch (InvalidMessageError e) {
			throw new InvalidMessageStoreException(e.getMessage(), e, e.isNackReturnedAndStored());
		} catch (ConfigurationException e) {
			throw new ConfigurationMessageStoreException(e.getMessage(), e);
		} catch (ConversionToEndpointError e) {
			throw new ConversionMessageStoreException(e.getMessage(), e);
		} catch (MessageStoreException e) {
			// A store exception from the file path is rewrapped as a base MessageStoreException.
			throw new MessageStoreException(e.getMessage(), e);
		} catch (Throwable e) {
			// Anything not caught above, including runtime errors, is reported as an interconnect
			// failure.
			throw new InterconnectMessageStoreException(e.getMessage(), e);
		}
	}

	/**
	 * Checks run in a fixed order: proxy, application type, spec manager, message spec,
	 * web-service flag, converter, service, handler. The first failure throws before any shared
	 * object is changed.
	 */
	private void send(MessageProxy proxy, URL destination) throws OperationFailedException,
			UnableToSendError, UnexpectedSoftwareError, ConversionToEndpointError,
			ConfigurationException, InvalidMessageError {

		if (proxy == null)
			throw new OperationFailedException("The message proxy is null.");

		// An application type made only of whitespace counts as empty.
		if (proxy.getApplicationType() == null || proxy.getApplicationType().trim().length() == 0)
			throw new OperationFailedException(
					"The message proxy's application type is null or empty.");

		// Check messageSpec is configured
		MessageSpecManager manager = userProfile.getMessageSpecManager();
		if (manager == null)
			throw new OperationFailedException("The user profile's messageSpecManager is null.");

		MessageSpec msgspec = manager.getMessageSpecByType(proxy.getApplicationType());

		if (msgspec == null)
			throw new OperationFailedException("The message type [" + proxy.getApplicationType()
					+ "] is not configued in user profile.");

		// Raised as ConfigurationException, which store turns into a
		// ConfigurationMessageStoreException.
		if (!msgspec.isInterconnectWSEnabled())
			throw new ConfigurationException(
					"The interconnect web service is not enabled or not available for this message type ["
							+ proxy.getApplicationType() + "]");

		// Converter
		if (converter == null)
			throw new OperationFailedException("The converter has not been set.");

		// End Point
		if (wsService == null)
			throw new OperationFailedException("The webservice end-point has not been set.");

		// Message Handler
		if (messageHandler == null)
			throw new OperationFailedException("The webservice message handler has not been set.");

		// (Re)Set Converter to Message Handler
		if (messageHandler.getIHMSEndpointMessageConverter() == null) {
			// The converter is set only when the handler has none, and the finally block does not
			// clear it.
			messageHandler.setIHMSEndpointMessageConverter(converter);
		}
		// (Re)Set the WS Message Handler to End Point
		wsService.setIHMSEndpointMessageHandler(messageHandler);
		// (Re)Set the Message Store to Message Handler
		messageHandler.setDefaultMessageStore(this);
		// (Re)Set the User Profile
		wsService.setUserProfile(userProfile);
		// The handler holds this store, and the service holds the handler and profile, only for
		// the length of the conversion and send.
		try {
			// Convert the MessageProxy to Endpoint Request Message.
			IHMSEndpointRequestMessage endpointreq = converter
					.convertToHMSEndPointRequestMessage(getUserProfile(), proxy);

			// Send the Endpoint Request Message to Endpoint Interface/Services.
			wsService.send(endpointreq, destination);

		} catch (UnableToSendError e) {

			// These errors are rethrown unchanged so that store can map them.
			// ConversionToEndpointError and ConfigurationException pass through on the method's
			// throws clause.
			throw e;

		} catch (UnexpectedSoftwareError e) {
			throw e;
		} catch (InvalidMessageError e) {
			throw e;
		}

		finally {
			// Reset the Services
			wsService.setIHMSEndpointMessageHandler(null);
			// These three resets run even when conversion or sending throws, so the shared service
			// and handler keep no reference to this store or profile afterward.
			messageHandler.setDefaultMessageStore(null);
			wsService.setUserProfile(null);
		}
	}

}
