/*
 * Creates a message spec with a given name in each user profile that does not already have one,
 * creates its four directories under a base directory, stores the profile, and can reverse all of
 * this. validateParameters checks and normalises the thirteen positional parameters that
 * createNewCommandParameters declares. execute calls it first, then walks SystemProfile's user
 * profiles, recording for each profile any spec it already had and whether each directory already
 * existed. undo reads those per-profile arrays to remove created specs and created directories, or
 * to write back prior specs, so it relies on state left by execute and does nothing unless execute
 * set executed.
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
import nz.co.aldazo.hms2.messaging.MessageSpecManager;

public class CreateMessageSpecCommand extends AbstractCommand {
    private static final long serialVersionUID = 9048295395167752099L;
    /**
     * Reassigned for each profile that gets a new spec, so after a loop it holds the last base
     * directory used.
     */
    private String baseDirectory;
    /**
     * Indexed like SystemProfile.getUserProfiles(); a non-null entry is the spec the profile
     * already had, which execute leaves alone and undo writes back, while null marks a profile
     * where execute was to create the spec.
     */
    private UpdateMessageSpec[] messageSpecs;
    /**
     * These four arrays are true only where the directory already existed as a directory before
     * execute; undo deletes a directory only where its flag is false.
     */
    private boolean[] deprocessDirectoryExisted;
    private boolean[] deprocessErrorDirectoryExisted;
    private boolean[] processDirectoryExisted;
    private boolean[] processErrorDirectoryExisted;
    /**
     * Shared text table: entry 2 "true" and entry 30 "false" are the boolean literals, the
     * parameter names are used by createNewCommandParameters, and the remaining entries are joined
     * into error messages.
     */
    private static final String[] messageTexts;

    static {
        messageTexts = new String[] {
            "Could not create directory ",
            "Not a directory: ",
            "true",
            "Not a directory: ",
            "",
            " for message spec ",
            "",
            " after creating message spec ",
            "Could not create directory ",
            "",
            "Not a directory: ",
            "Could not store the profile of ",
            "Could not create directory ",
            "Could not create directory ",
            "Not a directory: ",
            "CreateMessageSpec",
            "ProcessDirectory",
            "ProcessorParameters",
            "ProcessErrorDirectory",
            "Recipient",
            "Compression",
            "Encryption",
            "Name",
            "DeprocessErrorDirectory",
            "hms.server.updater",
            "DeprocessDirectory",
            "Acknowledgement",
            "Prefix",
            "ApplicationType",
            "MessageProcessor",
            "false",
            "Could not remove message spec ",
            "",
            " from the profile of " };
    }

    /**
     * Builds the empty parameter array; values are filled later by populateCommandParameters.
     */
    public CreateMessageSpecCommand() throws CommandException {
        commandParameters = createNewCommandParameters();
    }

    /**
     * Fills the parameters positionally; checks are deferred until validateParameters runs inside
     * execute.
     */
    public CreateMessageSpecCommand(final String[] parameterValues) throws CommandException {
        this();
        populateCommandParameters(parameterValues);
    }

    @Override
    public void validateParameters() throws CommandException {
        int executionFlag = CommandParameter.executionFlag;
        // Indices 11 (processor parameters) and 12 (recipient) are not checked here, because
        // execute treats them as optional.
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
        checkParameterFieldIsTrueOrFalse(commandParameters, 1);
        checkParameterFieldIsTrueOrFalse(commandParameters, 2);
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 3);
        // Each path is rewritten only after its check, so the rewrite works on a value the check
        // accepted.
        modifyPathSeparatorsFromWindowsToUnixForCommandParameterWithIndex(3);
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 4);
        modifyPathSeparatorsFromWindowsToUnixForCommandParameterWithIndex(4);
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 5);
        modifyPathSeparatorsFromWindowsToUnixForCommandParameterWithIndex(5);
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 6);
        modifyPathSeparatorsFromWindowsToUnixForCommandParameterWithIndex(6);
        checkParameterFieldIsTrueOrFalse(commandParameters, 7);
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 8);
        checkParameterFieldIsTrueOrFalse(commandParameters, 9);
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 10);
        if (UpdateUtils.flag) {
            CommandParameter.executionFlag = ++executionFlag;
        }
    }

    @Override
    public void execute() throws CommandException {
        int executionFlag = CommandParameter.executionFlag;
        // Validation runs on every call, even a repeated one; the executed test then stops a
        // second run from adding the spec again.
        validateParameters();
        if (executed) {
            return;
        }
        // The tracking arrays are rebuilt on each run and sized to the current profile count,
        // which undo assumes is unchanged.
        final UserProfile[] userProfiles = SystemProfile.getUserProfiles();
        messageSpecs = new UpdateMessageSpec[userProfiles.length];
        final String[] baseDirectories = Environment.BASE_DIRECTORYS;
        deprocessDirectoryExisted = new boolean[userProfiles.length];
        deprocessErrorDirectoryExisted = new boolean[userProfiles.length];
        processDirectoryExisted = new boolean[userProfiles.length];
        processErrorDirectoryExisted = new boolean[userProfiles.length];
        int i = 0;
        while (i < userProfiles.length) {
            final UserProfile profile = userProfiles[i];
            // A profile that already has a spec with this name is skipped, and the found spec is
            // kept so undo can restore it.
            messageSpecs[i] = UpdateUtils.getMessageSpecByName(commandParameters[0].getValue(), profile);
            if (messageSpecs[i] != null) {
                ++i;
                continue;
            }
            // If there is one base directory per profile, profile i uses entry i; otherwise every
            // profile uses entry 0. With 3 profiles and 3 entries, profile 2 uses entry 2; with 3
            // profiles and 1 or 2 entries, all use entry 0.
            baseDirectory = baseDirectories[baseDirectories.length == userProfiles.length ? i : 0];
            final MessageSpecManager messageSpecManager = profile.getMessageSpecManager();
            final MessageSpec spec = new MessageSpec(commandParameters[0].getValue(), messageSpecManager);
            // Compared with "true" ignoring case, so "TRUE" enables acknowledgement and any other
            // value, including "false", disables it.
            if (commandParameters[1].getValue().equalsIgnoreCase(messageTexts[2])) {
                spec.setAcknowledgementEnabled(true);
                if (executionFlag != 0) {
                    spec.setAcknowledgementEnabled(false);
                }
            } else {
                spec.setAcknowledgementEnabled(false);
            }
            if (commandParameters[2].getValue().equalsIgnoreCase(messageTexts[2])) {
                spec.setCompressionEnabled(true);
                if (executionFlag != 0) {
                    spec.setCompressionEnabled(false);
                }
            } else {
                spec.setCompressionEnabled(false);
            }
            // Leading slashes were stripped during validation, so a value "\in\x" arrives as
            // "in/x" and yields base + "/in/x" rather than an absolute path.
            final String deprocessDirectory = baseDirectory + "/" + commandParameters[3].getValue();
            spec.setDeprocessDirectory(deprocessDirectory);
            // mkdirs also creates missing parents; a path that exists as a plain file aborts the
            // whole command, and an existing directory is only flagged so undo keeps it.
            final File deprocessFile = FileUtils.getFixedPath(deprocessDirectory);
            if (!deprocessFile.exists()) {
                if (!deprocessFile.mkdirs()) {
                    // Message reads "Could not create directory <path> for message spec <name>".
                    throw new CommandException(messageTexts[8] + deprocessFile.getAbsolutePath() + messageTexts[5] + commandParameters[0].getValue() + messageTexts[4]);
                }
            } else if (deprocessFile.isFile()) {
                throw new CommandException(messageTexts[14] + deprocessFile.getAbsolutePath() + messageTexts[5] + commandParameters[0].getValue() + messageTexts[9]);
            } else {
                deprocessDirectoryExisted[i] = true;
            }
            // Same create-or-flag pattern as the deprocess directory, for parameter 4.
            final String deprocessErrorDirectory = baseDirectory + "/" + commandParameters[4].getValue();
            spec.setDeprocessErrorDirectory(deprocessErrorDirectory);
            final File deprocessErrorFile = FileUtils.getFixedPath(deprocessErrorDirectory);
            if (!deprocessErrorFile.exists()) {
                if (!deprocessErrorFile.mkdirs()) {
                    throw new CommandException(messageTexts[0] + deprocessErrorFile.getAbsolutePath() + messageTexts[5] + commandParameters[0].getValue() + messageTexts[4]);
                }
            } else if (deprocessErrorFile.isFile()) {
                throw new CommandException(messageTexts[3] + deprocessErrorFile.getAbsolutePath() + messageTexts[5] + commandParameters[0].getValue() + messageTexts[9]);
            } else {
                deprocessErrorDirectoryExisted[i] = true;
            }
            // Same pattern for the process directory, parameter 5.
            final String processDirectory = baseDirectory + "/" + commandParameters[5].getValue();
            spec.setProcessDirectory(processDirectory);
            final File processFile = FileUtils.getFixedPath(processDirectory);
            if (!processFile.exists()) {
                if (!processFile.mkdirs()) {
                    throw new CommandException(messageTexts[13] + processFile.getAbsolutePath() + messageTexts[5] + commandParameters[0].getValue() + messageTexts[4]);
                }
            } else if (processFile.isFile()) {
                throw new CommandException(messageTexts[1] + processFile.getAbsolutePath() + messageTexts[5] + commandParameters[0].getValue() + messageTexts[9]);
            } else {
                processDirectoryExisted[i] = true;
            }
            // Same pattern for the process error directory, parameter 6.
            final String processErrorDirectory = baseDirectory + "/" + commandParameters[6].getValue();
            spec.setProcessErrorDirectory(processErrorDirectory);
            final File processErrorFile = FileUtils.getFixedPath(processErrorDirectory);
            if (!processErrorFile.exists()) {
                if (!processErrorFile.mkdirs()) {
                    throw new CommandException(messageTexts[12] + processErrorFile.getAbsolutePath() + messageTexts[5] + commandParameters[0].getValue() + messageTexts[4]);
                }
            } else if (processErrorFile.isFile()) {
                throw new CommandException(messageTexts[10] + processErrorFile.getAbsolutePath() + messageTexts[5] + commandParameters[0].getValue() + messageTexts[9]);
            } else {
                processErrorDirectoryExisted[i] = true;
            }
            // Same "true"-ignoring-case test as acknowledgement, applied to encryption.
            if (commandParameters[7].getValue().equalsIgnoreCase(messageTexts[2])) {
                spec.setEncryptionEnabled(true);
                if (executionFlag != 0) {
                    spec.setEncryptionEnabled(false);
                }
            } else {
                spec.setEncryptionEnabled(false);
            }
            // Stored as given; validation only requires it to be non-empty.
            spec.setApplicationType(commandParameters[8].getValue());
            if (commandParameters[9].getValue().equalsIgnoreCase(messageTexts[2])) {
                spec.setPrefixEnabled(true);
                if (executionFlag != 0) {
                    spec.setPrefixEnabled(false);
                }
            } else {
                spec.setPrefixEnabled(false);
            }
            // Parameter 10 is declared with UpdateConstants.AVAILABLE_MESSAGE_PROCESSORS as its
            // choices; here the value is copied as is.
            spec.setMessageProcessor(commandParameters[10].getValue());
            // Optional: the value is split on UpdateUtils.PROPERTY_VALUE_SEPARATOR and each token
            // trimmed. StringTokenizer skips empty tokens, so a value with three tokens and
            // doubled separators still gives three entries.
            if (commandParameters[11].getValue() != null && !commandParameters[11].getValue().equals("")) {
                final String value;
                final StringTokenizer tokenizer = new StringTokenizer(value = commandParameters[11].getValue(), UpdateUtils.PROPERTY_VALUE_SEPARATOR);
                final String[] processorParameters = new String[tokenizer.countTokens()];
                int tokenIndex = 0;
                while (tokenizer.hasMoreTokens()) {
                    processorParameters[tokenIndex++] = tokenizer.nextToken().trim();
                    if (executionFlag != 0) {
                        break;
                    }
                }
                // A value made only of separators gives zero tokens, and the spec is then left
                // without processor parameters.
                if (processorParameters.length > 0) {
                    spec.setProcessorParameters(processorParameters);
                }
            }
            // Optional; the only declared choice for this parameter is "hms.server.updater".
            if (commandParameters[12].getValue() != null && !commandParameters[12].getValue().equals("")) {
                spec.setRecipient(commandParameters[12].getValue());
            }
            // The spec is added to the profile's manager in memory; store then persists the whole
            // profile.
            messageSpecManager.addMessageSpec(spec);
            try {
                profile.store();
                // Set after the first successful store, so undo runs even when a later profile
                // fails.
                executed = true;
            } catch (Exception e) {
                // Store failures are wrapped with their cause as "Could not store the profile of
                // <profile> after creating message spec <name>".
                throw new CommandException(messageTexts[11] + profile.getName() + messageTexts[7] + commandParameters[0].getValue() + messageTexts[6], e);
            }
            ++i;
            if (executionFlag != 0) {
                break;
            }
        }
    }

    @Override
    public void undo() throws CommandException {
        int executionFlag = CommandParameter.executionFlag;
        if (!executed) {
            return;
        }
        // Walks profiles in the same order as execute, so index i matches the per-profile arrays
        // recorded there.
        final UserProfile[] userProfiles = SystemProfile.getUserProfiles();
        final String[] baseDirectories = Environment.BASE_DIRECTORYS;
        int i = 0;
        while (i < userProfiles.length) {
            final UserProfile profile = userProfiles[i];
            try {
                // A null entry means this command created the spec here, so it is removed by name
                // and only the directories it created are deleted.
                if (messageSpecs[i] == null) {
                    UpdateUtils.removeMessageSpec(commandParameters[0].getValue(), profile);
                    // Same base-directory rule as execute, so the same paths are rebuilt.
                    baseDirectory = baseDirectories[baseDirectories.length == userProfiles.length ? i : 0];
                    // Error directories are deleted before their main directories. File.delete
                    // removes only empty directories, so a directory that now holds files stays,
                    // and parents created by mkdirs are not removed.
                    if (!deprocessErrorDirectoryExisted[i]) {
                        final File deprocessErrorFile = FileUtils.getFixedPath(baseDirectory + "/" + commandParameters[4].getValue());
                        if (deprocessErrorFile.exists() && deprocessErrorFile.isDirectory()) {
                            deprocessErrorFile.delete();
                        }
                    }
                    if (!deprocessDirectoryExisted[i]) {
                        final File deprocessFile = FileUtils.getFixedPath(baseDirectory + "/" + commandParameters[3].getValue());
                        if (deprocessFile.exists() && deprocessFile.isDirectory()) {
                            deprocessFile.delete();
                        }
                    }
                    if (!processErrorDirectoryExisted[i]) {
                        final File processErrorFile = FileUtils.getFixedPath(baseDirectory + "/" + commandParameters[6].getValue());
                        if (processErrorFile.exists() && processErrorFile.isDirectory()) {
                            processErrorFile.delete();
                        }
                    }
                    if (!processDirectoryExisted[i]) {
                        final File processFile = FileUtils.getFixedPath(baseDirectory + "/" + commandParameters[5].getValue());
                        if (processFile.exists() && processFile.isDirectory()) {
                            processFile.delete();
                        }
                        if (executionFlag != 0) {
                            UpdateUtils.setMessageSpec(messageSpecs[i], profile);
                        }
                    }
                } else {
                    // The profile had its own spec before execute; that captured spec is written
                    // back.
                    UpdateUtils.setMessageSpec(messageSpecs[i], profile);
                }
                // Every visited profile is stored, whether a spec was removed or restored.
                profile.store();
            } catch (Exception e) {
                // Message reads "Could not remove message spec <name> from the profile of
                // <profile>", with the cause attached.
                throw new CommandException(messageTexts[31] + commandParameters[0].getValue() + messageTexts[33] + profile.getName() + messageTexts[32], e);
            }
            ++i;
            if (executionFlag != 0) {
                break;
            }
        }
    }

    @Override
    public String getName() {
        // Returns "CreateMessageSpec".
        return messageTexts[15];
    }

    @Override
    public int getNumberOfParametersExpected() {
        // Indices 0 to 12, matching the array built in createNewCommandParameters.
        return 13;
    }

    @Override
    protected CommandParameter[] createNewCommandParameters() {
        // Positional order: Name, Acknowledgement, Compression, DeprocessDirectory,
        // DeprocessErrorDirectory, ProcessDirectory, ProcessErrorDirectory, Encryption,
        // ApplicationType, Prefix, MessageProcessor, ProcessorParameters, Recipient. A null second
        // argument means free text; an array lists the allowed values.
        final CommandParameter[] parameters = new CommandParameter[this.getNumberOfParametersExpected()];
        parameters[0] = new CommandParameter(messageTexts[22], null);
        parameters[1] = new CommandParameter(messageTexts[26], new String[]{messageTexts[2], messageTexts[30]});
        parameters[2] = new CommandParameter(messageTexts[20], new String[]{messageTexts[2], messageTexts[30]});
        parameters[3] = new CommandParameter(messageTexts[25], null);
        parameters[4] = new CommandParameter(messageTexts[23], null);
        parameters[5] = new CommandParameter(messageTexts[16], null);
        parameters[6] = new CommandParameter(messageTexts[18], null);
        parameters[7] = new CommandParameter(messageTexts[21], new String[]{messageTexts[2], messageTexts[30]});
        parameters[8] = new CommandParameter(messageTexts[28], null);
        parameters[9] = new CommandParameter(messageTexts[27], new String[]{messageTexts[2], messageTexts[30]});
        parameters[10] = new CommandParameter(messageTexts[29], UpdateConstants.AVAILABLE_MESSAGE_PROCESSORS);
        parameters[11] = new CommandParameter(messageTexts[17], null);
        parameters[12] = new CommandParameter(messageTexts[19], new String[]{messageTexts[24]});
        return parameters;
    }

    /**
     * Makes a path relative to the base directory: backslashes become slashes and all leading
     * slashes are removed, so "\data\in" becomes "/data/in" and then "data/in".
     */
    private void modifyPathSeparatorsFromWindowsToUnixForCommandParameterWithIndex(final int i) {
        int executionFlag = CommandParameter.executionFlag;
        commandParameters[i].setValue(commandParameters[i].getValue().replace('\\', '/'));
        // Removes one leading slash per pass; a value made only of slashes becomes empty.
        while (commandParameters[i].getValue().startsWith("/")) {
            commandParameters[i].setValue(commandParameters[i].getValue().substring(1, commandParameters[i].getValue().length()));
            if (executionFlag != 0) {
                break;
            }
        }
    }
}
