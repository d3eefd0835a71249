package nz.co.aldazo.hms2.client.update;

import java.util.regex.Pattern;

import nz.co.aldazo.hms2.exception.UpdateException;

/**
 * The acknowledgement of an update message: which update (type, version,
 * message id) for which mailbox, its status and the errors met. Its content is
 * the fields separated by <code>UpdateConstants.VALUE_SEPARATOR</code>, the
 * errors by <code>UpdateConstants.LIST_SEPARATOR</code>.
 */
public class Acknowledgement {

	private String type;

	private String responseTo;

	private String version;

	private String mailbox;

	private String recipient;

	private String status;

	private String[] errors = new String[0];

	public byte[] getContent() {
		StringBuilder errorText = new StringBuilder();
		for (int i = 0; i < errors.length; i++) {
			if (i > 0) {
				errorText.append(UpdateConstants.LIST_SEPARATOR);
			}
			errorText.append(errors[i].replace(UpdateConstants.VALUE_SEPARATOR, " ").replace(UpdateConstants.LIST_SEPARATOR, ","));
		}
		String separator = UpdateConstants.VALUE_SEPARATOR;
		return (responseTo + separator + mailbox + separator + type + separator + version + separator + status
			+ separator + errorText).getBytes();
	}

	public void parseMessage(byte[] content) throws UpdateException {
		if (content == null) {
			throw new UpdateException("The acknowledgement is empty");
		}
		String[] fields = new String(content).split(Pattern.quote(UpdateConstants.VALUE_SEPARATOR), -1);
		if (fields.length != 6) {
			throw new UpdateException("The acknowledgement has " + fields.length + " fields instead of 6");
		}
		responseTo = fields[0];
		mailbox = fields[1];
		type = fields[2];
		version = fields[3];
		status = fields[4];
		errors = fields[5].length() == 0 ? new String[0] : fields[5].split(Pattern.quote(UpdateConstants.LIST_SEPARATOR));
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getResponseTo() {
		return responseTo;
	}

	public void setResponseTo(String responseTo) {
		this.responseTo = responseTo;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMailbox() {
		return mailbox;
	}

	public void setMailbox(String mailbox) {
		this.mailbox = mailbox;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String[] getErrors() {
		return errors;
	}

	public void setErrors(String[] errors) {
		this.errors = errors;
	}

}
