package nz.co.aldazo.hms2.connection.global.request;

/**
 * A value of a request to the connection service; its text is the value as it is sent.
 */
public class RequestProperty {

	private final String value;

	public RequestProperty(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
