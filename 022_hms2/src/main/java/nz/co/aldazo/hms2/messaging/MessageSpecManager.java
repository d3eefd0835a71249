package nz.co.aldazo.hms2.messaging;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.exception.ConstructionException;
import nz.co.aldazo.hms2.exception.ProfileException;
import nz.co.aldazo.hms2.processor.MessageProcessor;

/**
 * The message specs and the messaging folders of a user profile. The setting "messagespecs" lists the spec
 * names; the folders are the settings "directory.&lt;folder&gt;" (default: the folder of that name under
 * "&lt;profile name&gt;" in the HMS home).
 */
public class MessageSpecManager {

	public static final String MESSAGE_SPECS = "messagespecs";

	public static final String DIRECTORY = "directory.";

	public static final String HTTP_RECEIVE_ENABLED = "httpreceive.enabled";

	private final UserProfile userProfile;

	private final List<MessageSpec> messageSpecs = new ArrayList<MessageSpec>();

	private final Map<MessageSpec, MessageProcessor> processors = new HashMap<MessageSpec, MessageProcessor>();

	private boolean sharingProcessor;

	public MessageSpecManager(UserProfile userProfile) {
		this.userProfile = userProfile;
		Properties settings = userProfile.getProfileSettings(ProfileConstants.ALL_SETTINGS);
		String[] names = PropertiesUtils.getPropertyList(settings, MESSAGE_SPECS, ",");
		for (int i = 0; i < names.length; i++) {
			messageSpecs.add(MessageSpec.read(names[i], this, settings));
		}
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public synchronized MessageSpec[] getMessageSpecs() {
		return messageSpecs.toArray(new MessageSpec[messageSpecs.size()]);
	}

	public MessageSpec getMessageSpecByName(String name) {
		MessageSpec[] specs = getMessageSpecs();
		for (int i = 0; i < specs.length; i++) {
			if (specs[i].getName().equals(name)) {
				return specs[i];
			}
		}
		return null;
	}

	public MessageSpec getMessageSpecByType(String applicationType) {
		MessageSpec[] specs = getMessageSpecs();
		for (int i = 0; i < specs.length; i++) {
			if (!specs[i].isAdmin() && applicationType != null && applicationType.equalsIgnoreCase(specs[i].getApplicationType())) {
				return specs[i];
			}
		}
		return null;
	}

	public MessageSpec getMessageSpecByURI(String uri) {
		MessageSpec[] specs = getMessageSpecs();
		for (int i = 0; i < specs.length; i++) {
			if (uri != null && uri.equals(specs[i].getMessageSpecURI())) {
				return specs[i];
			}
		}
		return null;
	}

	/** The specs of the administration messages (setting "messagespec.&lt;name&gt;.admin=true"). */
	public MessageSpec[] getAdminMessageSpecs() {
		List<MessageSpec> admin = new ArrayList<MessageSpec>();
		MessageSpec[] specs = getMessageSpecs();
		for (int i = 0; i < specs.length; i++) {
			if (specs[i].isAdmin()) {
				admin.add(specs[i]);
			}
		}
		return admin.toArray(new MessageSpec[admin.size()]);
	}

	public MessageSpec getAdminMessageSpec(String applicationType) {
		MessageSpec[] specs = getAdminMessageSpecs();
		for (int i = 0; i < specs.length; i++) {
			if (applicationType != null && applicationType.equalsIgnoreCase(specs[i].getApplicationType())) {
				return specs[i];
			}
		}
		return null;
	}

	/**
	 * Adds the spec (replacing one of the same name) and puts it into the user profile settings.
	 */
	public synchronized void addMessageSpec(MessageSpec spec) {
		MessageSpec old = getMessageSpecByName(spec.getName());
		if (old != null) {
			messageSpecs.remove(old);
			processors.remove(old);
		}
		messageSpecs.add(spec);
		Properties properties = spec.toProperties();
		properties.setProperty(MESSAGE_SPECS, names());
		userProfile.setProfileSettings(properties);
	}

	public synchronized void removeMessageSpec(MessageSpec spec) {
		messageSpecs.remove(spec);
		processors.remove(spec);
		userProfile.setProfileSetting(MESSAGE_SPECS, names());
	}

	private String names() {
		List<String> names = new ArrayList<String>();
		for (MessageSpec spec : messageSpecs) {
			names.add(spec.getName());
		}
		return StringUtils.join(names, ",");
	}

	public void setSharingProcessor(boolean sharingProcessor) {
		this.sharingProcessor = sharingProcessor;
	}

	/**
	 * The processor named by the spec ({@link MessageProcessor} when it names none), created with the spec.
	 * When processors are shared, each spec keeps one.
	 */
	public synchronized MessageProcessor createMessageProcessor(MessageSpec spec) throws ConstructionException {
		if (sharingProcessor && processors.containsKey(spec)) {
			return processors.get(spec);
		}
		String className = spec.getMessageProcessor();
		MessageProcessor processor;
		if (className == null || className.trim().length() == 0) {
			processor = new MessageProcessor(spec);
		} else {
			try {
				processor = (MessageProcessor) Class.forName(className.trim()).getConstructor(MessageSpec.class).newInstance(spec);
			} catch (Exception e) {
				throw new ConstructionException("Cannot create the message processor " + className + " of " + spec.getName(), e);
			}
		}
		if (sharingProcessor) {
			processors.put(spec, processor);
		}
		return processor;
	}

	/**
	 * Accepts the message files of the process folder of the spec: plain files that are not hidden and not
	 * still being written (".tmp").
	 */
	public FileFilter createMessageFilter(MessageSpec spec) {
		return new FileFilter() {
			public boolean accept(File file) {
				return file.isFile() && !file.isHidden() && !file.getName().endsWith(".tmp");
			}
		};
	}

	public boolean isHttpReceiveTaskEnabled() {
		return Utils.getBooleanValue(userProfile.getProfileSetting(HTTP_RECEIVE_ENABLED), false);
	}

	private String directory(String name) {
		String value = userProfile.getProfileSetting(DIRECTORY + name);
		if (value == null || value.trim().length() == 0) {
			return userProfile.getName() + File.separator + name;
		}
		return value.trim();
	}

	public String getSendDirectory() {
		return directory("send");
	}

	public String getSendErrorDirectory() {
		return directory("senderror");
	}

	public String getHttpSendDirectory() {
		return directory("httpsend");
	}

	public String getHttpSendErrorDirectory() {
		return directory("httpsenderror");
	}

	public String getReceiveDirectory() {
		return directory("receive");
	}

	public String getReceiveErrorDirectory() {
		return directory("receiveerror");
	}

	public String getReceivePendingDirectory() {
		return directory("receivepending");
	}

	public String getReceiveDownloadDirectory() {
		return directory("receivedownload");
	}

	public String getReceiveDownloadErrorDirectory() {
		return directory("receivedownloaderror");
	}

	public String getReceiveUploadDirectory() {
		return directory("receiveupload");
	}

	public String getReceiveUploadErrorDirectory() {
		return directory("receiveuploaderror");
	}
}
