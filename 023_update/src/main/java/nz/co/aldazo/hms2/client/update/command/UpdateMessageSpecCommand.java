/*
 * Updates one named message spec in every user profile returned by SystemProfile, applying only
 * the parameters given a non-empty value and leaving the rest unchanged. For each profile, execute
 * first records the spec as UpdateUtils returns it and whether each of the four directories
 * already existed. It then creates any missing directory under that profile's base directory,
 * writes the updated spec into the profile settings and stores the profile. undo uses those
 * per-profile records to put each recorded spec back and remove directories execute created, so it
 * relies on execute having run earlier on the same instance.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.update.UpdateConstants;
import nz.co.aldazo.hms2.client.update.UpdateMessageSpec;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;
import nz.co.aldazo.hms2.messaging.MessageSpec;

public class UpdateMessageSpecCommand extends AbstractCommand {

	private static final long serialVersionUID = 21284066551446374L;

	/**
	 * Per-profile specs as UpdateUtils returned them before any setter ran, indexed like
	 * SystemProfile.getUserProfiles(); undo hands them back to UpdateUtils.setMessageSpec. A null
	 * entry means that profile was never reached.
	 */
	private UpdateMessageSpec[] messageSpecs;
	
	/**
	 * In this and the next three arrays, true means the directory was already present as a
	 * directory, so undo must leave it alone; false means execute created it or the parameter was
	 * empty.
	 */
	private boolean[] deprocessDirectoryExisted;
	
	private boolean[] deprocessErrorDirectoryExisted;
	
	private boolean[] processDirectoryExisted;
	
	private boolean[] processErrorDirectoryExisted;
	
	/**
	 * Scratch value reassigned for each profile in both execute and undo; it carries no state
	 * between the two calls.
	 */
	private String baseDirectory;

	/**
	 * Message fragments and parameter names looked up by index, so reordering entries silently
	 * changes parameter names and error texts; index 3 is "true" and index 10 is "false".
	 */
	private final static String[] messageStrings;

	static {
		messageStrings = new String[] {
			"UpdateMessageSpec",
			"Compression",
			"DeprocessErrorDirectory",
			"true",
			"ProcessErrorDirectory",
			"Encryption",
			"ProcessDirectory",
			"Recipient",
			"MessageProcessor",
			"DeprocessDirectory",
			"false",
			"hms.server.updater",
			"ApplicationType",
			"Prefix",
			"Name",
			"ProcessorParameters",
			"Acknowledgement",
			"Not a directory: ",
			"Not a directory: ",
			"Could not store the profile of ",
			"Could not create directory ",
			"There is no message spec ",
			"Could not create directory ",
			"",
			"",
			" to update",
			" for message spec ",
			" after updating message spec ",
			"Could not create directory ",
			"Could not create directory ",
			"",
			"Not a directory: ",
			"Not a directory: ",
			"",
			"Could not restore message spec ",
			" in the profile of " };
	}

	public UpdateMessageSpecCommand() throws CommandException {
		super();
		// Builds the 13 named, empty parameter slots that populateCommandParameters and
		// validateParameters index by position.
		commandParameters = createNewCommandParameters();
	}
	
	public UpdateMessageSpecCommand(String[] parameters) throws CommandException {
		this();
		populateCommandParameters(parameters);
	}

	@Override
	public void validateParameters() throws CommandException {
		// Only the spec name is required; the flags at 1, 2, 7 and 9 may be empty, meaning leave
		// that setting unchanged.
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
		checkParameterFieldIsTrueFalseOrEmpty(commandParameters, 1);
		checkParameterFieldIsTrueFalseOrEmpty(commandParameters, 2);
		checkParameterFieldIsTrueFalseOrEmpty(commandParameters, 7);
		checkParameterFieldIsTrueFalseOrEmpty(commandParameters, 9);
	}
	
	@Override
	public void execute() throws CommandException {
		UserProfile[] userProfiles;
		MessageSpec messageSpec;
		File messageSpecDirectory;
		String[] baseDirectorys;
		
		validateParameters();
		
		userProfiles = SystemProfile.getUserProfiles();
		// All five arrays are sized to the profile count so index i in undo refers to the same
		// profile as in execute.
		messageSpecs = new UpdateMessageSpec[userProfiles.length];
		deprocessDirectoryExisted = new boolean[userProfiles.length];
		deprocessErrorDirectoryExisted = new boolean[userProfiles.length];
		processDirectoryExisted = new boolean[userProfiles.length];
		processErrorDirectoryExisted = new boolean[userProfiles.length];
		
		baseDirectorys = Environment.BASE_DIRECTORYS;

		for (int i = 0; i < userProfiles.length; i++) {
			UserProfile userProfile = userProfiles[i];
			// A missing spec aborts the whole command, e.g. "There is no message spec X to
			// update"; profiles before this one have already been stored by then.
			messageSpecs[i] = UpdateUtils.getMessageSpecByName(commandParameters[0].getValue(), userProfile);
			if (messageSpecs[i] == null) {
				throw new CommandException(messageStrings[21] + commandParameters[0].getValue() + messageStrings[25]);
			}
			// This is a separate lookup from the one stored in messageSpecs[i], and the setters
			// below act on it.
			messageSpec = userProfile.getMessageSpecManager().getMessageSpecByName(commandParameters[0].getValue());
			// Tri-state flag: empty keeps the current value, "true" in any case enables, and
			// anything else disables, which validation limits to "false".
			if (commandParameters[1].getValue() != null && !commandParameters[1].getValue().equals("")) {
				if (commandParameters[1].getValue().equalsIgnoreCase(messageStrings[3])) {
					messageSpec.setAcknowledgementEnabled(true);
				} else {
					messageSpec.setAcknowledgementEnabled(false);
				}
			}
			if (commandParameters[2].getValue() != null && !commandParameters[2].getValue().equals("")) {
				if (commandParameters[2].getValue().equalsIgnoreCase(messageStrings[3])) {
					messageSpec.setCompressionEnabled(true);
				} else {
					messageSpec.setCompressionEnabled(false);
				}
			}
			if (commandParameters[3].getValue() != null && !commandParameters[3].getValue().equals("")) {
				// With one base directory per profile, profile i uses entry i; otherwise every
				// profile uses entry 0. For example, three profiles and three entries give profile
				// 2 baseDirectorys[2], while three profiles and one entry all use
				// baseDirectorys[0].
				baseDirectory = baseDirectorys[baseDirectorys.length == userProfiles.length ? i : 0];
				// The normalised value is written back into the parameter so that undo rebuilds
				// the same path; the rewrite changes nothing on later profiles, since the value is
				// already normalised.
				commandParameters[3].setValue(commandParameters[3].getValue().replace('\\', '/'));
				// Leading slashes are removed so the path stays relative to the base directory,
				// e.g. "\\in\\x" becomes "/in/x" and then "in/x".
				while (commandParameters[3].getValue().startsWith("/")) {
					commandParameters[3].setValue(commandParameters[3].getValue().substring(1, commandParameters[3].getValue().length()));
				}
				String directoryPath = baseDirectory + "/" + commandParameters[3].getValue();
				messageSpec.setDeprocessDirectory(directoryPath);
				messageSpecDirectory = FileUtils.getFixedPath(directoryPath);
				// mkdirs also creates missing parents, but undo deletes only the leaf directory.
				if (!messageSpecDirectory.exists()) {
					if (!messageSpecDirectory.mkdirs()) {
						throw new CommandException(messageStrings[29] + messageSpecDirectory.getAbsolutePath() + messageStrings[26] + commandParameters[0].getValue() + messageStrings[30]);
					}
				} else {
					// An existing plain file at the path is an error rather than something to
					// replace.
					if (messageSpecDirectory.isFile()) {
						throw new CommandException(messageStrings[31] + messageSpecDirectory.getAbsolutePath() + messageStrings[26] + commandParameters[0].getValue()
								+ messageStrings[24]);
					}
					// Set only for an existing directory, so undo leaves it in place.
					deprocessDirectoryExisted[i] = true;
				}
			}
			if (commandParameters[4].getValue() != null && !commandParameters[4].getValue().equals("")) {
				baseDirectory = baseDirectorys[baseDirectorys.length == userProfiles.length ? i : 0];
				commandParameters[4].setValue(commandParameters[4].getValue().replace('\\', '/'));
				while (commandParameters[4].getValue().startsWith("/")) {
					commandParameters[4].setValue(commandParameters[4].getValue().substring(1, commandParameters[4].getValue().length()));
				}
				String directoryPath = baseDirectory + "/" + commandParameters[4].getValue();
				messageSpec.setDeprocessErrorDirectory(directoryPath);
				messageSpecDirectory = FileUtils.getFixedPath(directoryPath);
				if (!messageSpecDirectory.exists()) {
					if (!messageSpecDirectory.mkdirs()) {
						throw new CommandException(messageStrings[28] + messageSpecDirectory.getAbsolutePath() + messageStrings[26] + commandParameters[0].getValue() + messageStrings[30]);
					}
				} else {
					if (messageSpecDirectory.isFile()) {
						throw new CommandException(messageStrings[32] + messageSpecDirectory.getAbsolutePath() + messageStrings[26] + commandParameters[0].getValue()
								+ messageStrings[24]);
					}
					deprocessErrorDirectoryExisted[i] = true;
				}
			}
			if (commandParameters[5].getValue() != null && !commandParameters[5].getValue().equals("")) {
				baseDirectory = baseDirectorys[baseDirectorys.length == userProfiles.length ? i : 0];
				commandParameters[5].setValue(commandParameters[5].getValue().replace('\\', '/'));
				while (commandParameters[5].getValue().startsWith("/")) {
					commandParameters[5].setValue(commandParameters[5].getValue().substring(1, commandParameters[5].getValue().length()));
				}
				String directoryPath = baseDirectory + "/" + commandParameters[5].getValue();
				messageSpec.setProcessDirectory(directoryPath);
				messageSpecDirectory = FileUtils.getFixedPath(directoryPath);
				if (!messageSpecDirectory.exists()) {
					if (!messageSpecDirectory.mkdirs()) {
						throw new CommandException(messageStrings[22] + messageSpecDirectory.getAbsolutePath() + messageStrings[26] + commandParameters[0].getValue() + messageStrings[30]);
					}
				} else {
					if (messageSpecDirectory.isFile()) {
						throw new CommandException(messageStrings[18] + messageSpecDirectory.getAbsolutePath() + messageStrings[26] + commandParameters[0].getValue() + messageStrings[24]);
					}
					processDirectoryExisted[i] = true;
				}
			}
			if (commandParameters[6].getValue() != null && !commandParameters[6].getValue().equals("")) {
				baseDirectory = baseDirectorys[baseDirectorys.length == userProfiles.length ? i : 0];
				commandParameters[6].setValue(commandParameters[6].getValue().replace('\\', '/'));
				while (commandParameters[6].getValue().startsWith("/")) {
					commandParameters[6].setValue(commandParameters[6].getValue().substring(1, commandParameters[6].getValue().length()));
				}
				String directoryPath = baseDirectory + "/" + commandParameters[6].getValue();
				messageSpec.setProcessErrorDirectory(directoryPath);
				messageSpecDirectory = FileUtils.getFixedPath(directoryPath);
				if (!messageSpecDirectory.exists()) {
					if (!messageSpecDirectory.mkdirs()) {
						throw new CommandException(messageStrings[20] + messageSpecDirectory.getAbsolutePath() + messageStrings[26] + commandParameters[0].getValue() + messageStrings[30]);
					}
				} else {
					if (messageSpecDirectory.isFile()) {
						throw new CommandException(messageStrings[17] + messageSpecDirectory.getAbsolutePath() + messageStrings[26] + commandParameters[0].getValue() + messageStrings[24]);
					}
					processErrorDirectoryExisted[i] = true;
				}
			}
			if (commandParameters[7].getValue() != null && !commandParameters[7].getValue().equals("")) {
				if (commandParameters[7].getValue().equalsIgnoreCase(messageStrings[3])) {
					messageSpec.setEncryptionEnabled(true);
				} else {
					messageSpec.setEncryptionEnabled(false);
				}
			}
			if (commandParameters[8].getValue() != null && !commandParameters[8].getValue().equals("")) {
				messageSpec.setApplicationType(commandParameters[8].getValue());
			}
			if (commandParameters[9].getValue() != null && !commandParameters[9].getValue().equals("")) {
				if (commandParameters[9].getValue().equalsIgnoreCase(messageStrings[3])) {
					messageSpec.setPrefixEnabled(true);
				} else {
					messageSpec.setPrefixEnabled(false);
				}
			}
			if (commandParameters[10].getValue() != null && !commandParameters[10].getValue().equals("")) {
				messageSpec.setMessageProcessor((commandParameters[10].getValue()));
			}
			if (commandParameters[11].getValue() != null && !commandParameters[11].getValue().equals("")) {
				String value = commandParameters[11].getValue();
				// Tokens are split on UpdateUtils.PROPERTY_VALUE_SEPARATOR and trimmed; empty
				// tokens between separators are not counted.
				StringTokenizer tokenizer = new StringTokenizer(value, UpdateUtils.PROPERTY_VALUE_SEPARATOR);
				String[] processorParameters = new String[tokenizer.countTokens()];
				for (int j = 0; tokenizer.hasMoreTokens(); j++) {
					processorParameters[j] = tokenizer.nextToken().trim();
				}
				// A value made only of separators yields zero tokens and leaves the existing
				// processor parameters unchanged.
				if (processorParameters.length > 0) {
					messageSpec.setProcessorParameters(processorParameters);
				}
			}
			if (commandParameters[12].getValue() != null && !commandParameters[12].getValue().equals("")) {
				messageSpec.setRecipient((commandParameters[12].getValue()));
			}
			// The spec's properties replace the profile settings before store persists them; a
			// store failure is wrapped with the profile and spec names.
			userProfile.setProfileSettings(messageSpec.toProperties());
			try {
				userProfile.store();
			} catch (Exception e) {
				throw new CommandException(messageStrings[19] + userProfile.getName() + messageStrings[27] + commandParameters[0].getValue() + messageStrings[23], e);
			}
			// Set after each stored profile, so a failure on a later profile still leaves earlier
			// profiles open to undo.
			executed = true;
		}
	}
	
	@Override
	public void undo() throws CommandException {
		UserProfile[] userProfiles;
		String[] baseDirectorys;
		
		// Nothing to reverse unless at least one profile was stored.
		if (!executed) {
			return;
		}
		
		// Profiles are fetched again, so undo expects the same count and order as during execute
		// for index i to match.
		userProfiles = SystemProfile.getUserProfiles();

		baseDirectorys = Environment.BASE_DIRECTORYS;
		for (int i = 0; i < userProfiles.length; i++) {
			UserProfile userProfile = userProfiles[i];
			// Profiles that execute never reached are skipped.
			if (messageSpecs[i] == null) {
				continue;
			}
			try {
				UpdateUtils.setMessageSpec(messageSpecs[i], userProfile);
				// Uses the same base-directory choice as execute so the rebuilt paths match.
				baseDirectory = baseDirectorys[baseDirectorys.length == userProfiles.length ? i : 0];
				// Each error directory is removed before its main directory. File.delete removes
				// only empty directories, so if an error directory sits inside its main directory,
				// this order lets the parent go too.
				if (!deprocessErrorDirectoryExisted[i]) {
					File dir = FileUtils.getFixedPath(baseDirectory + "/" + commandParameters[4].getValue());
					if (dir.exists() && dir.isDirectory()) {
						dir.delete();
					}
				}
				if (!deprocessDirectoryExisted[i]) {
					File dir = FileUtils.getFixedPath(baseDirectory + "/" + commandParameters[3].getValue());
					if (dir.exists() && dir.isDirectory()) {
						dir.delete();
					}
				}
				if (!processErrorDirectoryExisted[i]) {
					File dir = FileUtils.getFixedPath(baseDirectory + "/" + commandParameters[6].getValue());
					if (dir.exists() && dir.isDirectory()) {
						dir.delete();
					}
				}
				if (!processDirectoryExisted[i]) {
					File dir = FileUtils.getFixedPath(baseDirectory + "/" + commandParameters[5].getValue());
					if (dir.exists() && dir.isDirectory()) {
						dir.delete();
					}
				}
				// Persists the restored spec; any failure in restore, delete or store is reported
				// as one restore error for this profile.
				userProfile.store();
			} catch (Exception e) {
				throw new CommandException(messageStrings[34] + commandParameters[0].getValue() + messageStrings[35] + userProfile.getName() + messageStrings[33], e);
			}
		}
	}
	
	@Override
	public String getName() {
		return messageStrings[0];
	}

	@Override
	public int getNumberOfParametersExpected() {
		// Must match the slots filled in createNewCommandParameters and the indexes execute reads.
		return 13;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		CommandParameter[] parameters = new CommandParameter[getNumberOfParametersExpected()];
		parameters[0] = new CommandParameter(messageStrings[14], null);
		// The array gives the allowed values for this slot; null means free text.
		parameters[1] = new CommandParameter(messageStrings[16], new String[] { messageStrings[3], messageStrings[10] });
		parameters[2] = new CommandParameter(messageStrings[1], new String[] { messageStrings[3], messageStrings[10] });
		parameters[3] = new CommandParameter(messageStrings[9], null);
		parameters[4] = new CommandParameter(messageStrings[2], null);
		parameters[5] = new CommandParameter(messageStrings[6], null);
		parameters[6] = new CommandParameter(messageStrings[4], null);
		parameters[7] = new CommandParameter(messageStrings[5], new String[] { messageStrings[3], messageStrings[10] });
		parameters[8] = new CommandParameter(messageStrings[12], null);
		parameters[9] = new CommandParameter(messageStrings[13], new String[] { messageStrings[3], messageStrings[10] });
		// Processor choices come from UpdateConstants.AVAILABLE_MESSAGE_PROCESSORS.
		parameters[10] = new CommandParameter(messageStrings[8], UpdateConstants.AVAILABLE_MESSAGE_PROCESSORS);
		parameters[11] = new CommandParameter(messageStrings[15], null);
		// The recipient slot offers the single choice "hms.server.updater".
		parameters[12] = new CommandParameter(messageStrings[7], new String[] { messageStrings[11] });
		return parameters;
	}
}
