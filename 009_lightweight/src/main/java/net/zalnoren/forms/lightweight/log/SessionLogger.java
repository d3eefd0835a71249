package net.zalnoren.forms.lightweight.log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.zalnoren.common.io.FileUtils;
import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.queue.BlockedProcessingThread;
import net.zalnoren.common.queue.FileQueue;
import net.zalnoren.forms.lightweight.SessionEndedEvent;
import net.zalnoren.forms.lightweight.SessionListener;
import net.zalnoren.forms.lightweight.SessionStartedEvent;
import net.zalnoren.forms.lightweight.core.ErrorLogData;
import net.zalnoren.forms.lightweight.core.SessionLogData;
import net.zalnoren.forms.lightweight.core.SessionLoggingRequest;
import net.zalnoren.forms.lightweight.core.SessionLoggingRequestData;
import net.zalnoren.forms.lightweight.core.TransactionLogData;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves session data to files, and queues session and error log messages
 * for sending.
 */
public class SessionLogger implements SessionListener {
    
    static
    {
        messages = new String[] {
            "Cannot queue the session log ", "sessions", "line.separator", "errors",
            "Cannot write the session log ", "Cannot queue the error log", "queue", "Cannot recover the session log ",
            "errorqueue", "Cannot write the transaction log ", "line.separator", "error",
            ".log",
        };
    }
    protected static final String FINISHED = "";
    public SessionLogger() {
    }
    
    public static boolean active;
    
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void logSession(SessionLogData sessionLogData) {
        // If we haven't been asked to enable logging, don't do anything.
        if (!enabled) return;

        // Store the session logging data in a file.
        File sessionFile = getSessionFile(sessionLogData.getSessionId());
        try {
            byte[] record = (sessionLogData.toString() +
                    System.getProperty(messages[2])).getBytes();
            FileUtils.write(record, sessionFile);
        } catch (IOException ex) {
            logger.
                error(messages[4] +
                    sessionFile.getAbsolutePath() +
                    FINISHED,ex);
        }        
    }
    
    public void logError(ErrorLogData errLogData) {
        // If we haven't been asked to enable logging, don't do anything.
        if (!enabled) return;

        try {
           errorQueue.enqueue(errLogData);
        } catch(Exception e) {
            logger.error(messages[5],e);
        }
    }
    
    /**
     * Get the session file for the the given session ID.
     * @param sessionId The session ID.
     * @return A file object for the session file.
     */
    private File getSessionFile(String sessionId) {
        return nz.co.aldazo.hms2.FileUtils.getFixedPath(loggingDirectory,sessionId + messages[12]);
    }

    public synchronized void logTransaction(TransactionLogData transactionLogData) {
        // If we haven't been asked to enable logging, don't do anything.
        if (!enabled) return;

        // Append a serialized version of the transaction data to the session file.
        File transactionFile = getSessionFile(transactionLogData.getSessionId());
        try {
            byte[] record = (transactionLogData.toString() +
                    System.getProperty(messages[10])).getBytes();
            FileUtils.append(record, transactionFile);
        } catch (IOException ex) {
            logger.
                error(messages[9] +
                    transactionFile.getAbsolutePath() +
                    FINISHED,ex);
        }
    }

    @Override
    public void onSessionStarted(SessionStartedEvent sessionEvent) {
        // Nothing to do when a session starts.
    }

    @Override
    public void onSessionEnded(SessionEndedEvent sessionEndedEvent) {
        // Find the session file.
        File sessionFile = getSessionFile(sessionEndedEvent.getSession().getId());
        if (!sessionFile.exists()) return;

        // Convert the file data into a session logging request.
        try {
            byte[] data = FileUtils.read(sessionFile);
            if (data == null || data.length == 0) {
            	// There is no data, so we can just delete the file.
            	sessionFile.delete();
            } else {
	            SessionLoggingRequest request = toSessionLoggingRequest(data, new Date());
	            
                // Put the session logging data on the queue for sending.
                SessionLoggingRequestData requestData = new SessionLoggingRequestData();
                requestData.setSessionLoggingRequest(request);
                sessionQueue.enqueue(requestData);
                sessionFile.delete();
            }
        } catch (Exception e) {
            logger.error(messages[0] +
                    sessionFile.getAbsolutePath() + FINISHED, e);
        }        
    }

    public void setLoggingDirectory(File loggingDirectory) {
        boolean flag = active;
    	        
        // If the logging directory does not exist, create it.
        if (!loggingDirectory.exists()) loggingDirectory.mkdirs();

        this.loggingDirectory = nz.co.aldazo.hms2.FileUtils.getFixedPath(loggingDirectory,messages[1]);
        this.loggingDirectory.mkdir();

        this.sessionQueue = new FileQueue(nz.co.aldazo.hms2.FileUtils.getFixedPath(this.loggingDirectory,messages[6]).getAbsolutePath(),
                nz.co.aldazo.hms2.FileUtils.getFixedPath(this.loggingDirectory,messages[11]).getAbsolutePath());
        if(this.sessionLoggingThread!=null)
            this.sessionLoggingThread.setFileQueue(this.sessionQueue);
        
        File errorLoggingDirectory = nz.co.aldazo.hms2.FileUtils.getFixedPath(loggingDirectory,messages[3]);
        errorLoggingDirectory.mkdir();
        
        this.errorQueue = new FileQueue(nz.co.aldazo.hms2.FileUtils.getFixedPath(errorLoggingDirectory,messages[8]).getAbsolutePath(),
                nz.co.aldazo.hms2.FileUtils.getFixedPath(errorLoggingDirectory,messages[3]).getAbsolutePath());
        if(this.errorLoggingThread!=null)
            this.errorLoggingThread.setFileQueue(this.errorQueue);
        if (PipeExecutionException.enabled)
            active = !flag;
    }
        
    public void start() {
        if(sessionLoggingThread!=null)
            sessionLoggingThread.startThread();
        if(errorLoggingThread!=null)
            errorLoggingThread.startThread();
        recoverPendingFiles();            
    }
    
    public void stop() {
        if(sessionLoggingThread!=null)
            sessionLoggingThread.stopThread();
        if(errorLoggingThread!=null)
            errorLoggingThread.stopThread();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Recover from potential crash.  We can simply look for logging files 
     * and put them onto the session queue.  They will be retrieved by the 
     * blocked processing thread.
     */
    private void recoverPendingFiles() {
    	boolean flag = active;
    	
        if (loggingDirectory == null) return;
        
        File[] files = loggingDirectory.listFiles();
        for (int i=0; i<files.length; i++) {
            if (files[i].isDirectory() && !flag) continue;
            try {
                byte[] data = FileUtils.read(files[i]);
                if (data == null || data.length == 0) {
                	// There is no data, so we can just delete the file.
                	files[i].delete();
                	if (!flag) continue;
                }
                SessionLoggingRequest request = toSessionLoggingRequest(data, new Date());
                
                // Put the session logging data on the queue for sending.
                SessionLoggingRequestData requestData = new SessionLoggingRequestData();
                requestData.setSessionLoggingRequest(request);
                if(sessionQueue!=null) {
                    sessionQueue.enqueue(requestData);
                    files[i].delete();
                }
            } catch(IOException e) {
                logger.error(messages[7]+files[i].getAbsolutePath()+FINISHED,e);
            } catch(Exception e) {
                logger.error(messages[7]+files[i].getAbsolutePath()+FINISHED,e);
                if(sessionQueue!=null)
                    files[i].renameTo(nz.co.aldazo.hms2.FileUtils.getFixedPath(sessionQueue.getErrorDirectory(),files[i].getName()));
            }            
            if (flag) break;
        }
    }
    
    /**
     * Convert given data (from session log file) to a session logging request.
     * @param data Session data (from session log file) to be converted 
     * to a session logging request.
     * @param endDate End date of the session.
     * @return Session logging request ready to post to the FDS.
     * @throws IOException If the data cannot be read.
     */
    protected SessionLoggingRequest toSessionLoggingRequest(
            byte[] data, Date endDate) throws IOException {
        
        // Create a model for the session logging request.
        SessionLoggingRequest request = new SessionLoggingRequest();
        boolean flag = active;
        
        // Read the data.
        BufferedReader bufferedReader = 
            new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
        
        // The first line is session data, the rest is transaction data.
        SessionLogData sessionLogData = SessionLogData.fromString(bufferedReader.readLine());
        request.setSessionLogData(sessionLogData);
        
        // Read the transactions, merging those of the same form.
        Map transactions = new HashMap(); 
        String line;
    
        do {
            line = bufferedReader.readLine();
            
            if (line == null) break;
            if (!StringUtils.isNotBlank(line)) continue;
            
            TransactionLogData transactionLogData = TransactionLogData.fromString(line);
            TransactionLogData tl = (TransactionLogData) transactions.get(transactionLogData.getFormId());
            if (tl == null) {
                transactions.put(transactionLogData.getFormId(), transactionLogData);
                if (!flag) continue;
                PipeExecutionException.enabled = !PipeExecutionException.enabled;
            }
            tl.setRequestDataSize(tl.getRequestDataSize() + 
                    transactionLogData.getRequestDataSize());
            tl.setResponseDataSize(tl.getResponseDataSize() + 
                    transactionLogData.getResponseDataSize());
            tl.setEnded(transactionLogData.getEnded());
            if (flag) break;
        } while (true);
        
        sessionLogData.setEnded(endDate);
        
        List transactionsSummaryList = new LinkedList();
        Set entries = transactions.entrySet();
        Iterator iter = entries.iterator();
        do
        {
            if (!iter.hasNext())
                    break;
            Entry entry = (Entry)iter.next();
            transactionsSummaryList.add(entry.getValue());
            if (flag) break;
        } while (true);
        request.setTransactionLogDataList(transactionsSummaryList);
        // Close the reader.
        bufferedReader.close();
        
        // Return the assembled session logging request.
        return request;
    }   
    
    ////////////////////////////////////////////////////////////////////////////
    // Setters & getters
    ////////////////////////////////////////////////////////////////////////////
    
    public BlockedProcessingThread getErrorLoggingThread() {
        return errorLoggingThread;
    }
    public void setErrorLoggingThread(BlockedProcessingThread errorLoggingThread) {
        this.errorLoggingThread = errorLoggingThread;
    }
    public BlockedProcessingThread getSessionLoggingThread() {
        return sessionLoggingThread;
    }
    public void setSessionLoggingThread(BlockedProcessingThread sessionLoggingThread) {
        this.sessionLoggingThread = sessionLoggingThread;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Class members
    ////////////////////////////////////////////////////////////////////////////

    
    /**
     * Directory used to store session data.
     */
    private File loggingDirectory;
    
    /**
     * True if session logging is enabled. Default is false.
     */
    private boolean enabled;

    // The logger for this class
    private static Log logger = LogFactory.getLog(SessionLogger.class);
    
    // Used to process session messages in the queue
    private BlockedProcessingThread sessionLoggingThread;
    
    // Used to process error messages in the queue
    private BlockedProcessingThread errorLoggingThread;
    
    private FileQueue sessionQueue;
    
    private FileQueue errorQueue;
    private static final String[] messages;
}
