package nz.co.aldazo.hms2.messaging;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.Utils;

/**
 * The settings of one type of message of a user profile: its folders, processor and processing options. They
 * are user profile settings "messagespec.&lt;name&gt;.&lt;field&gt;" (field in lower case, e.g.
 * messagespec.LAB.applicationtype).
 */
public class MessageSpec {

	public static final String PREFIX = "messagespec.";

	private final String name;

	private final MessageSpecManager messageSpecManager;

	private String acknowledgementDirectory;

	private String acknowledgementErrorDirectory;

	private String acknowledgementUrl;

	private String applicationType;

	private String classnameConverter;

	private String classnameMessageHandler;

	private String classnameWSEndpoint;

	private String deprocessArchiveDirectory;

	private String deprocessDirectory;

	private String deprocessErrorDirectory;

	private String deprocessUrl;

	private long maxFileSize = -1;

	private String messageProcessor;

	private String messageSpecURI;

	private String processArchiveDirectory;

	private String processDirectory;

	private String processErrorDirectory;

	private String[] processorParameters;

	private String recipient;

	private String encryptionInterface;

	private boolean acknowledgementEnabled;

	private boolean compressionEnabled;

	private boolean deprocessArchiveEnabled;

	private boolean encryptionEnabled;

	private boolean interconnectWSEnabled;

	private boolean prefixEnabled;

	private boolean processArchiveEnabled;

	private boolean admin;

	public MessageSpec(String name, MessageSpecManager messageSpecManager) {
		this.name = name;
		this.messageSpecManager = messageSpecManager;
	}

	/**
	 * The spec of that name as the settings hold it.
	 */
	static MessageSpec read(String name, MessageSpecManager manager, Properties properties) {
		MessageSpec spec = new MessageSpec(name, manager);
		String prefix = PREFIX + name + ".";
		spec.acknowledgementDirectory = properties.getProperty(prefix + "acknowledgementdirectory");
		spec.acknowledgementErrorDirectory = properties.getProperty(prefix + "acknowledgementerrordirectory");
		spec.acknowledgementUrl = properties.getProperty(prefix + "acknowledgementurl");
		spec.applicationType = properties.getProperty(prefix + "applicationtype");
		spec.classnameConverter = properties.getProperty(prefix + "classnameconverter");
		spec.classnameMessageHandler = properties.getProperty(prefix + "classnamemessagehandler");
		spec.classnameWSEndpoint = properties.getProperty(prefix + "classnamewsendpoint");
		spec.deprocessArchiveDirectory = properties.getProperty(prefix + "deprocessarchivedirectory");
		spec.deprocessDirectory = properties.getProperty(prefix + "deprocessdirectory");
		spec.deprocessErrorDirectory = properties.getProperty(prefix + "deprocesserrordirectory");
		spec.deprocessUrl = properties.getProperty(prefix + "deprocessurl");
		spec.maxFileSize = Utils.getLongValue(properties.getProperty(prefix + "maxfilesize"), -1);
		spec.messageProcessor = properties.getProperty(prefix + "messageprocessor");
		spec.messageSpecURI = properties.getProperty(prefix + "messagespecuri");
		spec.processArchiveDirectory = properties.getProperty(prefix + "processarchivedirectory");
		spec.processDirectory = properties.getProperty(prefix + "processdirectory");
		spec.processErrorDirectory = properties.getProperty(prefix + "processerrordirectory");
		spec.processorParameters = PropertiesUtils.getPropertyList(properties, prefix + "processorparameters", ";");
		spec.recipient = properties.getProperty(prefix + "recipient");
		spec.encryptionInterface = properties.getProperty(prefix + "encryptioninterface");
		spec.acknowledgementEnabled = Utils.getBooleanValue(properties.getProperty(prefix + "acknowledgementenabled"), false);
		spec.compressionEnabled = Utils.getBooleanValue(properties.getProperty(prefix + "compressionenabled"), false);
		spec.deprocessArchiveEnabled = Utils.getBooleanValue(properties.getProperty(prefix + "deprocessarchiveenabled"), false);
		spec.encryptionEnabled = Utils.getBooleanValue(properties.getProperty(prefix + "encryptionenabled"), false);
		spec.interconnectWSEnabled = Utils.getBooleanValue(properties.getProperty(prefix + "interconnectwsenabled"), false);
		spec.prefixEnabled = Utils.getBooleanValue(properties.getProperty(prefix + "prefixenabled"), false);
		spec.processArchiveEnabled = Utils.getBooleanValue(properties.getProperty(prefix + "processarchiveenabled"), false);
		spec.admin = Utils.getBooleanValue(properties.getProperty(prefix + "admin"), false);
		return spec;
	}

	/**
	 * The settings of this spec.
	 */
	public Properties toProperties() {
		Properties properties = new Properties();
		String prefix = PREFIX + name + ".";
		put(properties, prefix + "acknowledgementdirectory", acknowledgementDirectory);
		put(properties, prefix + "acknowledgementerrordirectory", acknowledgementErrorDirectory);
		put(properties, prefix + "acknowledgementurl", acknowledgementUrl);
		put(properties, prefix + "applicationtype", applicationType);
		put(properties, prefix + "classnameconverter", classnameConverter);
		put(properties, prefix + "classnamemessagehandler", classnameMessageHandler);
		put(properties, prefix + "classnamewsendpoint", classnameWSEndpoint);
		put(properties, prefix + "deprocessarchivedirectory", deprocessArchiveDirectory);
		put(properties, prefix + "deprocessdirectory", deprocessDirectory);
		put(properties, prefix + "deprocesserrordirectory", deprocessErrorDirectory);
		put(properties, prefix + "deprocessurl", deprocessUrl);
		properties.setProperty(prefix + "maxfilesize", String.valueOf(maxFileSize));
		put(properties, prefix + "messageprocessor", messageProcessor);
		put(properties, prefix + "messagespecuri", messageSpecURI);
		put(properties, prefix + "processarchivedirectory", processArchiveDirectory);
		put(properties, prefix + "processdirectory", processDirectory);
		put(properties, prefix + "processerrordirectory", processErrorDirectory);
		if (processorParameters != null) {
			properties.setProperty(prefix + "processorparameters", StringUtils.join(processorParameters, ";"));
		}
		put(properties, prefix + "recipient", recipient);
		put(properties, prefix + "encryptioninterface", encryptionInterface);
		properties.setProperty(prefix + "acknowledgementenabled", String.valueOf(acknowledgementEnabled));
		properties.setProperty(prefix + "compressionenabled", String.valueOf(compressionEnabled));
		properties.setProperty(prefix + "deprocessarchiveenabled", String.valueOf(deprocessArchiveEnabled));
		properties.setProperty(prefix + "encryptionenabled", String.valueOf(encryptionEnabled));
		properties.setProperty(prefix + "interconnectwsenabled", String.valueOf(interconnectWSEnabled));
		properties.setProperty(prefix + "prefixenabled", String.valueOf(prefixEnabled));
		properties.setProperty(prefix + "processarchiveenabled", String.valueOf(processArchiveEnabled));
		properties.setProperty(prefix + "admin", String.valueOf(admin));
		return properties;
	}

	private static void put(Properties properties, String key, String value) {
		if (value != null) {
			properties.setProperty(key, value);
		}
	}

	public String getName() {
		return name;
	}

	public MessageSpecManager getMessageSpecManager() {
		return messageSpecManager;
	}

	public String getAcknowledgementDirectory() {
		return acknowledgementDirectory;
	}

	public void setAcknowledgementDirectory(String acknowledgementDirectory) {
		this.acknowledgementDirectory = acknowledgementDirectory;
	}

	public String getAcknowledgementErrorDirectory() {
		return acknowledgementErrorDirectory;
	}

	public void setAcknowledgementErrorDirectory(String acknowledgementErrorDirectory) {
		this.acknowledgementErrorDirectory = acknowledgementErrorDirectory;
	}

	public String getAcknowledgementUrl() {
		return acknowledgementUrl;
	}

	public String getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public String getClassnameConverter() {
		return classnameConverter;
	}

	public String getClassnameMessageHandler() {
		return classnameMessageHandler;
	}

	public String getClassnameWSEndpoint() {
		return classnameWSEndpoint;
	}

	public String getDeprocessArchiveDirectory() {
		return deprocessArchiveDirectory;
	}

	public String getDeprocessDirectory() {
		return deprocessDirectory;
	}

	public void setDeprocessDirectory(String deprocessDirectory) {
		this.deprocessDirectory = deprocessDirectory;
	}

	public String getDeprocessErrorDirectory() {
		return deprocessErrorDirectory;
	}

	public void setDeprocessErrorDirectory(String deprocessErrorDirectory) {
		this.deprocessErrorDirectory = deprocessErrorDirectory;
	}

	public String getDeprocessUrl() {
		return deprocessUrl;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public String getMessageProcessor() {
		return messageProcessor;
	}

	public void setMessageProcessor(String messageProcessor) {
		this.messageProcessor = messageProcessor;
	}

	public String getMessageSpecURI() {
		return messageSpecURI;
	}

	public String getProcessArchiveDirectory() {
		return processArchiveDirectory;
	}

	public String getProcessDirectory() {
		return processDirectory;
	}

	public void setProcessDirectory(String processDirectory) {
		this.processDirectory = processDirectory;
	}

	public String getProcessErrorDirectory() {
		return processErrorDirectory;
	}

	public void setProcessErrorDirectory(String processErrorDirectory) {
		this.processErrorDirectory = processErrorDirectory;
	}

	public String[] getProcessorParameters() {
		return processorParameters;
	}

	public void setProcessorParameters(String[] processorParameters) {
		this.processorParameters = processorParameters;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getEncryptionInterface() {
		return encryptionInterface;
	}

	public boolean isAcknowledgementEnabled() {
		return acknowledgementEnabled;
	}

	public void setAcknowledgementEnabled(boolean acknowledgementEnabled) {
		this.acknowledgementEnabled = acknowledgementEnabled;
	}

	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public boolean isDeprocessArchiveEnabled() {
		return deprocessArchiveEnabled;
	}

	public boolean isEncryptionEnabled() {
		return encryptionEnabled;
	}

	public void setEncryptionEnabled(boolean encryptionEnabled) {
		this.encryptionEnabled = encryptionEnabled;
	}

	public boolean isInterconnectWSEnabled() {
		return interconnectWSEnabled;
	}

	public boolean isPrefixEnabled() {
		return prefixEnabled;
	}

	public void setPrefixEnabled(boolean prefixEnabled) {
		this.prefixEnabled = prefixEnabled;
	}

	public boolean isProcessArchiveEnabled() {
		return processArchiveEnabled;
	}

	public boolean isAdmin() {
		return admin;
	}
}
