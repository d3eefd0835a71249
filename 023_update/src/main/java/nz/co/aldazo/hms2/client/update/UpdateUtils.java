/*
 * Provides the helpers behind the client update mechanism. Path placeholders such as
 * %INSTALLATION_DIRECTORY% are resolved to the concrete directories held by Environment. Update
 * files are signed and checked against the certificates of the hms.server.updater mailbox, and a
 * download URL list is checked for commands.txt and its .sig pairs. The class also creates, copies
 * and persists the "UPDATE" message specs of each user profile, with their acknowledgement and
 * process directories under Environment.UPDATING_DIRECTORY, and builds acknowledgements from an
 * UpdateStatus before writing them into the updater spec's process directory. Message fragments
 * and property-key pieces come from the shared positional strings table, and the constructor opens
 * a Swing dialog for signing files by hand.
 */
package nz.co.aldazo.hms2.client.update;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.encryption.Encryption;
import nz.co.aldazo.hms2.exception.UpdateException;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.security.GRACertificateManager;

/**
 * Almost every member is static; creating an instance is useful only for its side effect of
 * showing the file signer dialog.
 */
public class UpdateUtils {
    public static final String UPDATE_MESSAGESPEC_NAME = "UPDATE"; //$NON-NLS-1$
    /**
     * Processor class name that marks a server-side update spec; addUpdateMessageSpec and
     * createServerUpdateMessageSpec look for it to avoid adding a second updater spec.
     */
    public static final String SERVER_UPDATE_MESSAGESPEC_PROCESSOR = "nz.co.aldazo.hms2.client.update.ServerUpdateMessageProcessor"; //$NON-NLS-1$ 
    /**
     * Mailbox used as the recipient of every update spec created here, as the key for certificate
     * lookup in verify, and as the profile whose key signs files in the signer dialog.
     */
    public static final String UPDATE_MESSAGESPEC_RECIPIENT = "hms.server.updater"; //$NON-NLS-1$ 
    /**
     * Joins the entries of multi-valued property strings. StringTokenizer treats each character of
     * it as a delimiter, so entries themselves must not contain a pipe.
     */
    public static final String PROPERTY_VALUE_SEPARATOR = "|"; //$NON-NLS-1$
    /**
     * Path placeholders are recognised only as a prefix in getAbsolutePaths and
     * getAbsoluteFilename, but anywhere in the text in replaceUpdateVariables.
     */
    public static final String BASE_DIRECTORY = "%BASE_DIRECTORY%"; //$NON-NLS-1$
    public static final String INSTALLATION_DIRECTORY = "%INSTALLATION_DIRECTORY%"; //$NON-NLS-1$
    public static final String NEW_INSTALLATION_ID = "%NEW_INSTALLATION_ID%"; //$NON-NLS-1$
    public static final String DOWNLOAD_DIRECTORY = "%DOWNLOAD_DIRECTORY%"; //$NON-NLS-1$
    public static final String HMS_EXE_PATH = "%EXE_PATH%"; //$NON-NLS-1$
    public static final String ONLINE_INSTALLATION_DIRECTORY = "%INSTALLATION_DIRECTORY_ONLINE%"; //$NON-NLS-1$
    public static final String WINDOWS_COMMON_DESKTOP_DIRECTORY = "%WINDOWS_COMMON_DESKTOP_DIRECTORY%"; //$NON-NLS-1$
    public static final String WINDOWS_COMMON_PROGRAMS_MENU = "%WINDOWS_COMMON_PROGRAMS_MENU%"; //$NON-NLS-1$
    public static final String WINDOWS_DESKTOP_DIRECTORY = "%WINDOWS_DESKTOP_DIRECTORY%"; //$NON-NLS-1$
    public static final String WINDOWS_MYDOCUMENT_DIRECTORY = "%WINDOWS_MYDOCUMENT_DIRECTORY%"; //$NON-NLS-1$
    public static final String WINDOWS_PROGRAMS_MENU = "%WINDOWS_PROGRAMS_MENU%"; //$NON-NLS-1$
    public static final String WINDOWS_PROGRAM_FILES_DIRECTORY = "%WINDOWS_PROGRAM_FILES_DIRECTORY%"; //$NON-NLS-1$
    public static final String INSTALLER_EXECUTION_DIRECTORY = "%CMD_EXEC_DIR%"; //$NON-NLS-1$
    public static final String WINDOWS_SHORUCUT_FILE_EXTENSION = ".lnk"; //$NON-NLS-1$
    /**
     * Used both as the name and as the application type of the specs created by
     * addUpdateMessageSpec and createServerUpdateMessageSpec.
     */
    protected static final String UPDATE_MESSAGESPEC_TYPE = "UPDATE"; //$NON-NLS-1$
    /**
     * Processor class name of the client updater spec; getUpdaterMessageSpec picks the spec
     * carrying this processor, so sendAcknowledgement depends on it.
     */
    protected static final String UPDATE_MESSAGESPEC_PROCESSOR;
    public static boolean flag;
    /**
     * Positional table of message fragments and property-key pieces; its indexes are hard-coded
     * throughout the class, so inserting or reordering entries changes error texts and the keys
     * persisted by setMessageSpec.
     */
    private static final String[] strings;

    static {
        UPDATE_MESSAGESPEC_PROCESSOR = "nz.co.aldazo.hms2.client.update.UpdateMessageProcessor";

        // Index 7, 21 and 23 are empty tails for messages, 25 and 26 are the boolean texts, 35 is
        // the "messagespec." key prefix and 33 to 49 hold the key suffixes combined with it.
        strings = new String[] {
            "Could not sign ",
            "The signature file is missing for ",
            "commands.txt",
            "An update needs at least two files",
            "The update has no commands.txt",
            "The update has no files",
            ".sig",
            "",
            "Could not delete directory ",
            "Could not delete file ",
            "Not a directory: ",
            "Could not create directory ",
            "error",
            " for message spec ",
            "acknowledgement",
            "Not a directory: ",
            "process",
            "Not a directory: ",
            "Could not create directory ",
            "Could not create directory ",
            "Could not create directory ",
            "",
            "Not a directory: ",
            "",
            "No updater message spec",
            "false",
            "true",
            "succeeded",
            "updating failed",
            "downloading failed",
            "Could not check the signature of ",
            "No verification certificate for ",
            "The application type of the message spec is missing",
            ".processdirectory",
            ".encryptionenabled",
            "messagespec.",
            "The process directory is missing",
            "The message processor is missing",
            ".deprocessdirectory",
            ".recipient",
            "The deprocess directory is missing",
            "The deprocess error directory is missing",
            ".compressionenabled",
            ".applicationtype",
            ".processorparameters",
            ".messageprocessor",
            ".processerrordirectory",
            ".prefixenabled",
            ".deprocesserrordirectory",
            ".acknowledgementenabled",
            "The message spec name is missing",
            "The process error directory is missing"
        };
    }

    /**
     * The FileSigner constructor builds and shows its dialog immediately; the instance is
     * discarded because the dialog and its listener keep everything they need.
     */
    public UpdateUtils() {
        new FileSigner();
    }
    
    /**
     * Extracts the filename from a url
     * 
     * @param url url to extracts filename from.
     * @return file name.
     */
    public static String URLToFile(URL url) {
        String result = url.getFile();
        
        int slashIndex = result.lastIndexOf('/');
        
        // Only the text after the last slash is kept, giving "commands.txt"; a path ending in a
        // slash, such as "/upd/", is returned whole, and a query like "?v=1" without a slash stays
        // attached to the name.
        if (slashIndex != -1 && slashIndex != (result.length() - 1))
            result = result.substring(slashIndex+1, result.length());
        
        return result;
    }
    
    /**
     * Deletes a file, or a directory together with everything under it.
     * 
     * @param f file/directory to delete
     */
    public static void delete(java.io.File f) {
        boolean flag = UpdateStatus.toggleFlag;

        // A missing file or directory is treated as already deleted and nothing is logged.
        if (!f.exists())
            return;
        
        if (f.isFile()) {
            // Failures are only logged to UpdateManager.errorLog, never thrown, so callers cannot
            // tell from the return whether anything remained.
            if (!f.delete())
                UpdateManager.errorLog.log(strings[9] + f.getAbsolutePath() + strings[7]);
            
            return;
        }
        
        // listFiles returns null when the entry cannot be listed; the loop is then skipped and the
        // directory delete below is still attempted.
        java.io.File[] files = f.listFiles();
        
        if (files != null && files.length != 0) {
            for (java.io.File file : files) {
                // Children are removed depth first because File.delete refuses a non-empty
                // directory.
                delete(file);

                if (flag) break;
            }
        }
        
        // The directory itself goes last; if any child could not be removed this delete fails and
        // the directory is logged as well.
        if (!f.delete())
            UpdateManager.errorLog.log(strings[8] + f.getAbsolutePath() + strings[7]);
    }
    
    /**
     * Checks a detached signature over the file's bytes against the updater mailbox's certificates
     * in turn: the current one, then the other one, then each previous certificate, returning true
     * on the first key that verifies. A missing certificate raises a SecurityException, which the
     * catch below wraps like any read or crypto error into an UpdateException naming the file.
     */
    protected static boolean verify(File file, byte[] signature)
    throws UpdateException {
        boolean flag = UpdateStatus.toggleFlag;

        try {
            byte[] fileData = FileUtils.read(file);
            Encryption encryption = Encryption.getInstance();
            String mailbox = UPDATE_MESSAGESPEC_RECIPIENT;
            GRACertificateManager graCertificateManager = GRACertificateManager.getGRAInstance();
            // The boolean selects which of the mailbox's two verification certificates is
            // returned; false is tried first, true afterwards.
            Certificate cert = graCertificateManager.getVerificationCertificate(mailbox, false);
            
            if (cert == null) {
            	throw new nz.co.aldazo.hms2.exception.SecurityException(strings[31] + mailbox);
            }
            
            // Try to verify with current certificate
            if (encryption.verify(fileData, cert.getPublicKey(), signature)) {
                return true;
            }
            
            cert = graCertificateManager.getVerificationCertificate(mailbox, true);
            
            if (cert == null) {
            	throw new nz.co.aldazo.hms2.exception.SecurityException(strings[31] + mailbox);
            }
            
            // Try to verify with the other verification certificate
            if (encryption.verify(fileData, cert.getPublicKey(), signature)) {
                return true;
            }
            
            boolean verified = false;
            // Older certificates let files signed before a key change still verify; an empty array
            // simply leaves the result false.
            Certificate[] previousVerificationCertificates = graCertificateManager.getPreviousVerificationCertificates(mailbox);
            
            // Try each of the previous verification certificates
            for (Certificate previousVerificationCertificate : previousVerificationCertificates) {
                if (encryption.verify(fileData, previousVerificationCertificate.getPublicKey(), signature)) {
                    verified = true;

                    if (!flag) break;
                }

                if (flag) break;
            }
            
            return verified;
        } catch (Exception e) {
            // The stack trace is printed and the cause is kept in the wrapped exception, so
            // callers see only UpdateException.
            e.printStackTrace();
            
            throw new UpdateException(strings[30] + file.getName(), e);
        }
    }
        
    /**
     * Finds the client updater spec of the profile owning the mailbox by processor class, not by
     * name, taking the first match; a profile with only the server processor spec gets an
     * UpdateException here.
     */
    protected static MessageSpec getUpdaterMessageSpec(String mailbox)
    throws UpdateException {
        UserProfile up = SystemProfile.getUserProfileByMailbox(mailbox);
        MessageSpecManager messageSpecManager = up.getMessageSpecManager();
        MessageSpec[] messageSpecs = messageSpecManager.getMessageSpecs();
        MessageSpec updaterSpec = null;
        
        for (MessageSpec messageSpec : messageSpecs) {
            if (UPDATE_MESSAGESPEC_PROCESSOR.equals(messageSpec.getMessageProcessor())) {
                updaterSpec = messageSpec;
                
                break;
            }
        }
            
        if (updaterSpec == null)
            throw new UpdateException(strings[24]);
        
        return updaterSpec;
    }
    
    /**
     * Gives every known profile an updater spec; profiles that already hold either updater
     * processor are skipped, and an exception for one profile stops the remaining ones.
     */
    public static void createUpdateMessageSpecs() {
        UserProfile[] userProfiles = SystemProfile.getUserProfiles();
        
        for (UserProfile userProfile : userProfiles) {
            addUpdateMessageSpec(userProfile);
        }
    }
    
    /**
     * Builds the client "UPDATE" spec for one profile unless it already has a client or server
     * updater spec. For a profile named "alice" the directories are
     * UPDATING_DIRECTORY/acknowledgement/alice, its error subfolder,
     * UPDATING_DIRECTORY/process/alice and its error subfolder; each is created when missing and
     * rejected when it exists as a plain file.
     */
    private static void addUpdateMessageSpec(UserProfile up) {
        MessageSpecManager messageSpecManager = up.getMessageSpecManager();
        MessageSpec[] messageSpecs = messageSpecManager.getMessageSpecs();
        String messageSpecName = UPDATE_MESSAGESPEC_TYPE;
        
        for (MessageSpec mSpec : messageSpecs) {
            if (SERVER_UPDATE_MESSAGESPEC_PROCESSOR.equals(mSpec.getMessageProcessor())) {
                return;
            }
            
            if (UPDATE_MESSAGESPEC_PROCESSOR.equals(mSpec.getMessageProcessor())) {
                return;
            }
        }
        
        // addMessageSpec is called only at the end, after all four directories check out, so a
        // failing directory step leaves the manager without this spec.
        MessageSpec messageSpec = new MessageSpec(messageSpecName, messageSpecManager);
        
        messageSpec.setAcknowledgementEnabled(true);
        messageSpec.setApplicationType(UPDATE_MESSAGESPEC_TYPE);
        messageSpec.setCompressionEnabled(true);
        // The acknowledgement directory doubles as the deprocess directory, so incoming
        // acknowledgements and deprocessed messages share one folder.
        String acknowledgementDirectory = Environment.UPDATING_DIRECTORY + "/" + strings[14] + "/" + up.getName(); //$NON-NLS-1$ //$NON-NLS-2$
        File ackDir = FileUtils.getFixedPath(acknowledgementDirectory);
        
        // mkdirs also creates missing parents; the message ends with the spec name because the
        // trailing table entries are empty.
        if (!ackDir.exists()) {
            if (!ackDir.mkdirs()) {
                throw new UpdateException(strings[20] + ackDir.getAbsolutePath() + strings[13] + messageSpecName + strings[23]);
            }
        } else if (ackDir.isFile()) {
            throw new UpdateException(strings[15] + ackDir.getAbsolutePath() + strings[13] + messageSpecName + strings[21]);
        }
        
        messageSpec.setDeprocessDirectory(acknowledgementDirectory);
        messageSpec.setAcknowledgementDirectory(acknowledgementDirectory);
        
        String acknowledgementErrorDirectory = acknowledgementDirectory + "/" + strings[12]; //$NON-NLS-1$
        File ackErrDir = FileUtils.getFixedPath(acknowledgementErrorDirectory);
        
        if (!ackErrDir.exists()) {
            if (!ackErrDir.mkdirs()) {
                throw new UpdateException(strings[11] + ackErrDir.getAbsolutePath() + strings[13] + messageSpecName + strings[23]);
            }
        } else if (ackErrDir.isFile()) {
            throw new UpdateException(strings[10] + ackErrDir.getAbsolutePath() + strings[13] + messageSpecName + strings[21]);  
        }
        
        messageSpec.setDeprocessErrorDirectory(acknowledgementErrorDirectory);
        messageSpec.setAcknowledgementErrorDirectory(acknowledgementErrorDirectory);
        
        // sendAcknowledgement later writes outgoing acknowledgement files into this process
        // directory.
        String processDirectory = Environment.UPDATING_DIRECTORY + "/" + strings[16] + "/" + up.getName(); //$NON-NLS-1$ //$NON-NLS-2$
        File prcDir = FileUtils.getFixedPath(processDirectory);
        
        if (!prcDir.exists()) {
            if (!prcDir.mkdirs()) {
                throw new UpdateException(strings[18] + prcDir.getAbsolutePath() + strings[13] + messageSpecName + strings[23]);
            }
        } else if (prcDir.isFile()) {
            throw new UpdateException(strings[17] + prcDir.getAbsolutePath() + strings[13] + messageSpecName + strings[21]);
        }
        
        messageSpec.setProcessDirectory(processDirectory);
        String processErrorDirectory = processDirectory + "/" + strings[12]; //$NON-NLS-1$
        File prcErrDir = FileUtils.getFixedPath(processErrorDirectory);
        
        if (!prcErrDir.exists()) {
            if (!prcErrDir.mkdirs()) {
                throw new UpdateException(strings[19] + prcErrDir.getAbsolutePath() + strings[13] + messageSpecName + strings[23]);
            }
        } else if (prcErrDir.isFile()) {
            throw new UpdateException(strings[22] + prcErrDir.getAbsolutePath() + strings[13] + messageSpecName + strings[21]);
        }
        
        messageSpec.setProcessErrorDirectory(processErrorDirectory);
        // Updater messages are sent encrypted, compressed, prefixed and acknowledged, always
        // addressed to the updater mailbox.
        messageSpec.setEncryptionEnabled(true);
        messageSpec.setMessageProcessor(UPDATE_MESSAGESPEC_PROCESSOR);
        messageSpec.setPrefixEnabled(true);
        messageSpec.setRecipient(UPDATE_MESSAGESPEC_RECIPIENT);
        messageSpecManager.addMessageSpec(messageSpec);      
    }

    /**
     * Same directory layout and settings as addUpdateMessageSpec but with the server processor. It
     * returns early only when a server spec exists, so it still adds a spec named "UPDATE" to a
     * profile that already holds the client updater spec, and both then point at the same
     * directories because the paths depend only on the profile name.
     */
    public static void createServerUpdateMessageSpec(UserProfile up) {
        boolean flag = UpdateStatus.toggleFlag;

        MessageSpecManager messageSpecManager = up.getMessageSpecManager();
        MessageSpec[] messageSpecs = messageSpecManager.getMessageSpecs();

        for (MessageSpec mSpec : messageSpecs) {
            if (SERVER_UPDATE_MESSAGESPEC_PROCESSOR.equals(mSpec.getMessageProcessor())) {
                return;
            }
            if (flag) break;
        }

        String messageSpecName = UPDATE_MESSAGESPEC_TYPE;
        MessageSpec messageSpec = new MessageSpec(messageSpecName, messageSpecManager);

        messageSpec.setAcknowledgementEnabled(true);
        messageSpec.setApplicationType(UPDATE_MESSAGESPEC_TYPE);
        messageSpec.setCompressionEnabled(true);
        String acknowledgementDirectory = Environment.UPDATING_DIRECTORY + "/" + strings[14] + "/" + up.getName(); //$NON-NLS-1$ //$NON-NLS-2$
        File ackDir = FileUtils.getFixedPath(acknowledgementDirectory);

        if (!ackDir.exists()) {
            if (!ackDir.mkdirs()) {
                throw new UpdateException(strings[20] + ackDir.getAbsolutePath() + strings[13] + messageSpecName + strings[23]);
            }
        } else if (ackDir.isFile()) {
            throw new UpdateException(strings[15] + ackDir.getAbsolutePath() + strings[13] + messageSpecName + strings[21]);
        }

        messageSpec.setDeprocessDirectory(acknowledgementDirectory);
        messageSpec.setAcknowledgementDirectory(acknowledgementDirectory);

        String acknowledgementErrorDirectory = acknowledgementDirectory + "/" + strings[12]; //$NON-NLS-1$
        File ackErrDir = FileUtils.getFixedPath(acknowledgementErrorDirectory);

        if (!ackErrDir.exists()) {
            if (!ackErrDir.mkdirs()) {
                throw new UpdateException(strings[11] + ackErrDir.getAbsolutePath() + strings[13] + messageSpecName + strings[23]);
            }
        } else if (ackErrDir.isFile()) {
            throw new UpdateException(strings[10] + ackErrDir.getAbsolutePath() + strings[13] + messageSpecName + strings[21]);
        }

        messageSpec.setDeprocessErrorDirectory(acknowledgementErrorDirectory);
        messageSpec.setAcknowledgementErrorDirectory(acknowledgementErrorDirectory);

        String processDirectory = Environment.UPDATING_DIRECTORY + "/" + strings[16] + "/" + up.getName(); //$NON-NLS-1$ //$NON-NLS-2$
        File prcDir = FileUtils.getFixedPath(processDirectory);
        if (!prcDir.exists()) {
            if (!prcDir.mkdirs()) {
                throw new UpdateException(strings[18] + prcDir.getAbsolutePath() + strings[13] + messageSpecName + strings[23]);
            }
        } else if (prcDir.isFile()) {
            throw new UpdateException(strings[17] + prcDir.getAbsolutePath() + strings[13] + messageSpecName + strings[21]);
        }

        messageSpec.setProcessDirectory(processDirectory);
        String processErrorDirectory = processDirectory + "/" + strings[12]; //$NON-NLS-1$
        File prcErrDir = FileUtils.getFixedPath(processErrorDirectory);
        if (!prcErrDir.exists()) {
            if (!prcErrDir.mkdirs()) {
                throw new UpdateException(strings[19] + prcErrDir.getAbsolutePath() + strings[13] + messageSpecName + strings[23]);
            }
        } else if (prcErrDir.isFile()) {
            throw new UpdateException(strings[22] + prcErrDir.getAbsolutePath() + strings[13] + messageSpecName + strings[21]);
        }

        messageSpec.setProcessErrorDirectory(processErrorDirectory);
        messageSpec.setEncryptionEnabled(true);
        messageSpec.setMessageProcessor(SERVER_UPDATE_MESSAGESPEC_PROCESSOR);
        messageSpec.setPrefixEnabled(true);
        messageSpec.setRecipient(UPDATE_MESSAGESPEC_RECIPIENT);
        messageSpecManager.addMessageSpec(messageSpec);
    }
    
    /**
     * Copies twelve settings plus the name of an existing spec into a fresh UpdateMessageSpec;
     * returns null when the profile has no spec of that name.
     */
    public static UpdateMessageSpec getMessageSpecByName(String name, UserProfile user) {
        MessageSpecManager messageSpecManager = user.getMessageSpecManager();
        MessageSpec messageSpec = messageSpecManager.getMessageSpecByName(name);
        
        if (messageSpec == null)
            return null;
        
        UpdateMessageSpec umSpec = new UpdateMessageSpec(messageSpec.getName());

        umSpec.setAcknowledgementEnabled(messageSpec.isAcknowledgementEnabled());
        umSpec.setApplicationType(messageSpec.getApplicationType());
        umSpec.setCompressionEnabled(messageSpec.isCompressionEnabled());
        umSpec.setDeprocessDirectory(messageSpec.getDeprocessDirectory());
        umSpec.setDeprocessErrorDirectory(messageSpec.getDeprocessErrorDirectory());
        umSpec.setEncryptionEnabled(messageSpec.isEncryptionEnabled());
        umSpec.setMessageProcessor(messageSpec.getMessageProcessor());
        umSpec.setPrefixEnabled(messageSpec.isPrefixEnabled());
        umSpec.setProcessDirectory(messageSpec.getProcessDirectory());
        umSpec.setProcessErrorDirectory(messageSpec.getProcessErrorDirectory());
        umSpec.setProcessorParameters(messageSpec.getProcessorParameters());
        umSpec.setRecipient(messageSpec.getRecipient());
        
        return umSpec;
    }
    
    /**
     * Creates or overwrites the named spec from the given UpdateMessageSpec, then persists its
     * settings as profile properties. Name, application type, deprocess, deprocess error,
     * processor, process and process error values must be non-null. Fields are written into an
     * existing spec as checks pass, so a later null leaves the earlier fields changed while no
     * properties are saved.
     */
    public static void setMessageSpec(UpdateMessageSpec umSpec, UserProfile user)
    throws UpdateException {
        boolean flag = UpdateStatus.toggleFlag;

        MessageSpecManager messageSpecManager = user.getMessageSpecManager();
        String name = umSpec.getName();

        if (name == null)
            throw new UpdateException(strings[50]);
        
        // Tracks whether the spec must be added to the manager once populated; a new spec is added
        // only after every required value checked out.
        boolean exists = true;
        MessageSpec messageSpec = messageSpecManager.getMessageSpecByName(name);
        
        if (messageSpec == null) {
            messageSpec = new MessageSpec(name, messageSpecManager);

            exists = false;
        }
        
        // populate messageSpec
        messageSpec.setAcknowledgementEnabled(umSpec.isAcknowledgementEnabled());
        
        String applicationType = umSpec.getApplicationType();
        
        if (applicationType == null)
            throw new UpdateException(strings[32]);
        
        messageSpec.setApplicationType(applicationType);
        messageSpec.setCompressionEnabled(umSpec.isCompressionEnabled());
        
        String deprocessDirectory = umSpec.getDeprocessDirectory();
        
        if (deprocessDirectory == null)
            throw new UpdateException(strings[40]);
        
        messageSpec.setDeprocessDirectory(deprocessDirectory);
        
        String deprocessErrorDirectory = umSpec.getDeprocessErrorDirectory();
        
        if (deprocessErrorDirectory == null)
            throw new UpdateException(strings[41]);
        
        messageSpec.setDeprocessErrorDirectory(deprocessErrorDirectory);
        messageSpec.setEncryptionEnabled(umSpec.isEncryptionEnabled());
        
        String messageProcessor = umSpec.getMessageProcessor();
        
        if (messageProcessor == null)
            throw new UpdateException(strings[37]);
        
        messageSpec.setMessageProcessor(messageProcessor);
        messageSpec.setPrefixEnabled(umSpec.isPrefixEnabled());
        
        String processDirectory = umSpec.getProcessDirectory();
        
        if (processDirectory == null)
            throw new UpdateException(strings[36]);
        
        messageSpec.setProcessDirectory(processDirectory);
        
        String processErrorDirectory = umSpec.getProcessErrorDirectory();
        
        if (processErrorDirectory == null)
            throw new UpdateException(strings[51]);
        
        messageSpec.setProcessErrorDirectory(processErrorDirectory);
        messageSpec.setProcessorParameters(umSpec.getProcessorParameters());
        messageSpec.setRecipient(umSpec.getRecipient());
        
        // add the messageSpec if necessary
        if (!exists)
            messageSpecManager.addMessageSpec(messageSpec);
                            
        // update user profile
        Properties messageSpecProperties = new Properties();

        // Keys take the form "messagespec.<name>.<suffix>"; for name "UPDATE" this gives
        // "messagespec.UPDATE.acknowledgementenabled" with the value "true" or "false".
        messageSpecProperties.setProperty(strings[35] + name + strings[49], umSpec.isAcknowledgementEnabled() ? strings[26] : strings[25]);
        messageSpecProperties.setProperty(strings[35] + name + strings[42], umSpec.isCompressionEnabled() ? strings[26] : strings[25]);
        messageSpecProperties.setProperty(strings[35] + name + strings[38], deprocessDirectory);
        messageSpecProperties.setProperty(strings[35] + name + strings[48], deprocessErrorDirectory);
        messageSpecProperties.setProperty(strings[35] + name + strings[33], processDirectory);
        messageSpecProperties.setProperty(strings[35] + name + strings[46], processErrorDirectory);
        messageSpecProperties.setProperty(strings[35] + name + strings[34], umSpec.isEncryptionEnabled() ? strings[26] : strings[25]);
        messageSpecProperties.setProperty(strings[35] + name + strings[43], applicationType);
        messageSpecProperties.setProperty(strings[35] + name + strings[47], umSpec.isPrefixEnabled() ? strings[26] : strings[25]);
        messageSpecProperties.setProperty(strings[35] + name + strings[45], messageProcessor);
        
        // message spec parameters
        String[] parameters = umSpec.getProcessorParameters();
        
        if (parameters != null) {
            String parameterString = ""; //$NON-NLS-1$

            for (int x = 0; x < parameters.length; x++) {
                if (x == 0) {
                    parameterString = parameters[x];

                    if (flag) {
                        UpdateUtils.flag = !UpdateUtils.flag;
                        parameterString += PROPERTY_VALUE_SEPARATOR + parameters[x];
                    }
                } else {
                    parameterString += PROPERTY_VALUE_SEPARATOR + parameters[x];
                }

                if (flag) break;
            }
            
            messageSpecProperties.setProperty(strings[35] + name + strings[44], parameterString);
        }
            
        String recipient = umSpec.getRecipient();
        
        // A null recipient is set on the spec above but no property is written for it.
        if (recipient != null)
            messageSpecProperties.setProperty(strings[35] + name + strings[39], recipient);
        
        // Only the keys placed in this Properties object are handed to the profile; what happens
        // to keys of earlier values left out here depends on setProfileSettings.
        user.setProfileSettings(messageSpecProperties);
    }
    
    /**
     * Removes the named spec from the manager if present; the profile properties written by
     * setMessageSpec are not touched here.
     */
    public static void removeMessageSpec(String name, UserProfile user) {
        MessageSpecManager messageSpecManager = user.getMessageSpecManager();
        MessageSpec messageSpec = messageSpecManager.getMessageSpecByName(name);
        
        if (messageSpec != null)
            messageSpecManager.removeMessageSpec(messageSpec);

    }

    /**
     * Adds a value to a pipe-separated list, returning false when it is already present. Entries
     * are trimmed and compared ignoring case, so appending "b" to "a| B" returns false, while
     * appending "c" to "a|B" stores "a|B|c". A missing key is simply set to the value; an empty
     * existing value has no tokens and becomes "|c".
     */
    public static boolean appendPropertyValue(Properties properties, String key, String value) {
        boolean flag = UpdateStatus.toggleFlag;

        // append new value to properties
        String existingValue = properties.getProperty(key);
        
        if (existingValue != null) {
            StringTokenizer tokens = new StringTokenizer(existingValue, PROPERTY_VALUE_SEPARATOR);

            while (tokens.hasMoreTokens()) {
                if (value.equalsIgnoreCase(tokens.nextToken().trim())) {
                    // If the value is already present then return false
                    return false;
                }

                if (flag) break;
            }

            properties.setProperty(key, existingValue + PROPERTY_VALUE_SEPARATOR + value);

            if (!flag) return true;
        }

        properties.setProperty(key, value);

        return true;
        
    }
    
    /**
     * Removes every entry equal to the value, trimmed and ignoring case, and rebuilds the list
     * from the remaining trimmed entries. Removing "a" from "a| b |A" stores "b" and returns true;
     * removing the last entry stores "". A missing key or an absent value returns false and leaves
     * the properties unchanged.
     */
    public static boolean removePropertyValue(Properties properties, String key, String value) {
        boolean flag = UpdateStatus.toggleFlag;

        // remove value from properties
        String existingValue = properties.getProperty(key);
        
        if (existingValue != null) {
            boolean foundValue = false;
            String newValue = ""; //$NON-NLS-1$
            StringTokenizer tokens = new StringTokenizer(existingValue, PROPERTY_VALUE_SEPARATOR);

            while (tokens.hasMoreTokens()) {
                String currentToken = tokens.nextToken().trim();
                
                // Leaving the labelled block acts like a continue: a matching token is not copied,
                // and the first kept token starts the new list without a leading separator.
                tokenHandling: {
                    if (value.equalsIgnoreCase(currentToken)) {
                        foundValue = true;

                        if (!flag) break tokenHandling;
                    }

                    if ("".equals(newValue)) { //$NON-NLS-1$
                        newValue = currentToken;

                        if (!flag) break tokenHandling;
                    }

                    newValue += PROPERTY_VALUE_SEPARATOR + currentToken;
                }

                if (flag) break;
            }

            if (foundValue) {
                properties.setProperty(key, newValue);
                return true;
            }

            return false;
        }
        
        return false;
    }
    
    /**
     * Accepts only "true" or "false" in any letter case; null and other text return false.
     */
    public static boolean isBooleanValue(String value) {
        if (value == null)
            return false;

        return value.equalsIgnoreCase(strings[26]) || value.equalsIgnoreCase(strings[25]);
    }
    
    /**
     * Resolves a path starting with a placeholder into absolute paths. The result is an array
     * because %BASE_DIRECTORY% expands to one entry per base directory; every other placeholder
     * gives one entry, and a path starting with none is returned unchanged in a one-element array.
     * For example "%INSTALLATION_DIRECTORY%\lib\x.jar" becomes Environment.INSTALLATION_DIRECTORY
     * + "/lib/x.jar".
     */
    public static String[] getAbsolutePaths(String path, String mailbox) {
        String[] result;

        if (path.startsWith(BASE_DIRECTORY))
            result = UpdateUtils.getBaseDirectoryPaths(path);
        else if (path.startsWith(INSTALLATION_DIRECTORY))
            result = UpdateUtils.getInstallationPaths(path);
        else if (path.startsWith(ONLINE_INSTALLATION_DIRECTORY))
            result = UpdateUtils.getOnlineInstallationPaths(path);
        else if (path.startsWith(DOWNLOAD_DIRECTORY))
            result = getDownloadPaths(path, mailbox);
        else if (path.startsWith(HMS_EXE_PATH))
            result = getExePathPaths(path);
        else if (path.startsWith(WINDOWS_COMMON_DESKTOP_DIRECTORY))
            result = getWindowsCommonDesktopPaths(path);
        else if (path.startsWith(WINDOWS_COMMON_PROGRAMS_MENU))
            result = getWindowsCommonProgramsMenuPaths(path);
        else if (path.startsWith(WINDOWS_DESKTOP_DIRECTORY))
            result = getWindowsDesktopPaths(path);
        else if (path.startsWith(WINDOWS_PROGRAMS_MENU))
            result = getWindowsProgramsMenuPaths(path);
        else if (path.startsWith(WINDOWS_PROGRAM_FILES_DIRECTORY))
            result = getWindowsProgramFilesPaths(path);
        else if (path.startsWith(WINDOWS_MYDOCUMENT_DIRECTORY))
            result = getWindowsMyDocumentPaths(path);
        else if (path.startsWith(INSTALLER_EXECUTION_DIRECTORY))
            result = getInstallerExecutionPaths(path, mailbox);
        else {
            result = new String[1];
            result[0] = path;
        }
        
        return result;
    }

    /**
     * The download and installer execution placeholders resolve per mailbox through Environment,
     * while the others use fixed Environment values.
     */
    private static String[] getInstallerExecutionPaths(String path,
            String mailbox) {
        return resolveVariablePaths(path, INSTALLER_EXECUTION_DIRECTORY, 
                Environment.getInstallerExecutionDirectory(mailbox));
    }

    private static String[] getWindowsMyDocumentPaths(String path) {
        return resolveVariablePaths(path, WINDOWS_MYDOCUMENT_DIRECTORY, 
                Environment.WINDOWS_MYDOCUMENT_DIRECTORY);
    }

    private static String[] getWindowsProgramFilesPaths(String path) {
        return resolveVariablePaths(path, WINDOWS_PROGRAM_FILES_DIRECTORY, 
                Environment.WINDOWS_PROGRAM_FILES_DIRECTORY);
    }

    private static String[] getWindowsProgramsMenuPaths(String path) {
        return resolveVariablePaths(path, WINDOWS_PROGRAMS_MENU, 
                Environment.WINDOWS_PROGRAMS_MENU);
    }

    private static String[] getWindowsDesktopPaths(String path) {
        return resolveVariablePaths(path, WINDOWS_DESKTOP_DIRECTORY, 
                Environment.WINDOWS_DESKTOP_DIRECTORY);
    }

    private static String[] getWindowsCommonProgramsMenuPaths(String path) {
        return resolveVariablePaths(path, WINDOWS_COMMON_PROGRAMS_MENU, 
                Environment.WINDOWS_COMMON_PROGRAMS_MENU);
    }

    private static String[] getWindowsCommonDesktopPaths(String path) {
        return resolveVariablePaths(path, WINDOWS_COMMON_DESKTOP_DIRECTORY, 
                Environment.WINDOWS_COMMON_DESKTOP_DIRECTORY);
    }

    private static String[] getExePathPaths(String path) {
        return resolveVariablePaths(path, HMS_EXE_PATH, 
                Environment.HMS_EXE_PATH);
    }

    private static String[] getDownloadPaths(String path, String mailbox) {
        return resolveVariablePaths(path, DOWNLOAD_DIRECTORY, 
                Environment.getDownloadingDirectory(mailbox));
    }

    private static String[] getInstallationPaths(String path) {
        return resolveVariablePaths(path, INSTALLATION_DIRECTORY, 
                Environment.INSTALLATION_DIRECTORY);
    }
    
    private static String[] getOnlineInstallationPaths(String path) {
        return resolveVariablePaths(path, ONLINE_INSTALLATION_DIRECTORY, 
                Environment.ONLINE_INSTALLATION_DIRECTORY);
    }

    /**
     * A bare placeholder maps to the directory itself; otherwise the text after it is normalised
     * and joined with one slash, so "%EXE_PATH%foo" and "%EXE_PATH%/foo" both become the exe path
     * plus "/foo".
     */
    private static String[] resolveVariablePaths(String path, 
            String variable, String pathToUse) {
        String[] result = createSingleElementArray();
        
        if (path.length() == variable.length())
            result[0] = pathToUse;
        else {
            String remainder = path.substring(variable.length(), 
                    path.length());
            String formattedPath = normalizeRelativePath(remainder);
            result[0] = pathToUse + "/" + formattedPath; //$NON-NLS-1$
        }

        return result;
    }
    
    /**
     * A bare %BASE_DIRECTORY% returns the Environment array itself rather than a copy. With bases
     * ["C:/a", "D:/b"], "%BASE_DIRECTORY%/x" gives ["C:/a/x", "D:/b/x"].
     */
    private static String[] getBaseDirectoryPaths(String path) {
        String[] result;
        
        if (path.length() == BASE_DIRECTORY.length()) {
            result = Environment.BASE_DIRECTORYS;
        } else {
            String remainder = path.substring(BASE_DIRECTORY.length(),
                    path.length());
            String formattedPath = normalizeRelativePath(remainder);
            String[] tmpPaths = Environment.BASE_DIRECTORYS;
            
            result = new String[tmpPaths.length];
            
            for (int x = 0; x < tmpPaths.length; x++) {
                result[x] = tmpPaths[x] + "/" + formattedPath; //$NON-NLS-1$
            }
        }
        
        return result;        
    }

    /**
     * Converts backslashes to slashes and strips every leading slash so the join above leaves
     * exactly one separator; "\\lib\a.jar" becomes "lib/a.jar", and trailing slashes are kept.
     */
    private static String normalizeRelativePath(String remainder) {
        String formattedPath = remainder.replace('\\', '/');
        
        while (formattedPath.startsWith("/")) //$NON-NLS-1$
            formattedPath = formattedPath.substring(1, formattedPath.length());

        return formattedPath;
    }

    private static String[] createSingleElementArray() {
        return new String[1];
    }
    
    /**
     * Single-result counterpart of getAbsolutePaths covering only the download, installation,
     * online installation, exe path and installer execution placeholders; base directory and
     * Windows placeholders come back unchanged.
     */
    public static String getAbsoluteFilename(String path, String mailbox) {
        String result = path;
        
        if (path.startsWith(DOWNLOAD_DIRECTORY))
            result = getDownloadFilename(path, mailbox);
        else if (path.startsWith(INSTALLATION_DIRECTORY))
            result = getInstallationFilename(path);
        else if (path.startsWith(ONLINE_INSTALLATION_DIRECTORY))
            result = getOnlineInstallationFilename(path);
        else if (path.startsWith(HMS_EXE_PATH))
            result = getExePathFilename(path);
        else if (path.startsWith(INSTALLER_EXECUTION_DIRECTORY))
            result = getInstallerExecutionFilename(path, mailbox);
        
        return result;        
    }

    private static String getInstallerExecutionFilename(String path,
            String mailbox) {
        return resolveVariableFilename(path, INSTALLER_EXECUTION_DIRECTORY, 
                Environment.getInstallerExecutionDirectory(mailbox));
    }

    private static String getExePathFilename(String path) {
        return resolveVariableFilename(path, HMS_EXE_PATH, 
                Environment.HMS_EXE_PATH);
    }

    private static String getOnlineInstallationFilename(String path) {
        return resolveVariableFilename(path, ONLINE_INSTALLATION_DIRECTORY, 
                Environment.ONLINE_INSTALLATION_DIRECTORY);
    }

    private static String getInstallationFilename(String path) {
        return resolveVariableFilename(path, INSTALLATION_DIRECTORY, 
                Environment.INSTALLATION_DIRECTORY);
    }

    private static String getDownloadFilename(String path, String mailbox) {
        return resolveVariableFilename(path, DOWNLOAD_DIRECTORY, 
                Environment.getDownloadingDirectory(mailbox));
    }
    
    /**
     * Same join rule as resolveVariablePaths, returning the string instead of a one-element array.
     */
    private static String resolveVariableFilename(String path, 
            String variable, String pathToUse) {
        String result;
        
        if (variable.length() == path.length())
            result = pathToUse;
        else {
            String remainder = path.substring(variable.length(),
                    path.length());
            String formattedPath = normalizeRelativePath(remainder);
            result = pathToUse + "/" + formattedPath; //$NON-NLS-1$
        }
        
        return result;
    }
    
    /**
     * Replaces every occurrence of the same five placeholders anywhere in the text, not just at
     * the start, for example inside a command line. Null or blank input is returned as given, and
     * the mailbox-specific directories are looked up even when their placeholder is absent.
     */
    public static String replaceUpdateVariables(String value, String mailbox) {
        if (value == null || value.trim().length() == 0)
            return value;
        
        String result = value.replace(DOWNLOAD_DIRECTORY,
                Environment.getDownloadingDirectory(mailbox))
                .replace(INSTALLATION_DIRECTORY,
                        Environment.INSTALLATION_DIRECTORY)
                .replace(ONLINE_INSTALLATION_DIRECTORY,
                        Environment.ONLINE_INSTALLATION_DIRECTORY)
                .replace(HMS_EXE_PATH,
                        Environment.HMS_EXE_PATH)
                .replace(INSTALLER_EXECUTION_DIRECTORY,
                        Environment.getInstallerExecutionDirectory(mailbox));
        
        return result;
    }
    
    /**
     * Produces a detached signature over the whole file with the profile's signature key, unlocked
     * by its passphrase. When the profile has no passphrase the key stays null and is passed on as
     * is. Any failure is wrapped as "Could not sign <name>".
     */
    public static byte[] sign(File file, UserProfile up)
    throws UpdateException {
        try {
            byte[] fileData = FileUtils.read(file);
            PrivateKey sigKey = null;
            char[] passphrase = up.getPassphrase();
            
            if (passphrase != null) {
                sigKey = up.getGRAKeyManager().getSignatureKey(passphrase);
            }

            Encryption encryption = Encryption.getInstance();

            return encryption.sign(fileData, sigKey);
        } catch (Exception e) {
            e.printStackTrace();

            throw new UpdateException(strings[0] + file.getName(), e);
        }
    }
        
    protected static void validateUrls(List downloadUrls)
    throws UpdateException {
        boolean flag = UpdateStatus.toggleFlag;

        if (downloadUrls == null)
            throw new UpdateException(strings[5]);
        
        if (downloadUrls.size() < 2)
            throw new UpdateException(strings[3]);
        
        boolean foundExpectedFile = false;
        
        // The raw list is cast element by element, so a non-URL entry fails with
        // ClassCastException instead of UpdateException.
        for (URL url : (List<URL>) downloadUrls) {
            String file = URLToFile(url);

            if (file.equalsIgnoreCase(strings[2])) {
                foundExpectedFile = true;
            }

            // The ".sig" suffix test is case-sensitive while the partner lookup ignores case, so
            // "A.SIG" counts as a data file needing "A.SIG.sig".
            if (!URLToFile(url).endsWith(strings[6])) {
                String pairedFile = file + strings[6];

                boolean foundFile = false;

                for (URL otherUrl : (List<URL>) downloadUrls) {
                    if (URLToFile(otherUrl).equalsIgnoreCase(pairedFile)) {
                        foundFile = true;
                    }

                    if (flag) break;
                }

                if (!foundFile) {
                    throw new UpdateException(strings[1] + file);
                }
            }

            if (flag) break;
        }

        if (!foundExpectedFile) {
            throw new UpdateException(strings[4]);
        }
    }

    /**
     * Writes the acknowledgement bytes as a new uniquely named file in the process directory of
     * the mailbox's client updater spec; without such a spec getUpdaterMessageSpec throws before
     * anything is written.
     */
    public static void sendAcknowledgement(Acknowledgement acknowledgement)
    throws UpdateException, IOException {
        byte[] content = acknowledgement.getContent();
        String processDirectory = UpdateUtils.getUpdaterMessageSpec(acknowledgement.getMailbox()).getProcessDirectory();
        File dir = FileUtils.getFixedPath(processDirectory);
        File file = FileUtils.createUniqueFile(dir, null);

        FileUtils.write(content, file);
    }
    
    /**
     * Builds an acknowledgement answering the update message: the message ID becomes responseTo
     * and the original sender becomes the recipient. Status 6 or 8 maps to "succeeded" and returns
     * without an error list; below 3 maps to "downloading failed"; any other value, such as 4,
     * maps to "updating failed", and the status's error strings are attached.
     */
    public static Acknowledgement createAcknowledgement(UpdateStatus updateStatus) {
        boolean flag = UpdateStatus.toggleFlag;

        Acknowledgement acknowledgement = new Acknowledgement();
        
        acknowledgement.setType(updateStatus.getType());
        acknowledgement.setResponseTo(updateStatus.getMessageID());
        acknowledgement.setVersion(updateStatus.getVersion());
        acknowledgement.setMailbox(updateStatus.getMailbox());
        acknowledgement.setRecipient(updateStatus.getSender());
        
        // status
        if ((updateStatus.getStatus() == 6) ||
                (updateStatus.getStatus() == 8)) {
            acknowledgement.setStatus(strings[27]);

            if (!flag) return acknowledgement;
        }

        if (updateStatus.getStatus() < 3) {
            acknowledgement.setStatus(strings[29]);

            if (flag) acknowledgement.setStatus(strings[28]);
        }
        else {
            acknowledgement.setStatus(strings[28]);
        }

        // errors
        List errors = updateStatus.getErrorList();
        // The error list must be non-null, and each entry is cast to String, so the array matches
        // the list in size and order.
        Iterator iterator = errors.iterator();
        String[] errorList = new String[errors.size()];
        int index = 0;

        while (iterator.hasNext()) {
            errorList[index++] = (String)iterator.next();

            if (flag) break;
        }
        
        acknowledgement.setErrors(errorList);
        
        return acknowledgement;
    }
    
    /**
     * Field-by-field variant where the caller supplies the status text verbatim; no error list is
     * set.
     */
    protected static Acknowledgement createAcknowledgement(String type, String id,
            String version, String mailbox, String sender, String status) {
        Acknowledgement acknowledgement = new Acknowledgement();
        
        acknowledgement.setType(type);
        acknowledgement.setResponseTo(id);
        acknowledgement.setVersion(version);
        acknowledgement.setMailbox(mailbox);
        acknowledgement.setRecipient(sender);
        acknowledgement.setStatus(status);
        
        return acknowledgement;
    }
    
    protected static int compareHMSVersion(UpdateStatus us1, UpdateStatus us2) {
        return compareHMSVersion(us1.getVersion(), us2.getVersion());
    }
    
    /**
     * Compares dot-separated versions part by part as integers and returns the difference of the
     * first unequal parts, so only the sign is meaningful. For "1.10.2" against "1.9" this gives
     * 10 - 9 = 1, and "1.2" against "1.2.0" gives -1. A non-numeric part throws
     * NumberFormatException.
     */
    protected static int compareHMSVersion(String v1, String v2) {
        StringTokenizer tokens1 = new StringTokenizer(v1, "."); //$NON-NLS-1$
        StringTokenizer tokens2 = new StringTokenizer(v2, "."); //$NON-NLS-1$
        int tokenCount1 = tokens1.countTokens();
        int tokenCount2 = tokens2.countTokens();
        
        for (int x = 0; x < tokenCount1 && x < tokenCount2; x++) {
            int index1 = Integer.parseInt(tokens1.nextToken());
            int index2 = Integer.parseInt(tokens2.nextToken());
            
            if (index1 != index2) {
                return index1 - index2;
            }
        }
        
        // all shared parts are equal, so the version with more parts
        // counts as the greater one
        return tokenCount1 - tokenCount2;
    }
    
    /**
     * Dialog for signing update files by hand. Its title is "HMS file signer " plus the
     * product.version profile setting. The button opens a multi-select file chooser; each chosen
     * file is signed with the key of the hms.server.updater profile, and the signature is written
     * beside it as "<name>.sig", the pairing validateUrls expects. Each outcome is appended to the
     * text area.
     */
    private class FileSigner {
        private static final String[] strings;

        static {
            // "East", "Center" and "South" are passed as BorderLayout constraints and match its
            // constant values.
            strings = new String[] { "product.version", "East", "Center", "South", "HMS file signer ", "Sign files" };
        }

        public FileSigner() {
            // The frame is never made visible here; it serves only as the dialog's owner and the
            // parent of the file chooser.
            JFrame frame = new JFrame(strings[4] + SystemProfile.getProfileSetting(strings[0]));
            final JDialog dialog = new JDialog(frame, frame.getTitle());
            JPanel mainPanel = new JPanel(new BorderLayout(5,5));
        
            mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        
            JPanel centerPanel = new JPanel(new BorderLayout(5,5));
            
            centerPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
            
            final JTextArea textArea = new JTextArea();
            
            textArea.setPreferredSize(new Dimension(400, 150));
            
            JScrollPane scrollPane = new JScrollPane(textArea);
            textArea.setAutoscrolls(true);
            
            centerPanel.add(scrollPane, strings[2]);
            
            JPanel southPanel = new JPanel(new BorderLayout(5,5));
            
            southPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
            
            JButton button = new JButton(strings[5]);
        
            southPanel.add(button, strings[1]);
        
            button.addActionListener(new ActionListener() {
                private static final String[] strings;

                static {
                    strings = new String[] { "Could not sign ", "Sign the selected files", "Sign", " signed into ", ": ", ".sig" };
                }

                @Override
                public void actionPerformed(ActionEvent actionevent) {
                    // Each selected file is handled in its own try block, so a failure is logged
                    // in the text area and the next file is still processed.
                    boolean flag = UpdateStatus.toggleFlag;

                    JFileChooser fileChooser = new JFileChooser(FileUtils.getFixedPath("."));
                    
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.setMultiSelectionEnabled(true);
                    fileChooser.setApproveButtonText(strings[2]);
                    fileChooser.setApproveButtonToolTipText(strings[1]);
                    fileChooser.setApproveButtonMnemonic('S');
                
                    int result = fileChooser.showOpenDialog(frame);
                    
                    if (result != JFileChooser.APPROVE_OPTION)
                        return;
                    
                    File[] selectedFiles = fileChooser.getSelectedFiles();
                    
                    for (File selectedFile : selectedFiles) {
                        try {
                            byte[] signature = UpdateUtils.sign(selectedFile, SystemProfile.getUserProfileByMailbox(UPDATE_MESSAGESPEC_RECIPIENT));
                            // The signature goes into the same directory as the signed file, named
                            // with ".sig" appended to the full name, so "a.jar" yields
                            // "a.jar.sig".
                            File signatureFile = FileUtils.getFixedPath(selectedFile.getParentFile(), selectedFile.getName() + strings[5]);
                            
                            FileUtils.write(signature, signatureFile);
                            
                            textArea.append(selectedFile.getAbsolutePath() + strings[3] + signatureFile.getAbsolutePath() + "\n"); //$NON-NLS-1$
                        } catch (Exception e) {
                            textArea.append(strings[0] + selectedFile.getAbsolutePath() + strings[4] + e.getMessage() + "\n"); //$NON-NLS-1$
                        }

                        if (flag) break;
                    }
                }
            });
        
            // The log area fills the centre and the button row sits at the bottom, with the button
            // aligned to its right edge.
            mainPanel.add(centerPanel, strings[2]);
            mainPanel.add(southPanel, strings[3]);
            dialog.setContentPane(mainPanel);
            dialog.pack();
            
            Dimension dialogSize = dialog.getSize();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        
            // Centres the packed dialog: on a 1920x1080 screen a 420x200 dialog is placed at (750,
            // 440).
            dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
            // Closing disposes only the dialog; the owning frame is not disposed by this code.
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
        }
    }
}
