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
    private String baseDirectory;
    private UpdateMessageSpec[] messageSpecs;
    private boolean[] deprocessDirectoryExisted;
    private boolean[] deprocessErrorDirectoryExisted;
    private boolean[] processDirectoryExisted;
    private boolean[] processErrorDirectoryExisted;
    private static final String[] messageTexts;

    // Decodes the XOR-encoded message texts into messageTexts.
    static {
        final String[] texts = new String[34];
        String[] textsRef = texts;
        int index = 0;
        String encoded = "";
        int mode = -1;
        l1:
        while (true) {
            int previousMode = mode;
            char[] chars = encoded.toCharArray();
            final int length = chars.length;
            int pos = 0;
            int end = length;
            char[] chars2 = chars;
            int pass;
            if (length <= 1) {
                pass = 0;
            } else {
                pass = 1;
            }
            while (true) {
                if (pass == 0) {
                    char[] chars3 = chars2;
                    int pos2 = pos;
                    while (true) {
                        final char ch = chars3[pos2];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 92;
                                break;
                            case 1:
                                key = 73;
                                break;
                            case 2:
                                key = 64;
                                break;
                            case 3:
                                key = 86;
                                break;
                            default:
                                key = '\u000b';
                                break;
                        }
                        chars3[pos2] = (char) (ch ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        chars3 = chars2;
                        pos2 = end;
                    }
                    pass = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    final String decoded = new String(chars2).intern();
                    int pos3 = end;
                    switch (previousMode) {
                        case 0:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 2;
                            encoded = "";
                            mode = 1;
                            continue l1;
                        case 1:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 3;
                            encoded = "";
                            mode = 2;
                            continue l1;
                        case 2:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 4;
                            encoded = "";
                            mode = 3;
                            continue l1;
                        case 3:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 5;
                            encoded = "";
                            mode = 4;
                            continue l1;
                        case 4:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 6;
                            encoded = "";
                            mode = 5;
                            continue l1;
                        case 5:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 7;
                            encoded = "";
                            mode = 6;
                            continue l1;
                        case 6:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 8;
                            encoded = "";
                            mode = 7;
                            continue l1;
                        case 7:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 9;
                            encoded = "";
                            mode = 8;
                            continue l1;
                        case 8:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 10;
                            encoded = "";
                            mode = 9;
                            continue l1;
                        case 9:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 11;
                            encoded = "";
                            mode = 10;
                            continue l1;
                        case 10:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 12;
                            encoded = "";
                            mode = 11;
                            continue l1;
                        case 11:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 13;
                            encoded = "";
                            mode = 12;
                            continue l1;
                        case 12:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 14;
                            encoded = "";
                            mode = 13;
                            continue l1;
                        case 13:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 15;
                            encoded = "";
                            mode = 14;
                            continue l1;
                        case 14:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 16;
                            encoded = "";
                            mode = 15;
                            continue l1;
                        case 15:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 17;
                            encoded = "";
                            mode = 16;
                            continue l1;
                        case 16:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 18;
                            encoded = "";
                            mode = 17;
                            continue l1;
                        case 17:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 19;
                            encoded = "";
                            mode = 18;
                            continue l1;
                        case 18:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 20;
                            encoded = "";
                            mode = 19;
                            continue l1;
                        case 19:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 21;
                            encoded = "";
                            mode = 20;
                            continue l1;
                        case 20:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 22;
                            encoded = "";
                            mode = 21;
                            continue l1;
                        case 21:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 23;
                            encoded = "";
                            mode = 22;
                            continue l1;
                        case 22:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 24;
                            encoded = "";
                            mode = 23;
                            continue l1;
                        case 23:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 25;
                            encoded = "";
                            mode = 24;
                            continue l1;
                        case 24:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 26;
                            encoded = "";
                            mode = 25;
                            continue l1;
                        case 25:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 27;
                            encoded = "";
                            mode = 26;
                            continue l1;
                        case 26:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 28;
                            encoded = "";
                            mode = 27;
                            continue l1;
                        case 27:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 29;
                            encoded = "";
                            mode = 28;
                            continue l1;
                        case 28:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 30;
                            encoded = "";
                            mode = 29;
                            continue l1;
                        case 29:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 31;
                            encoded = "";
                            mode = 30;
                            continue l1;
                        case 30:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 32;
                            encoded = "";
                            mode = 31;
                            continue l1;
                        case 31:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 33;
                            encoded = "";
                            mode = 32;
                            continue l1;
                        case 32:
                            textsRef[index] = decoded;
                            break l1;
                        default:
                            textsRef[index] = decoded;
                            textsRef = texts;
                            index = 1;
                            encoded = "";
                            mode = 0;
                            continue l1;
                    }
                }
                pass = 0;
            }
        }
        messageTexts = texts;
    }

    public CreateMessageSpecCommand() throws CommandException {
        commandParameters = createNewCommandParameters();
    }

    public CreateMessageSpecCommand(final String[] parameterValues) throws CommandException {
        this();
        populateCommandParameters(parameterValues);
    }

    @Override
    public void validateParameters() throws CommandException {
        int executionFlag = CommandParameter.executionFlag;
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
        checkParameterFieldIsTrueOrFalse(commandParameters, 1);
        checkParameterFieldIsTrueOrFalse(commandParameters, 2);
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 3);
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
        validateParameters();
        if (executed) {
            return;
        }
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
            messageSpecs[i] = UpdateUtils.getMessageSpecByName(commandParameters[0].getValue(), profile);
            if (messageSpecs[i] != null) {
                return;
            }
            baseDirectory = baseDirectories[i];
            final MessageSpecManager messageSpecManager = profile.getMessageSpecManager();
            final MessageSpec spec = new MessageSpec(commandParameters[0].getValue(), messageSpecManager);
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
            final String deprocessDirectory = baseDirectory + "" + commandParameters[3].getValue();
            spec.setDeprocessDirectory(deprocessDirectory);
            final File deprocessFile = FileUtils.getFixedPath(deprocessDirectory);
            if (!deprocessFile.exists()) {
                if (!deprocessFile.mkdirs()) {
                    throw new CommandException(messageTexts[8] + deprocessFile.getAbsolutePath() + messageTexts[5] + commandParameters[0].getValue() + messageTexts[4]);
                }
            } else if (deprocessFile.isFile()) {
                throw new CommandException(messageTexts[14] + deprocessFile.getAbsolutePath() + messageTexts[5] + commandParameters[0].getValue() + messageTexts[9]);
            } else {
                deprocessDirectoryExisted[i] = true;
            }
            final String deprocessErrorDirectory = baseDirectory + "" + commandParameters[4].getValue();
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
            final String processDirectory = baseDirectory + "" + commandParameters[5].getValue();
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
            final String processErrorDirectory = baseDirectory + "" + commandParameters[6].getValue();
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
            if (commandParameters[7].getValue().equalsIgnoreCase(messageTexts[2])) {
                spec.setEncryptionEnabled(true);
                if (executionFlag != 0) {
                    spec.setEncryptionEnabled(false);
                }
            } else {
                spec.setEncryptionEnabled(false);
            }
            spec.setApplicationType(commandParameters[8].getValue());
            if (commandParameters[9].getValue().equalsIgnoreCase(messageTexts[2])) {
                spec.setPrefixEnabled(true);
                if (executionFlag != 0) {
                    spec.setPrefixEnabled(false);
                }
            } else {
                spec.setPrefixEnabled(false);
            }
            spec.setMessageProcessor(commandParameters[10].getValue());
            if (commandParameters[11].getValue() != null && !commandParameters[11].getValue().equals("")) {
                final String value;
                final StringTokenizer tokenizer = new StringTokenizer(value = commandParameters[11].getValue(), "");
                final String[] processorParameters = new String[tokenizer.countTokens()];
                int tokenIndex = 0;
                while (tokenizer.hasMoreTokens()) {
                    processorParameters[tokenIndex++] = tokenizer.nextToken().trim();
                    if (executionFlag != 0) {
                        break;
                    }
                }
                if (processorParameters.length > 0) {
                    spec.setProcessorParameters(processorParameters);
                }
            }
            if (commandParameters[12].getValue() != null && !commandParameters[12].getValue().equals("")) {
                spec.setRecipient(commandParameters[12].getValue());
            }
            messageSpecManager.addMessageSpec(spec);
            try {
                profile.store();
                executed = true;
            } catch (Exception e) {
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
        final UserProfile[] userProfiles = SystemProfile.getUserProfiles();
        final String[] baseDirectories = Environment.BASE_DIRECTORYS;
        int i = 0;
        while (i < userProfiles.length) {
            final UserProfile profile = userProfiles[i];
            try {
                if (messageSpecs[i] == null) {
                    UpdateUtils.removeMessageSpec(commandParameters[0].getValue(), profile);
                    baseDirectory = baseDirectories[i];
                    if (!deprocessErrorDirectoryExisted[i]) {
                        final File deprocessErrorFile = FileUtils.getFixedPath(baseDirectory + "" + commandParameters[4].getValue());
                        if (deprocessErrorFile.exists() && deprocessErrorFile.isDirectory()) {
                            deprocessErrorFile.delete();
                        }
                    }
                    if (!deprocessDirectoryExisted[i]) {
                        final File deprocessFile = FileUtils.getFixedPath(baseDirectory + "" + commandParameters[3].getValue());
                        if (deprocessFile.exists() && deprocessFile.isDirectory()) {
                            deprocessFile.delete();
                        }
                    }
                    if (!processErrorDirectoryExisted[i]) {
                        final File processErrorFile = FileUtils.getFixedPath(baseDirectory + "" + commandParameters[6].getValue());
                        if (processErrorFile.exists() && processErrorFile.isDirectory()) {
                            processErrorFile.delete();
                        }
                    }
                    if (!processDirectoryExisted[i]) {
                        final File processFile = FileUtils.getFixedPath(baseDirectory + "" + commandParameters[5].getValue());
                        if (processFile.exists() && processFile.isDirectory()) {
                            processFile.delete();
                        }
                        if (executionFlag != 0) {
                            UpdateUtils.setMessageSpec(messageSpecs[i], profile);
                        }
                    }
                } else {
                    UpdateUtils.setMessageSpec(messageSpecs[i], profile);
                }
                profile.store();
            } catch (Exception e) {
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
        return messageTexts[15];
    }

    @Override
    public int getNumberOfParametersExpected() {
        return 13;
    }

    @Override
    protected CommandParameter[] createNewCommandParameters() {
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

    private void modifyPathSeparatorsFromWindowsToUnixForCommandParameterWithIndex(final int i) {
        int executionFlag = CommandParameter.executionFlag;
        commandParameters[i].setValue(commandParameters[i].getValue().replace('\\', '/'));
        while (commandParameters[i].getValue().startsWith("")) {
            commandParameters[i].setValue(commandParameters[i].getValue().substring(1, commandParameters[i].getValue().length()));
            if (executionFlag != 0) {
                break;
            }
        }
    }
}
