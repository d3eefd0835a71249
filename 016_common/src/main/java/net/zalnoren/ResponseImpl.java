package net.zalnoren;

/**
 * Plain response: a code (see {@link ResponseCodeConstants}) and a message.
 */
public class ResponseImpl implements IResponse {

	private static final long serialVersionUID = 1L;

	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
