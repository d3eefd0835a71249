package nz.co.aldazo.hms2.exception;

/**
 * A server could not be reached over the named connection type.
 */
public class ConnectivityException extends HMSException {
	private static final long serialVersionUID = 1L;

	private final String serverUri;

	private final String connectionType;

	public ConnectivityException(String message, String serverUri, String connectionType, Throwable cause) {
		super(message, cause);
		this.serverUri = serverUri;
		this.connectionType = connectionType;
	}

	public String getServerUri() {
		return serverUri;
	}

	public String getConnectionType() {
		return connectionType;
	}
}
