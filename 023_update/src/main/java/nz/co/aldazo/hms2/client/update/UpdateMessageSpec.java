/*
 * Holds the settings for one named kind of update message: its recipient, application type,
 * processor name and parameters, the process and deprocess directories with their error
 * directories, and four feature flags. The name is required at construction and cannot be changed
 * afterwards. Every other field is set and read through plain setters and getters with no checks.
 * The class is Serializable, so an instance can be written out and read back with these values.
 */
package nz.co.aldazo.hms2.client.update;

import java.io.Serializable;

import nz.co.aldazo.hms2.Parameters;

/**
 * Specification of an update message.
 */
public class UpdateMessageSpec implements Serializable {
	/**
	 * Globally unique ID for this class, so that it can be serialised.
	 */
	private static final long serialVersionUID = -4135305353103129307L;
	
	/**
	 * Fixed by the constructor; there is no setter, so the name stays the same for the life of the
	 * instance.
	 */
	private String name;
	private String recipient;
	private String applicationType;
	
	private String messageProcessor;
	/**
	 * The setter and getter pass the array reference itself, so a caller who changes the array's
	 * elements changes this spec as well.
	 */
	private String[] processorParameters;
	
	private String processDirectory;
	private String processErrorDirectory;
	
	private String deprocessDirectory;
	private String deprocessErrorDirectory;
	
	/**
	 * These four flags start as true and stay on unless a setter turns them off.
	 */
	private boolean encryptionEnabled = true;
	private boolean compressionEnabled = true;
	private boolean acknowledgementEnabled = true;
	
	private boolean prefixEnabled = true;

	public UpdateMessageSpec(String name) {
		// The name is handed to Parameters.checkEmptyString, with nameCheckText as its label,
		// before it is stored.
		Parameters.checkEmptyString(name, nameCheckText);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public String getApplicationType() {
		return applicationType;
	}
	
	public void setMessageProcessor(String messageProcessor) {
		this.messageProcessor = messageProcessor;
	}
	
	public String getMessageProcessor() {
		return messageProcessor;
	}
	
	public void setProcessorParameters(String[] processorParameters) {
		this.processorParameters = processorParameters;
	}
	
	public String[] getProcessorParameters() {
		return processorParameters;
	}

	public void setProcessDirectory(String processDirectory) {
		this.processDirectory = processDirectory;
	}

	public String getProcessDirectory() {
		return processDirectory;
	}
	
	public void setProcessErrorDirectory(String processErrorDirectory) {
		this.processErrorDirectory = processErrorDirectory;
	}

	public String getProcessErrorDirectory() {
		return processErrorDirectory;
	}

	public void setDeprocessDirectory(String deprocessDirectory) {
		this.deprocessDirectory = deprocessDirectory;
	}

	public String getDeprocessDirectory() {
		return deprocessDirectory;
	}

	public void setDeprocessErrorDirectory(String deprocessErrorDirectory) {
		this.deprocessErrorDirectory = deprocessErrorDirectory;
	}

	public String getDeprocessErrorDirectory() {
		return deprocessErrorDirectory;
	}

	public void setEncryptionEnabled(boolean encryptionEnabled) {
		this.encryptionEnabled = encryptionEnabled;
	}

	public boolean isEncryptionEnabled() {
		return encryptionEnabled;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public void setAcknowledgementEnabled(boolean acknowledgementEnabled) {
		this.acknowledgementEnabled = acknowledgementEnabled;
	}

	public boolean isAcknowledgementEnabled() {
		return acknowledgementEnabled;
	}

	public void setPrefixEnabled(boolean prefixEnabled) {
		this.prefixEnabled = prefixEnabled;
	}

	public boolean isPrefixEnabled() {
		return prefixEnabled;
	}
	
	/**
	 * Static, so it is not part of the serialised state; the static block sets it when the class
	 * loads, before any constructor runs.
	 */
	private static final String nameCheckText;
	static {
		nameCheckText = "name";
	}
}
