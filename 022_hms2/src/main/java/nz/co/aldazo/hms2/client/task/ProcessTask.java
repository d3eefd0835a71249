/*
 * Moves the outgoing messages of every active user profile from each message spec's process
 * directory into the send directory, as a task run by perform. perform resets the task state,
 * counts the messages of connected profiles to size the progress bars, then walks profile, spec
 * and message in that order. For each message, a MessageProxy is filled with the content and the
 * sender, recipient and flags, the message is archived, the spec's processor runs, and the proxy
 * is stored for sending. A failure is sorted as transient or not. A non-transient failure gets a
 * negative acknowledgement and the message is rejected. One MessagingData per profile carries the
 * current spec, directories, processor, message and errors between these methods, so the setters
 * must run before the methods that read them.
 */
package nz.co.aldazo.hms2.client.task;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import net.zalnoren.hms.endpoint.ws.WSError;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.IError;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.client.messagetracker.LockedMessage;
import nz.co.aldazo.hms2.client.messagetracker.LockedMessageBuilder;
import nz.co.aldazo.hms2.client.messagetracker.LockedMessageFileHandler;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConstructionException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.ExceedMaxLengthRestrictedFileException;
import nz.co.aldazo.hms2.exception.FileLockedException;
import nz.co.aldazo.hms2.exception.FileSizeRestrictionException;
import nz.co.aldazo.hms2.exception.InterconnectMessageStoreException;
import nz.co.aldazo.hms2.exception.InterconnectMessageStoreWriteException;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.MessageStoreWriteException;
import nz.co.aldazo.hms2.exception.RestrictedFileException;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.processor.MappingMessageProcessor;
import nz.co.aldazo.hms2.processor.MessageProcessor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class ProcessTask extends ProcessTaskBase
{
    /**
     * Holds 2 * 1024 * 1024 = 2,097,152 bytes, which loadMaxFileSize uses as the default when the
     * profile gives no size.
     */
    public static final long DEFAULT_FILE_SIZE = 2 * 1024 * 1024; // 2MB
    public static final long DEFAULT_LARGE_FILE_SIZE = 50 * 1024 * 1024; // 50MB
    /**
     * Holds the profile-level size limit, which loadMaxFileSize overwrites once per profile.
     * processSpecs applies it to every spec whose own limit is 0.
     */
    private long maxFileSize;
    /**
     * Performs the archive, send-directory, error-directory and removal file operations. It is
     * separate from the per-message LockedMessageFileHandler, which the methods receive as
     * fileHandler2 or lockedFileHandler.
     */
    private ProcessTaskFileHandler fileHandler = new ProcessTaskFileHandler();

    // Texts
    private static final String[] TEXT = {
        "The message is larger than the maximum file size",
        "Could not process the message ",
        ": the message could not be stored",
        "Could not process the message",
        "Could not store the message",
        "Processing was cancelled",
        "Processing was cancelled",
        "dynamic",
        "HMS ",
        ": could not process the messages",
        "",
        "Processing outgoing messages",
        "Processing finished",
        "Process",
        "file",
        "maxfilesize",
        "Process",
        ": ",
        "Processing messages of ",
        " - ",
        "data",
        ", type ",
        "General",
        ", profile ",
        "Could not set up the processing: ",
        ": could not set up the processing",
        "Profile ",
        ", type ",
        ": ",
        "\n\t",
        "No messages to process",
        "No messages to process",
        "Processing started",
        "The message size ",
        " is larger than the maximum ",
        " of message type ",
        "Processing messages",
        "\n" };


    /**
     * Declared synchronized, so overlapping calls on the same task instance run one after the
     * other instead of sharing the MessagingData and maxFileSize state.
     */
    @Override
    public synchronized void perform()
    {
        // Clears the cancel flag and sets state 0 before anything else, so a cancellation from an
        // earlier run cannot stop this one.
        start();

        UserProfile[] activeProfiles = getActiveUserProfiles();
        if (hasNoProfiles(activeProfiles))
        {
            /*
             * No profile exists.
             */
            reportNoActiveProfiles();
            
            // When sharedFlag is zero, an empty profile list ends the run here with state 1
            // already set by reportNoActiveProfiles.
            if (sharedFlag == 0) {
            	return;
            }
        }

        processProfiles(activeProfiles);
    }

    /**
     * The MessageProxy you create should be saved in the
     * "MessagingData.setMessageProxy()" method.
     */
    public void populateMessageProxy(MessagingData data) throws RestrictedFileException, MessageStoreException, FileSizeRestrictionException
    {
        // The size is read from the store before any full proxy exists, so an oversized message is
        // rejected without its content being loaded.
        URL message = data.getMessage();
        String filename = getFilename(message);
        MessageStore messageStore = data.getMessageStore();

        MessageSpec spec = data.getMessageSpec();        
        long tmpFileSize = messageStore.getSize(message);
        
        // A limit of -1 turns the check off. Example: with a limit of 2,097,152 and a
        // 3,000,000-byte message, a basic proxy is set first so that handleException has a
        // filename to report, and the exception text reads "The message size 3000000 is larger
        // than the maximum 2097152 of message type T".
        if (data.getMaxFileSize() != -1 && tmpFileSize > data.getMaxFileSize()) {
        	data.setMessageProxy(createBasicProxy(data));    	    	
        	String errorMessage = TEXT[33] + tmpFileSize + TEXT[34] + data.getMaxFileSize() + TEXT[35] + spec.getApplicationType() + "";        	
            throw new FileSizeRestrictionException(errorMessage);
        }
        
        // createProxy also stores this proxy in data, which replaces the basic proxy that
        // processMessage set earlier.
        MessageProxy messageProxy = createProxy(data, spec, data.getMessaging());
        messageProxy.setTemporaryProcessingUrl(message);

        // This is still the full path from getFilename. setFilenameAndCheck then trims it to the
        // last segment and sets it again.
        messageProxy.setFilename(filename);

        try
        {
        	// The name is checked before the content is loaded. If the only problem is an overlong
        	// name, the catch still loads the content before rethrowing, so the error handling and
        	// the negative acknowledgement have the message body. Other RestrictedFileException
        	// cases propagate without content.
        	setFilenameAndCheck(filename, messageProxy);
            storeContent(messageStore.retrieve(message), messageProxy);
        }
        catch (ExceedMaxLengthRestrictedFileException e)
        {
        	// In the case we fail due to a long file name we still want to store the content
        	storeContent(messageStore.retrieve(message), messageProxy);
        	throw e;
        }
    }

    private String getFilename(URL message) {
    	String filename = message.getFile();
		if (TEXT[14].equals(message.getProtocol()))
        {
			filename = new File(message.toExternalForm()).getName();
        }
		return filename;
    }
    	
    /**
     * The mailbox serves as both sender and signer. When the spec's recipient is rejected by
     * isValidRecipient, the recipient is left unset, and handleException may later fill it from
     * the message header.
     */
    private MessageProxy createProxy(MessagingData data, MessageSpec spec, IMessaging messaging) {
        String sender = messaging.getMailbox();                
        MessageProxy messageProxy = new MessageProxy();
        data.setMessageProxy(messageProxy);
        
        messageProxy.setSender(sender);
        String unhashedRecipient = spec.getRecipient();
        if (isValidRecipient(unhashedRecipient)) {
        	messageProxy.setRecipient(unhashedRecipient);
        }
        messageProxy.setSigner(sender);
        messageProxy.setApplicationType(spec.getApplicationType());
        messageProxy.setEncryptionEnabled(spec.isEncryptionEnabled());
        messageProxy.setCompressionEnabled(spec.isCompressionEnabled());
        messageProxy.setAcknowledgementEnabled(spec.isAcknowledgementEnabled());
        return messageProxy;
    }

    private boolean isValidRecipient(String unhashedRecipient) {
        // A blank recipient, or the value "dynamic" in any letter case, counts as not set.
        return StringUtils.isNotBlank(unhashedRecipient) &&  
        		   !TEXT[7].equalsIgnoreCase(unhashedRecipient);
    }

    /**
     * Skips disconnected profiles and profiles with no specs before anything is shown, so those
     * profiles produce no header, no progress and no summary entries. profileProgress is the
     * overall progress handle from processAllProfiles.
     */
    private void processProfile(ProcessSummary summary, UserProfile profile, int numProfiles, int profileProgress)
    {
        if (isDisconnected(profile))
        {
            return;
        }

        MessageSpecManager messageSpecManager = profile.getMessageSpecManager();
        MessageSpec[] messageSpecs = messageSpecManager.getMessageSpecs();

        if (messageSpecs.length == 0)
        {
            /*
             * The configuration has no message specification.
             */
            return;
        }

        showProfileHeader(profile, numProfiles);
        // This must run before processSpecs, which reads this.maxFileSize for specs that set no
        // limit of their own.
        loadMaxFileSize(profile);
        
        // One MessagingData serves every spec and message of this profile. setMessageSpec and
        // setCurrentMessage overwrite its per-spec and per-message fields.
        MessagingData data = createMessagingData(profile);
        String profileName = profile.getName();

		processSpecs(summary, profileProgress, messageSpecs, profileName, data);
    }

	private void showProfileHeader(UserProfile profile, int numProfiles) {
		String name = profile.getName();
        String mailbox = profile.getMessaging().getMailbox();        
		// The username shown is the profile name, " - ", and the mailbox converted by
		// DotNetNaming.fromDotNetName.
		userInterface.setUsername(name + TEXT[19] + DotNetNaming.fromDotNetName(mailbox) + "");

        // The per-profile header line is shown only when more than one profile is being processed.
        if (numProfiles > 1)
        {
            userInterface.showIndentedText(TEXT[18] + name + "");
        }
	}

	private boolean isDisconnected(UserProfile profile) {
        if (!getConnectionManager().isConnected(profile))
        {
            /*
             * Offline users are disregarded.
             */
            return true;
        }
		return false;
	}

	private void processSpecs(ProcessSummary summary, int profileProgress, MessageSpec[] messageSpecs,
			String profileName, MessagingData data) {
		// Cancellation is checked between specs. A spec that is already running finishes its
		// current message first, because processMessages checks the same flag.
		for (int i = 0; i < messageSpecs.length && !isCancelled(); i++)
        {
			// A spec limit of 0 means the spec inherits the profile limit. Example: with no
			// profile setting, a spec limit of 0 gives 2,097,152, while a spec limit of 5,000,000
			// is used as is.
			if (messageSpecs[i].getMaxFileSize() == 0) {
				data.setMaxFileSize(this.maxFileSize);				
				if (sharedFlag != 0) {
					data.setMaxFileSize(messageSpecs[i].getMaxFileSize());
				}
			} else {
				data.setMaxFileSize(messageSpecs[i].getMaxFileSize());
			}
			// The spec must be set before prepareAndListMessages, which reads the spec, its
			// directories and its filter from data.
			data.setMessageSpec(messageSpecs[i]);

        	String applicationType = messageSpecs[i].getApplicationType();
        	
        	URL[] messages = null;
        	
        	try
        	{
        		// A listing failure is logged with the session and user, and is recorded under the
        		// category "General" with the text "Could not set up the processing: " plus the
        		// exception message. When sharedFlag is zero, the run then moves on to the next
        		// spec.
        		messages = prepareAndListMessages(data);
        	}
        	catch (Exception e)
        	{
            	// data.getMessaging() may be null here, so the session ID and username fall back
            	// to null instead of failing inside the error path.
            	String sessionId = data.getMessaging() == null ? null : data.getMessaging().getSessionID();
            	String username = data.getMessaging() == null ? null : data.getMessaging().getUsername();
            	
        		logToErrorLog(TEXT[8] + StandardClient.version + TEXT[25] + TEXT[23] + profileName + TEXT[21] + applicationType + "",
                        e, sessionId, username);

	            summary.addFailure(profileName, TEXT[22]);
	            summary.addMessage(profileName, TEXT[22], TEXT[24] + e.getMessage());
	            if (sharedFlag == 0) {
	            	continue;
	            }
        	}

        	// When sharedFlag is zero, specs with nothing to send are skipped and do not create an
        	// empty progress bar.
        	if (!isEmptyUrlList(messages) || sharedFlag != 0) {        		
        		processMessages(summary, profileProgress, data, messages);
        	}

        	if (sharedFlag != 0) {        	
        		break;
        	}
        }
	}

	/**
	 * Treats a null listing the same as an empty one.
	 */
	private boolean isEmptyUrlList(URL[] messages) {
		return messages == null || messages.length == 0;
	}

    protected void processMessages(ProcessSummary summary, int profileProgress, MessagingData data, URL[] messages)
    {
        MessageSpec messageSpec = data.getMessageSpec();
        String applicationType = messageSpec.getApplicationType();
        UserProfile profile = data.getMessaging().getUserProfile();
        String profileName = profile.getName();
        String username = getUsername(profile);
        String sessionId = getSessionID(profile);

        // The indented progress bar is labelled with the application type and sized to this spec's
        // message count.
        int messageProgress = userInterface.showIndentedProgress(messageSpec.getApplicationType(), messages.length);

        int errorCount = 0;
        
        // Messages are handled in listing order. A cancellation stops the loop before the next
        // message.
        for (int i = 0; i < messages.length && !isCancelled(); i++)
        {
            // Clearing the errors before each message means only this message's errors reach
            // reportErrors.
            setCurrentMessage(data, messages[i]);

            if (processMessage(data))
            {
                summary.addSuccess(profileName, applicationType);
                
                // When the profile has connection result data, its processed counter goes up by
                // one for each successful message.
                ConnectionResultDetailData connectionResultData = getConnectionManager().getConnectionResultDetailData(profile);
                if (connectionResultData != null) {
                	connectionResultData.setOutgoingMsgProcessedCount(connectionResultData.getOutgoingMsgProcessedCount()+1);
                }
                if (sharedFlag != 0) {
                	summary.addFailure(profileName, applicationType);
                }
            }
            else
            {
                summary.addFailure(profileName, applicationType);
            }

            // errorCount counts only the messages that produced errors, starting at 1. For
            // example, the second failing message in a spec has its errors headed "2: ".
            IError[] errors = data.getErrors();
            if (errors.length > 0)
            {
                /*
                 * Some errors are accumulated.
                 */
                errorCount++;
                reportErrors(summary, profileName, errors, applicationType, errorCount, sessionId, username);
            }

            // Both the spec bar and the overall bar advance one step for each message, whether it
            // succeeded or failed.
            updateProgressBars(messageProgress, profileProgress);

            if (sharedFlag != 0) {
            	break;
            }
            
        }
    }

	private void updateProgressBars(int messageProgress, int profileProgress) {
		userInterface.updateProgress(messageProgress);
        userInterface.updateProgress(profileProgress);
	}

	private void setCurrentMessage(MessagingData data, URL message) {
		data.setMessage(message);
        data.setErrors(null);
	}

    /**
     * Every error becomes one summary line. Errors that carry an exception are also written to the
     * error log with the profile, type, session and user.
     */
    protected void reportErrors(ProcessSummary summary, String profileName, IError[] errors, String applicationType, int errorCount, String sessionId, String username)
    {
        for (int j = 0; j < errors.length; j++)
        {
            summary.addMessage(profileName, applicationType, formatErrorLine(j, errors, errorCount));

            if (hasException(errors[j]))
            {
                logError(buildErrorMessage(profileName, errors[j], applicationType), errors[j], sessionId, username);
            }
            
            if (sharedFlag != 0) {
            	break;
            }
        }
    }

	/**
	 * Builds "HMS <version>: Profile P1, type T", then a newline and a tab, then the error
	 * message.
	 */
	private String buildErrorMessage(String profileName, IError error, String applicationType) {
		StringBuilder sb = new StringBuilder();
		sb.append(TEXT[8]).append(StandardClient.version).append(TEXT[28]);
		sb.append(TEXT[26]).append(profileName).append(TEXT[27]).append(applicationType);
		sb.append(TEXT[29]).append(error.getMessage());
		return sb.toString();
	}

    private void logError(String errorMessage, IError error, String sessionId, String username)
    {
        logToErrorLog(errorMessage, error.getException(), sessionId, username);
    }

    private boolean hasException(IError error)
    {
        return error.getException() != null;
    }

    /**
     * When sharedFlag is zero, the first error is prefixed with "<errorCount>: " and the last one
     * is followed by a newline. Example: three errors with errorCount 2 give "2: a", "b", "c\n". A
     * single error is both first and last, so it returns the header form without the newline.
     */
    private String formatErrorLine(int j, IError[] errors, int i)
    {
        if (isFirstIndex(j))
        {
            // Create the message header.
            String header = i + TEXT[28] + getErrorText(errors[j]);
            if (sharedFlag == 0) {
            	return header;
            }
        }

        if (isLastIndex(j, errors))
        {
            // Terminate the message.
            String last = getErrorText(errors[j]) + TEXT[37];
            if (sharedFlag == 0) {
            	return last;
            }
        }

        return getErrorText(errors[j]);
    }

	private boolean isLastIndex(int j, IError[] errors) {
		return j == errors.length - 1;
	}

	private boolean isFirstIndex(int j) {
		return j == 0;
	}

    private String getErrorText(IError error)
    {
        // Example: message "m" with exception text "x" gives "m: x". Without an exception, it
        // gives just "m".
        return error.getMessage() + (error.getException() == null ? "" : TEXT[17] + error.getException().getMessage());
    }

    /**
     * Lists the spec's process directory through the spec's message filter. The directories and a
     * new processor are set on data only when something was listed. On an empty listing, those
     * fields keep the previous spec's values.
     */
    private URL[] prepareAndListMessages(MessagingData data) throws MalformedURLException, MessageStoreException, ConstructionException
    {
        MessageStore messageStore = data.getMessageStore();
        MessageSpecManager messageSpecManager = data.getMessageSpecManager();
        MessageSpec spec = data.getMessageSpec();

        URL directory = messageStore.convertToURL(spec.getProcessDirectory());

        URL[] messages = messageStore.list(directory, messageSpecManager.createMessageFilter(spec));

        if (hasUrls(messages))
        {
            data.setProcessDirectory(directory);
            data.setErrorDirectory(messageStore.convertToURL(spec.getProcessErrorDirectory()));
            data.setSendDirectory(messageStore.convertToURL(messageSpecManager.getSendDirectory()));
            data.setHttpSendDirectory(messageStore.convertToURL(messageSpecManager.getHttpSendDirectory()));
            data.setHttpSendErrorDirectory(messageStore.convertToURL(messageSpecManager.getHttpSendErrorDirectory()));
            data.setDeprocessDirectory(messageStore.convertToURL(spec.getAcknowledgementDirectory()));
            // A new processor is created per spec that has messages, and doProcess then reuses it
            // for each of that spec's messages.
            data.setMessageProcessor(messageSpecManager.createMessageProcessor(spec));
        }

        return messages;
    }

	private boolean hasUrls(URL[] messages) {
		return messages.length > 0;
	}

    private MessagingData createMessagingData(UserProfile profile)
    {
        MessagingData data = new MessagingData();

        data.setMessaging(profile.getMessaging());
        data.setMessageStore(profile.getMessageStore());
        data.setMessageSpecManager(profile.getMessageSpecManager());

        return data;
    }

    /**
     * Counts the messages that processProfiles would process, to size the overall progress bar.
     * Example: one profile whose specs list 3 and 2 messages records 5 as its total in its
     * connection result data and adds 5 to the returned count. When a spec cannot be listed, the
     * error is logged and that spec adds nothing.
     */
    protected int getOutgoingMessages(UserProfile[] allProfiles)
    {
        int count = 0;

        // Shows the task "Processing outgoing messages" and marks it done at the end, whatever the
        // count.
        int taskProgress = userInterface.showTask(TEXT[11]);

        // Count the total number of message specific to each profile
        for (int i = 0; i < allProfiles.length; i++)
        {
        	int profileCount = 0;
            UserProfile profile = allProfiles[i];

            // Uses the same connection filter as processProfile when sharedFlag is zero, so the
            // count matches the profiles that will actually be walked.
            if (!getConnectionManager().isConnected(profile) && !(sharedFlag != 0))
            {
                continue;
            }

            MessageSpecManager messageSpecManager = profile.getMessageSpecManager();
            MessageSpec[] messageSpecs = messageSpecManager.getMessageSpecs();
            MessageStore messageStore = profile.getMessageStore();
            
            for (int j = 0; j < messageSpecs.length; j++)
            {
                MessageSpec spec = messageSpecs[j];

                try
                {
                    URL directory = messageStore.convertToURL(spec.getProcessDirectory());
                    
                    URL[] urls = messageStore.list(directory, messageSpecManager.createMessageFilter(spec));

                    count += urls.length;
                    profileCount += urls.length;
                }
                catch (Exception e)
                {
                	String sessionID = getSessionID(profile);
                	String username = getUsername(profile);
                    logToErrorLog(TEXT[8] + StandardClient.version + TEXT[9] + TEXT[10], e, sessionID, username);
                }
                
                if (sharedFlag != 0) {
                	break;
                }
            }
        	
            ConnectionResultDetailData connectionResultData = getConnectionManager().getConnectionResultDetailData(profile);
            if (connectionResultData != null) {
            	connectionResultData.setTotalOutgoingMsgsToProcess(profileCount);
            }
            if (sharedFlag != 0) {
            	break;
            }
        }

        userInterface.updateTask(taskProgress, true);

        return count;
    }

    /**
     * This method is called for each of the message in each of the message
     * specs in each profile.
     * 
     * Unless the end UI and process actions are required NOT to contain ANY
     * token processing, ANY application specific mapping should be handled by
     * the "preMessageProcess()" and "postMessageProcess()" methods.
     */
    protected boolean processMessage(MessagingData data)
    {
        // Passes data to Parameters.checkNullPointer with the label "data" before any field is
        // read.
        Parameters.checkNullPointer(data, MessagingData.class, TEXT[20]);

        // The previous message's proxy is dropped. A basic proxy holding only the URL and filename
        // is set, so the error handling can describe the message even if populateMessageProxy
        // fails early.
        clearMessageProxy(data);       
        data.setMessageProxy(createBasicProxy(data));
        
        LockedMessage msg = LockedMessageBuilder.build(data.getMessage());
        
        // The locked-message list is kept per process directory and is loaded afresh for each
        // message.
        final File processDir = FileUtils.toFile(data.getProcessDirectory());
		LockedMessageFileHandler lockedFileHandler = new LockedMessageFileHandler(processDir);
		boolean fileInUse = lockedFileHandler.isMessageOnTheList(msg);
		
		// A message already on the locked list is not processed. It is passed to removeFromList
		// and counted as a failure, and the loop moves on to the next message.
		if (fileInUse) {
			// file is locked. Try sending the next one
			removeFromList(data, lockedFileHandler, msg);			
			return false;
		} else {
			// After a success, the message is taken off the list and the list is saved. After a
			// failure, any list change is left to handleException and rejectMessage.
			if  (tryProcessMessage(data, lockedFileHandler, msg) == true) {
				removeFromList(data, lockedFileHandler, msg);
				return true;
			} else {
				return false;
			}
		}        
    }
    
	/**
	 * The list is saved only after the removal, so the saved list includes that change.
	 */
	private void removeFromList(MessagingData data, LockedMessageFileHandler lockedFileHandler, LockedMessage msg) {
		fileHandler.removeMessage(data, lockedFileHandler, msg);
		lockedFileHandler.saveMessageList();
	}
	
    /**
     * Holds only the URL and the filename from getFilename, with no sender, recipient or content.
     */
    private MessageProxy createBasicProxy(MessagingData data) {
        MessageProxy messageProxy = new MessageProxy();                        
        URL url = data.getMessage();
        String filename = getFilename(url);
        
        messageProxy.setTemporaryProcessingUrl(url);
        messageProxy.setFilename(filename);
        return messageProxy;
	}

    /**
     * The steps run in a fixed order: fill the proxy, archive, run the processor, set the original
     * content, and store to the send directory. Because of this order, url is still null if
     * populateMessageProxy throws, and handleException then receives that null.
     */
    private boolean tryProcessMessage(MessagingData data, LockedMessageFileHandler fileHandler2, LockedMessage msg) {
        URL url = null;
        try
        {
            populateMessageProxy(data);
            
            url = fileHandler.archiveMessage(data);
            
            MessageProxy messageProxy = data.getMessageProxy();
            messageProxy.setOutgoingArchiveUrl(url);
            
            doProcess(data);            

            // This is the unprocessed content saved by storeContent, which is read after doProcess
            // may have changed the proxy's working content.
            byte[] content = messageProxy.getClearOriginalContent();
            // When storeRejectedMessage is set, the clear original content is kept and marked
            // unhashed. Otherwise, only the hash from hashUtils is kept and marked hashed.
            if (storeRejectedMessage)
            {
                messageProxy.setOriginalContent(content);
                messageProxy.setOriginalContentHashed(false);
                if (sharedFlag != 0) {
                    byte[] hash = hashUtils.hash(content);
                    messageProxy.setOriginalContent(hash);
                    messageProxy.setOriginalContentHashed(true);
                }
            }
            else
            {
                messageProxy.setOriginalContent(hashUtils.hash(content));
                messageProxy.setOriginalContentHashed(true);
            }

            fileHandler.storeToSendDirectory(data);
            return true;
        }
        catch (Exception ex)
        {
            handleException(data, url, ex, fileHandler2, msg);
            return false;
        }        
	}

    /**
     * The processor is given the profile's current connection client before each message. A
     * MappingMessageProcessor is reset each time, because the same processor instance serves every
     * message of the spec.
     */
    protected void doProcess(MessagingData data) throws Exception {

    	MessageProxy messageProxy = data.getMessageProxy();
    	IMessaging messaging = data.getMessaging();
		MessageProcessor messageProcessor = data.getMessageProcessor();
		UserProfile profile = messaging.getUserProfile();
		messageProcessor.setConnectionClient(getConnectionManager().getConnectionClient(profile));
		if (messageProcessor instanceof MappingMessageProcessor) {
			((MappingMessageProcessor) messageProcessor).reset();
		}
		
		messageProcessor.process(messageProxy);
	}

	/**
	 * Records the error, sends a negative acknowledgement for non-transient failures, and rejects
	 * the message only if the failure stays non-transient. It then removes the archived copy, even
	 * when url is null, and clears the proxy.
	 */
	protected void handleException(MessagingData data, URL url, Exception exception, LockedMessageFileHandler fileHandler2, LockedMessage msg)
    {
        debugLog(TEXT[3], exception);

        MessageProxy messageProxy = data.getMessageProxy();
        // When neither the recipient nor the recipient address is known, for example after a
        // failure before createProxy or with a "dynamic" recipient, the header is read from the
        // message so that the error text and the acknowledgement have a recipient.
        if (hasNoRecipient(messageProxy))
        {
            data.getMessageProcessor().readMessageHeader(messageProxy);
        }

    	String fileName = nz.co.aldazo.hms2.FileUtils.getPath(data.getMessage());    	
        // The error reads "Could not process the message <path>", followed by the proxy's text on
        // a new line.
        data.addError(TEXT[1] + fileName + (messageProxy == null ? "" : "\n" + messageProxy.toString()), exception);

        boolean isTransient = isTransient(exception);
        if (!isTransient)
        {
            try
            {
                // If the acknowledgement itself fails, transience is judged again from that
                // failure. For example, a MessageStoreWriteException makes the case transient, so
                // rejectMessage is skipped.
                createAndStoreNegativeOutgoingAcknowledgement(data, exception);
            }
            catch (Exception e)
            {
                debugLog(TEXT[4], e);
                String errorMessage = "";
                // If the exception is specific to InterConnect then set the friendly message code
                if (e instanceof InterconnectMessageStoreException || e instanceof InterconnectMessageStoreWriteException) {
                	// Only the InterConnect store exceptions get a client error code from WSError.
                	// Other exceptions leave the code as an empty string.
                	errorMessage = WSError.getClientErrorCode(e);
                }
                
                // The code is passed as its own argument and also as the start of the text ": the
                // message could not be stored".
                data.addError(errorMessage, errorMessage + TEXT[2], e);
            	isTransient = isTransient(e);
            }
        }

        if (!isTransient)
        {
        	rejectMessage(data, exception, fileHandler2, msg);
        }

        fileHandler.removeArchivedMessage(data, url, exception);
        clearMessageProxy(data);
    }

	/**
	 * A message counts as having no recipient only when both the recipient and the recipient
	 * address are blank.
	 */
	private boolean hasNoRecipient(MessageProxy messageProxy) {
		return StringUtils.isBlank(messageProxy.getRecipient()) && StringUtils.isBlank(messageProxy.getRecipientAddress());
	}

    private void debugLog(String message, Throwable throwable)
    {
        // Nothing is written unless Debug reports debug mode for this task.
        if (Debug.isDebugMode(this))
        {
            Debug.debug(message, throwable);
        }
    }

    private void clearMessageProxy(MessagingData data)
    {
        data.setMessageProxy(null);
    }

    private void rejectMessage(MessagingData data, Exception exception,
    		LockedMessageFileHandler lockedFileHandler, LockedMessage msg)
    {
        // With storeRejectedMessage set and sharedFlag zero, the message is moved to the error
        // directory only. In every other case, fileHandler removes it using the locked-message
        // handler.
        if (storeRejectedMessage)
        {
        	fileHandler.moveToErrorDirectory(data, exception);
        	if (sharedFlag == 0) {
	            return;
        	}
        }

        fileHandler.removeMessage(data, lockedFileHandler, msg);
    }

    /**
     * Transient exception occurs when we encounter conditions that are:
     * <ul>
     * <li>Connection failures
     * <li>Communication failures
     * <li>Locked files
     * <li>Message store write failures
     * </ul>
     * 
     * @return True if the exception is transient.
     */
    private boolean isTransient(Exception exception)
    {
        // ExceptionUtils.indexOfType walks the exception and its cause chain and matches
        // subclasses. A ConnectionException wrapped inside another exception therefore counts as
        // transient. MessageStoreWriteException is matched only on the top-level exception.
        return isCommunicationFailure(exception) || isConnectionFailure(exception) || isFileLocked(exception) || isStoreWriteException(exception);
    }
    
    private boolean isStoreWriteException(Exception exception)
    {
        return exception instanceof MessageStoreWriteException;
    }

    private boolean isFileLocked(Exception exception)
    {
        return ExceptionUtils.indexOfType(exception, FileLockedException.class) != -1;
    }

    private boolean isConnectionFailure(Exception exception)
    {
        return exception instanceof ConnectionException || ExceptionUtils.indexOfType(exception, ConnectionException.class) != -1;
    }

    private boolean isCommunicationFailure(Exception exception)
    {
        return exception instanceof CommunicationException || ExceptionUtils.indexOfType(exception, CommunicationException.class) != -1;
    }

    /**
     * Sets state 0 on each run; later steps move it to 1 or 3.
     */
    private void start()
    {
        setCancelled(false);
        setState(0);

        /*
         * Log a message indicating the task has started.
         */
        logEvent(TEXT[32]);
    }

    /**
     * Shows and logs "Processing was cancelled" while setting state 1, the same state used by
     * reportNoOutgoingMessages.
     */
    private void reportNoActiveProfiles()
    {
        userInterface.showText(TEXT[5]);

        logEvent(TEXT[6]);
        setState(1);
    }

    /**
     * Counting happens first. A count of zero, or a cancellation during counting, ends the run
     * with its own state and no summary.
     */
    private void processProfiles(UserProfile[] activeProfiles)
    {
        int numOfOutMessages = getOutgoingMessages(activeProfiles);
        
        if (isZero(numOfOutMessages))
        {
            reportNoOutgoingMessages();
            return;
        }

        if (isCancelled())
        {
            reportCancelled();
            return;
        }

        ProcessSummary summary = processAllProfiles(activeProfiles, numOfOutMessages);

        /*
         * Log summary
         */
        logSummary(summary);
    }

    private boolean hasNoProfiles(UserProfile[] activeProfiles)
    {
        return (activeProfiles.length == 0);
    }

    private boolean isZero(int numOfOutMessages)
    {
        return numOfOutMessages == 0;
    }

    private void reportNoOutgoingMessages()
    {
        userInterface.showText(TEXT[30]);
        logEvent(TEXT[31]);

        setState(1);
    }

    private void reportCancelled()
    {
        /*
         * The task has been cancelled.
         */
        logEvent(TEXT[12]);
        setState(3);
    }

    private void logEvent(String event)
    {
        getConfiguration().getEventLog().log(event);
    }

    /**
     * A single summary collects results from every profile. The overall progress handle is passed
     * to each profile and advanced once per message.
     */
    private ProcessSummary processAllProfiles(UserProfile[] allProfiles, int numOfOutMessages)
    {
        ProcessSummary summary = new ProcessSummary();

        int overallProgress = userInterface.showProgress(TEXT[36], numOfOutMessages);

        for (int i = 0; i < allProfiles.length && !isCancelled(); i++)
        {
            processProfile(summary, allProfiles[i], allProfiles.length, overallProgress);
            
            if (sharedFlag != 0) {
            	break;
            }
        }

        return summary;
    }

    /**
     * When sharedFlag is zero, a cancelled run logs only the cancelled summary and sets state 3.
     * Otherwise, the completed summary is logged.
     */
    private void logSummary(ProcessSummary summary)
    {
        if (isCancelled())
        {
        	logCancelledSummary(summary);
        	if (sharedFlag == 0) {
        		return;
        	}
        }

        logCompletedSummary(summary);
    }

	private void logCancelledSummary(ProcessSummary summary) {
		logProcessSummary(TEXT[13], summary, null);
        setState(3);
	}
    private void logCompletedSummary(ProcessSummary summary) {
    
    	logProcessSummary(TEXT[16], summary, null);

        // State 1 replaces only state 0, so a state set earlier during processing is kept.
        if (getState() == 0)
        {
            setState(1);
        }
	}

    /**
     * Sets content of the file in the message proxy.
     * 
     * @param content
     *            the file content.
     * @param messageProxy
     *            the MessageProxy.
     * @throws FileSizeRestrictionException
     *             if the content is empty.
     */
    private void storeContent(byte[] content, MessageProxy messageProxy) throws FileSizeRestrictionException
    {
        // Empty content is rejected here, so no empty message reaches the processor.
        if (content.length == 0)
        {
            throw new FileSizeRestrictionException(TEXT[0]);
        }
        
        // The working content and the clear original get the same bytes. tryProcessMessage later
        // reads the clear original after processing.
        messageProxy.setContent(content);
        messageProxy.setClearOriginalContent(content);
    }

    private void setFilenameAndCheck(String filename, MessageProxy messageProxy) throws RestrictedFileException
    {
        /*
         * The Filename attribute is set without a directory path.
         */
        int lastIndex = filename.lastIndexOf('/');
        
        if (lastIndex != -1) {
            filename = filename.substring(lastIndex + 1);
        }

        messageProxy.setFilename(filename);
        
        // Runs after the trimmed name is set on the proxy. An overlong name is thrown as
        // ExceedMaxLengthRestrictedFileException, which populateMessageProxy handles.
        checkRestrictedFileWithLength(filename);
    }
    
    private void loadMaxFileSize(UserProfile profile) {

        // Reads the profile setting "maxfilesize" and passes DEFAULT_FILE_SIZE to
        // Utils.getLongValue as the default.
        String maxSizeStr = profile.getProfileSetting(TEXT[15]);
        
        maxFileSize = Utils.getLongValue(maxSizeStr, DEFAULT_FILE_SIZE);
    }
}
