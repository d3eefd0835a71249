/*
 * Runs one complete messaging cycle for the client. perform prepares the user profiles, opens the
 * network connection, runs a fixed chain of sub-tasks taken from a task factory by integer index,
 * then closes each profile's connections and decides whether to keep the network link for the next
 * run. Each private run method fetches a task, gives it the UI and the active profiles, runs it,
 * and copies its critical-error flag into the shared criticalErrorOccurred field; once that flag
 * is true, every later guarded step skips itself. The task factory must be set before perform, and
 * so must the scheduler unless the mode is ATTENDED.
 */
package nz.co.aldazo.hms2.client.task;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FDPerformanceLog;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.LogEventHandler;
import nz.co.aldazo.hms2.MemoryDebugger;
import nz.co.aldazo.hms2.NetworkConnectionManager;
import nz.co.aldazo.hms2.OsUtils;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.ClientLauncher;
import nz.co.aldazo.hms2.client.Scheduler;
import nz.co.aldazo.hms2.client.SystemTrayCommunicator;
import nz.co.aldazo.hms2.client.standard.IConnectionManager;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.client.update.UpdateManager;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.profileloaderws.ProfileUploader;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class RunTask extends AbstractTask {
  /**
   * Supplies sub-tasks by integer index; this class uses indexes 0, 1 and 3 through 18, each from
   * exactly one place, and casts the results of 8, 9, 10 and 11 to specific task types.
   */
  private TaskFactory taskFactory;
  /**
   * Points at the sub-task most recently started, so cancel can forward to it; runSendTask and
   * runSendMessages also read the state it was left in by the previous step.
   */
  private Task currentTask;
  /**
   * Kept across perform calls, so a connection left open because the next run is near is reused
   * rather than reopened.
   */
  private boolean connectionOpen = false;
  /**
   * Static, so it is shared by every instance; set at the end of each run that had a network
   * connection, even when the pipeline itself failed.
   */
  private static long lastSuccessfulConnection;
  private Scheduler scheduler;
  private MemoryDebugger memoryDebugger;
  /**
   * Selects NT service behaviour (system tray messages, service-profile activation) and, for
   * ATTENDED, forbids keeping the connection open between runs.
   */
  private Client.Mode mode;

  // String table.
  private static final String[] STRINGS = {
    "profile.upload.pending",
    "Profiles reloaded",
    "profiles.reload",
    "profile.server.id",
    "Sending large files",
    "HMS ",
    ": the profile upload failed",
    "Processing outgoing messages",
    "Sending HTTP acknowledgements",
    "send",
    "message tasks",
    "HTTP send acknowledgements",
    "HTTP send",
    "send acknowledgements",
    "send large files",
    "HTTP receive",
    "deprocess",
    "receive",
    "receive large files",
    " is not the service passphrase",
    "The service passphrase of ",
    "service.passphrase",
    "",
    "Profile upload answer: ",
    ": the profile upload failed",
    "profile.extra.file",
    "Sending acknowledgements",
    " is not valid and was logged off",
    "Profile ",
    "Profile ",
    " is not valid",
    "Sending HTTP messages",
    "Receiving large files",
    "system.os.version",
    "os.name",
    "system.os.build",
    "java.version",
    " failed after ",
    "The run failed",
    "Network connection opened",
    "Could not open the network connection",
    " - ",
    "Task ",
    "No user is logged on",
    "No user is logged on",
    " ms",
    "The network connection stays open for the next run",
    "ok",
    ": could not close the connections",
    "The run failed; see the error log",
    ": the run failed",
    "could not open the network connection",
    ": could not reset the connection errors of ",
    ": ",
    " took ",
    "Could not close the network connection",
    " of ",
    "connected",
    "Opening the network connection",
    "Task ",
    "Open network connection",
    " users logged on",
    "error",
    "Run failed: ",
    "Receiving messages",
    "Receiving HTTP messages" };

  /**
   * Epoch milliseconds of the last run that got a connection; 0 until the first such run, as a
   * static long starts at 0.
   */
  public static long getLastSuccessfulConnection() {
    return lastSuccessfulConnection;
  }
  
  public Client.Mode getMode() {
    return mode;
  }
  
  public void setMode(Client.Mode mode) {
    this.mode = mode;
  }
  
  public void setScheduler(Scheduler scheduler) {
    this.scheduler = scheduler;
  }
  
  public void setMemoryDebugger(MemoryDebugger memoryDebugger) {
    this.memoryDebugger = memoryDebugger;
  }
  
  @Override
  public void perform() {
    // Clearing the cancel flag and state first means a cancel from the previous run does not block
    // this one.
    setCancelled(false);
    setState(0);
    // Order matters: the profiles are reloaded, then service profiles are activated (NT service
    // only), then invalid ones are deactivated, so the active list read next reflects all three
    // steps.
    reloadProfiles();
    activateServiceProfiles();
    warnInvalidProfiles();
    
    UserProfile[] activeUserProfiles = getActiveUserProfiles();
    
    int activeCount = activeUserProfiles.length; 
    String username;
    
    // With no active profile the run ends here with state 1, without opening a connection or
    // running any sub-task; an NT service still signals "error" to the tray.
    if(activeCount == 0) {
      userInterface.clear();
      getConfiguration().getEventLog().log(STRINGS[44]);
      getConfiguration().getErrorLog().log(STRINGS[43]);
      userInterface.showWarning(STRINGS[43]);
      userInterface.setNoUserLogonWarning(false);
      // Tray messages are best effort: any exception from sending is swallowed so the tray can
      // never stop a run.
      if(mode == Client.Mode.NT_SERVICE) {
        try {
          SystemTrayCommunicator.sendCommand(STRINGS[62]);
        } catch (Exception e) {
          // Ignore
        } 
      }
      setState(1);
      return;

    } else {
      // One profile shows its name, " - " and its mailbox converted by DotNetNaming; three
      // profiles show "3 users logged on".
      if(activeCount == 1) {
        username = activeUserProfiles[0].getName() + STRINGS[41] + 
        DotNetNaming.fromDotNetName(activeUserProfiles[0].getMessaging().getMailbox()) + ""; 
      } else {
        username = activeCount + STRINGS[61];
      }
    }
    
    userInterface.setUsername(username);
    
    userInterface.showProcessingStarted();
    
    // Task 0 runs before the network connection is opened, and its state and critical-error flag
    // are not checked here.
    if(!isCancelled()) {
      currentTask =  taskFactory.getTask(0);
      if(currentTask != null) {
        currentTask.setUI(userInterface);
        currentTask.perform();
      }
    }

    // The "Open network connection" step is shown and timed even when a connection kept from the
    // last run is reused.
    int networkTaskIndex = userInterface.showTask(STRINGS[60]);
    String networkTaskName = STRINGS[60];
    userInterface.activateOpenConnectionLabel();
    long networkTaskStart = System.currentTimeMillis();

    // The connection is reopened when none is recorded or when the manager reports the link is not
    // really up; otherwise the kept connection is used as is.
    if(!connectionOpen || !NetworkConnectionManager.isReallyConnected()) {
      try{
        if(Debug.isDebugMode(this)) {
          Debug.debug(STRINGS[58]);
        }
        NetworkConnectionManager.openConnection();
        if(Debug.isDebugMode(this)) {
          Debug.debug(STRINGS[39]);
        }
        connectionOpen = true;
      }
      catch (Exception e) {
        // An open failure is logged rather than thrown, so perform goes on to the status branch
        // below.
        getConfiguration().getErrorLog().log(STRINGS[5] + StandardClient.version
            + STRINGS[53] + STRINGS[51], e);
      }
    }
    
    if(connectionOpen) {
      if(mode == Client.Mode.NT_SERVICE) {
        try {
          SystemTrayCommunicator.sendCommand(STRINGS[57]);
        } catch (Exception e) {
          // Ignore
        } 
      }
      // Duration is finish minus start; with a start of 1000 and a finish of 1850 the event log
      // reads "Task Open network connection took 850 ms".
      long networkTaskFinish = System.currentTimeMillis();
      getConfiguration().getEventLog().log(STRINGS[42] + networkTaskName + 
          STRINGS[54] + (networkTaskFinish - networkTaskStart) + STRINGS[45]);
      userInterface.updateTask(networkTaskIndex, true); 
    
      // Catching Throwable means any error from the pipeline, Errors included, sets state 2
      // instead of escaping, so the per-profile connections below are still closed and the error
      // flags still reset.
      try {
        runTaskPipeline();
        if(mode == Client.Mode.NT_SERVICE) {
          try {
            SystemTrayCommunicator.sendCommand(STRINGS[47]);
          } catch (Exception e) {
            // Ignore
          } 
        }
      }
      catch (Throwable e) {
        if (Debug.isDebugMode(this)) {
          Debug.debug(STRINGS[38], e);
        }
        userInterface.showWarning(STRINGS[49]);
        getConfiguration().getErrorLog().log(STRINGS[5] + StandardClient.version + STRINGS[50], e);
        getConfiguration().getEventLog().log(STRINGS[63] + e.getMessage());
        setState(2);
      }
      
      userInterface.activateCloseConnectionLabel();
      // Re-read because runLoadProfilesTask may have replaced the active profiles during the
      // pipeline.
      activeUserProfiles = getActiveUserProfiles();
      for(UserProfile profile : activeUserProfiles){
        try {
          IConnectionManager connectionManager = getConnectionManager();
          // Only profiles with a GCS or messaging connection are closed. The status is chosen in
          // priority order: no messaging connection gives CONNECT_FAILED; a critical error or GCS
          // error gives CALLED_FAILED; any JMS or HTTP send or receive error gives
          // CONVERSATION_INCOMPLETE; otherwise CONVERSATION_COMPLETE. For example, a messaging
          // connection with only an HTTP receive error yields CONVERSATION_INCOMPLETE.
          if(connectionManager.isGcsConnected(profile) ||
              connectionManager.isMessagingConnected(profile)) {
            ConnectionStatusType status;
            if(!connectionManager.isMessagingConnected(profile))  {
              status = ConnectionStatusType.CONNECT_FAILED;
            } else if(criticalErrorOccurred ||
              (connectionManager.isGcsConnectionErrorOccurred(profile))) {
                status = ConnectionStatusType.CALLED_FAILED;
            } else if(connectionManager.isJmsSendErrorOccurred(profile) ||
              connectionManager.isJmsReceiveErrorOccurred(profile) ||
              connectionManager.isHttpSendErrorOccurred(profile) ||
              connectionManager.isHttpReceiveErrorOccurred(profile) ) {
              status = ConnectionStatusType.CONVERSATION_INCOMPLETE;
            } else {
              status = ConnectionStatusType.CONVERSATION_COMPLETE;
            }
            
            // All seven error flags are copied into the detail data before the close, so the GCS
            // close carries them; the flags are cleared only in the reset loop at the end of
            // perform.
            ConnectionResultDetailData connectionResultDetailData = 
              connectionManager.getConnectionResultDetailData(profile);
            connectionResultDetailData.setGcsConnectionErrorOccurred(
              connectionManager.isGcsConnectionErrorOccurred(profile));
            connectionResultDetailData.setHttpConnectionErrorOccurred(
              connectionManager.isHttpConnectionErrorOccurred(profile));
            connectionResultDetailData.setHttpReceiveErrorOccurred(
              connectionManager.isHttpReceiveErrorOccurred(profile));
            connectionResultDetailData.setHttpSendErrorOccurred(
              connectionManager.isHttpSendErrorOccurred(profile));
            connectionResultDetailData.setJmsConnectionErrorOccurred(
              connectionManager.isJmsConnectionErrorOccurred(profile));
            connectionResultDetailData.setJmsReceiveErrorOccurred(
              connectionManager.isJmsReceiveErrorOccurred(profile));
            connectionResultDetailData.setJmsSendErrorOccurred(
              connectionManager.isJmsSendErrorOccurred(profile));
                
            // The messaging connection is closed before the GCS connection, which receives the
            // computed status and detail data.
            connectionManager.closeMessagingConnection(profile);
            connectionManager.closeGcsConnectionQuietly(profile, status, connectionResultDetailData);
          }
        }
        catch(Exception e) {
          // A failure for one profile is logged and the loop moves on, so the other profiles are
          // still closed.
          getConfiguration().getErrorLog().log(STRINGS[5] + StandardClient.version + 
            STRINGS[48] + STRINGS[56] +
            profile.getName() + "", e);        
        }
      }
      
      // Outside ATTENDED mode the connection is kept when the next scheduled start is at most
      // 120000 ms away. With now at 1,000,000 ms, a next start of 1,100,000 is kept (1,100,000 <=
      // 1,120,000), while 1,200,000 closes it.
      if((mode != Client.Mode.ATTENDED) && 
        scheduler.getNextStartTime() <= (System.currentTimeMillis() + 120000L)) {
        connectionOpen = true;
        if (Debug.isDebugMode(this)) {
          Debug.debug(STRINGS[46]);
        }
      } else {
        try {
          NetworkConnectionManager.closeConnection();
          connectionOpen = false;
          } catch (Exception e) {
            if (Debug.isDebugMode(StandardClient.class)) {
              Debug.debug(STRINGS[55], e);
            }
          }
      } 
      
      // Recorded whenever a connection was available, whether or not the pipeline succeeded.
      lastSuccessfulConnection = System.currentTimeMillis();
    
      // An NT service shows "error" in the tray after a critical error or a failed run (state 2).
      if(criticalErrorOccurred || (getState() == 2)) {
        if(mode == Client.Mode.NT_SERVICE) {
          try {
            SystemTrayCommunicator.sendCommand(STRINGS[62]);
          } catch (Exception e) {
            // Ignore
          } 
        }
      }
      
    } else {
      // No connection: the pipeline is skipped entirely, the tray gets "error" and the step is
      // logged with "failed after" and its duration.
      userInterface.showFailure();
      if(mode == Client.Mode.NT_SERVICE) {
        try {
          SystemTrayCommunicator.sendCommand(STRINGS[62]);
        } catch (Exception e) {
          // Ignore
        } 
      }
      
      long networkTaskFinish = System.currentTimeMillis();
      getConfiguration().getEventLog().log(STRINGS[59] + networkTaskName + 
          STRINGS[37] + (networkTaskFinish - networkTaskStart) + STRINGS[45]);
      userInterface.updateTask(networkTaskIndex, false); 
      // After a cancel, the close and the warning are skipped and the state is not set to 2.
      // Otherwise the close condition is the inverse of the keep-open rule above: ATTENDED mode,
      // or a next start more than 120000 ms away.
      if(!isCancelled()) {
        if((mode == Client.Mode.ATTENDED) || 
          scheduler.getNextStartTime() > (System.currentTimeMillis() + 120000L)) {
          try {
            NetworkConnectionManager.closeConnection();
            connectionOpen = false;
          } catch (Exception e) {
            if (Debug.isDebugMode(StandardClient.class)) {
              Debug.debug(STRINGS[55], e);
            }
          }
        }
        userInterface.showWarning(STRINGS[40]);
        setState(2);
      }
    } 
    
    // A critical error closes any connection still open, even one kept by the keep-open rule, and
    // then clears the flag so the next run starts without it.
    if(criticalErrorOccurred) {
      if(connectionOpen && NetworkConnectionManager.isConnected()) {
        try {
          NetworkConnectionManager.closeConnection();
          connectionOpen = false;
        }
        catch (Exception e) {
          if (Debug.isDebugMode(StandardClient.class)) {
            Debug.debug(STRINGS[55], e);
          }
        }
      }
      criticalErrorOccurred = false;
    }

    // Every connection error flag is cleared for each profile only after the status has been
    // reported, so the next run's status reflects only its own errors. On the connected path this
    // uses the list re-read after the pipeline, otherwise the list read at the start.
    for(UserProfile profile : activeUserProfiles){
      try {
        IConnectionManager connectionManager = getConnectionManager();
        connectionManager.setGcsConnectionErrorOccurred(profile, false);
        connectionManager.setJmsConnectionErrorOccurred(profile, false);
        connectionManager.setHttpConnectionErrorOccurred(profile, false);
        connectionManager.setJmsSendErrorOccurred(profile, false);
        connectionManager.setHttpSendErrorOccurred(profile, false);
        connectionManager.setJmsReceiveErrorOccurred(profile, false);
        connectionManager.setHttpReceiveErrorOccurred(profile, false);
      }
      catch(Throwable e) {
        getConfiguration().getErrorLog().log(STRINGS[5] + StandardClient.version + 
          STRINGS[52] + profile.getName() + "", e);  
      }
    }
    userInterface.showProcessingStopped();
  }

  protected void reloadProfiles() {
    // Clears all connection-manager state, blanks the "profiles.reload" system setting and
    // recreates the client update message specs before the profiles are activated.
    getConnectionManager().clearAll();
    getConfiguration().setSystemProfileSetting(STRINGS[2], "");
    UpdateManager.createClientUpdateMessageSpecs();

    if(Debug.isDebugMode(RunTask.class)) {
      Debug.debug(STRINGS[1]);
    }
  }

  /**
   * Steps run in a fixed order. Each guarded step is skipped once the run is cancelled or
   * criticalErrorOccurred is set. Failure flags are passed forward: a send failure skips receive,
   * a receive failure skips the send acknowledgement, and an HTTP send or receive failure skips
   * the HTTP acknowledgement.
   */
  private void runTaskPipeline() throws Exception { 
    runInitTask();
    runSetupTask();
    runLoadProfilesTask();
    runOpenConnectionTask();
    runProfileUploadTask();
    
    // Each step is preceded by a memory snapshot labelled with its name.
    logStep(STRINGS[9]);
    boolean sendFailed = runSendTask();
    
    logStep(STRINGS[12]);
    boolean httpSendFailed = runHttpSendTask();
        
    // HTTP receive runs only if at least one active profile enables it. Its result replaces
    // httpSendFailed, and because a skipped receive returns its input unchanged, a true from HTTP
    // send is kept.
    if (hasHttpReceiveEnabled()) {
      logStep(STRINGS[15]);
      httpSendFailed = runHttpReceiveTask(httpSendFailed);
    }
        
    logStep(STRINGS[17]);
    boolean receiveFailed = runReceiveTask(sendFailed);
    
    logStep(STRINGS[10]);
    runMessageTasks();
    
    logStep(STRINGS[14]);
    runSendMessages();
      
    logStep(STRINGS[18]);
    runReceiveMessages();
    
    logStep(STRINGS[16]);
    runDeprocessTask();
    
    logStep(STRINGS[13]);
    runSendAcknowledgement(receiveFailed);
      
    logStep(STRINGS[11]);
    runHttpSendAcknowledgement(httpSendFailed);
    
    // Task 1 runs even after a critical error; only cancellation or a missing task from the
    // factory stops it. It is the only step here that is given no UI heading.
    if(!isCancelled()) {
      Task task = taskFactory.getTask(1);
      if(task != null) {
        currentTask = task;
        currentTask.setUI(userInterface);
        currentTask.setActiveUserProfiles(getActiveUserProfiles());
        currentTask.perform();
      }
    }
  
    // The run's state is copied from whichever sub-task currentTask points to at this point, which
    // is task 1 when it ran.
    setState(currentTask.getState());
  }

  private void logStep(String name) {
    // Garbage collection and finalization are forced before the memory debugger logs, so its
    // reading excludes collectable garbage; this happens for every step even when no debugger is
    // set.
    System.gc();
    System.runFinalization();
    if(memoryDebugger != null) {
      memoryDebugger.log(name);
    }
  }
  
  private void runHttpSendAcknowledgement(boolean httpSendFailed) {
    // Runs task 18 when nothing is cancelled, HTTP send or receive did not fail and no critical
    // error is set. A failure is shown, but its state is reset to 1, so it cannot fail the run if
    // it is the task read at the end.
    if(!isCancelled() && !httpSendFailed && !criticalErrorOccurred) {            
      userInterface.showHeading(STRINGS[8]);
      currentTask = taskFactory.getTask(18);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateHttpSendAcknowledgementLabel();
      userInterface.repaintUI();
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      userInterface.showBlank();
      if(currentTask.getState() != 1) {
        userInterface.showFailure();
        currentTask.setState(1);
      }
      userInterface.repaintUI();
    }
  }

  private void runSendAcknowledgement(boolean receiveFailed) {
    // Runs task 17 only when the receive step succeeded, or was skipped without a send failure,
    // and no critical error is set.
    if(!isCancelled() && !criticalErrorOccurred && !receiveFailed) {
      userInterface.showHeading(STRINGS[26]);
      currentTask = taskFactory.getTask(17);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateSendAcknowledgementLabel();
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      userInterface.showBlank();
      if(currentTask.getState() != 1) {
        userInterface.showFailure();
      }
      userInterface.repaintUI();
    }
  }

  private void runDeprocessTask() {
    // Runs task 14, the deprocessing step.
    if(!isCancelled() && !criticalErrorOccurred) {
      currentTask = taskFactory.getTask(14);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateDeprocessMessagesLabel();
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      userInterface.showBlank();
      if(currentTask.getState() != 1) {
        userInterface.showFailure();
      }
      userInterface.repaintUI();
    }
  }

  private void runReceiveMessages() {
    // Runs task 16 under the heading "Receiving large files".
    if(!isCancelled() && !criticalErrorOccurred) {
      userInterface.showHeading(STRINGS[32]);
      currentTask = taskFactory.getTask(16);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateReceiveMessagesLabel();
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      userInterface.showBlank();
      if(currentTask.getState() != 1) {
        userInterface.showFailure();
      }
      userInterface.repaintUI();
    }
  }
  
  private void runSendMessages() {
    // Runs task 15 only if the step before it, normally task 12 from runMessageTasks, left state
    // 1.
    if(!isCancelled() && currentTask.getState() == 1 && !criticalErrorOccurred) {
      userInterface.showHeading(STRINGS[4]);
      currentTask = taskFactory.getTask(15);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateSendMessagesLabel();
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      userInterface.showBlank();
      if(currentTask.getState() != 1) {
        userInterface.showFailure();
      }
      userInterface.repaintUI();
    }
  }
  
  private void runMessageTasks() {
    // Runs task 13 and then task 12 together. Task 12 runs even if task 13 raised a critical
    // error, and task 12 can only set the flag, never clear one already set.
    if(!isCancelled() && !criticalErrorOccurred) {
      currentTask = taskFactory.getTask(13);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      userInterface.showBlank();
      userInterface.repaintUI();
      if(currentTask.getState() != 1) {
        userInterface.showFailure();
      }
      
      currentTask = taskFactory.getTask(12);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateDeprocessMessagesLabel();
      currentTask.perform();
      if(!criticalErrorOccurred) {
        criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      }
      userInterface.showBlank();
      if(currentTask.getState() != 1) {
        userInterface.showFailure();
      }
      userInterface.repaintUI();
    }
  }

  private boolean runReceiveTask(boolean sendFailed) {
    // When skipped, the method returns sendFailed unchanged, so a send failure also causes the
    // send acknowledgement to be skipped.
    boolean result = sendFailed;
    if(!isCancelled() && !criticalErrorOccurred && !sendFailed) {
      userInterface.showHeading(STRINGS[64]);
      currentTask = taskFactory.getTask(11); 
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateReceiveMessagesLabel();
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      // The cast requires the factory to return a ReceiveTask for index 11.
      result = ((ReceiveTask)currentTask).isCommunicationFailed();
      userInterface.showBlank();
      if(currentTask.getState() != 1) {
        userInterface.showFailure();
      }
      userInterface.repaintUI();
    }
    return result;
  }
  
  private boolean runHttpReceiveTask(boolean receiveFailed) {
    // When skipped, the method returns its input unchanged, so a failed HTTP send still blocks the
    // HTTP acknowledgement.
    boolean httpReceiveFailed = receiveFailed;
    if (!isCancelled() && !receiveFailed && !criticalErrorOccurred) {
      userInterface.showHeading(STRINGS[65]);
      currentTask = taskFactory.getTask(10);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateHttpReceiveMessagesLabel();
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      httpReceiveFailed = ((HttpReceiveTask)currentTask).isCommunicationFailed();
      userInterface.showBlank();
      if (currentTask.getState() != 1) {
        userInterface.showFailure();
        // The state is reset to 1 after the failure is shown, so later steps that check state are
        // not blocked by it.
        currentTask.setState(1);
      }
      userInterface.repaintUI();
    }
    return httpReceiveFailed;
  }

  private boolean runHttpSendTask() {
    // Starts as false, so a skipped HTTP send counts as not failed.
    boolean httpSendFailed = false;
    if (!isCancelled() && !criticalErrorOccurred) {
      userInterface.showHeading(STRINGS[31]);
      currentTask = taskFactory.getTask(9);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateHttpSendMessagesLabel();
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      // The cast requires the factory to return an HttpSendTask for index 9.
      httpSendFailed = ((HttpSendTask)currentTask).isCommunicationFailed();      
      userInterface.showBlank();
      if (currentTask.getState() != 1) {
        userInterface.showFailure();
        currentTask.setState(1);
      }
      userInterface.repaintUI();
    }
    return httpSendFailed;
  }
  
  private boolean runSendTask() {
    boolean sendFailed = false;
    // Runs task 8 only if task 7 (profile upload) left state 1; the factory must return a SendTask
    // for it.
    if(!isCancelled() && currentTask.getState() == 1 && !criticalErrorOccurred) {
      currentTask = taskFactory.getTask(8); 
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateSendMessagesLabel();
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      sendFailed = ((SendTask) currentTask).isCommunicationFailed();
      userInterface.showBlank();
      if(currentTask.getState() != 1) {
        userInterface.showFailure();
      }
      userInterface.repaintUI();
    }
    return sendFailed;
  }

  private void runProfileUploadTask() {
    if(!isCancelled() && !criticalErrorOccurred) {  
      userInterface.showHeading(STRINGS[7]);
      currentTask = taskFactory.getTask(7);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateProcessMessagesLabel();
      // The profile upload runs before task 7 itself, and any Throwable from it is logged, so a
      // failed upload never stops the pipeline.
      try {
        processProfileUpload();
        }
      catch (Throwable e) {
        getConfiguration().getErrorLog().log(STRINGS[5] + StandardClient.version + 
        STRINGS[6], e);  
      }
  
      // The pending log-event and performance-log messages are processed just before task 7 runs.
      LogEventHandler.getInstance().processLogEventMessages();
      getConfiguration().getPerformanceLog().processLogMessages();
      FDPerformanceLog.getInstance().processLogMessages();
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      userInterface.showBlank();
      if(currentTask.getState() != 1) {
        userInterface.showFailure();
      }
      userInterface.repaintUI();   
    }  
  }
  
  private void runOpenConnectionTask() {
    if(!isCancelled() && !criticalErrorOccurred) {
      // Runs task 6 under the open-connection label.
      currentTask = taskFactory.getTask(6);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());  
      userInterface.activateOpenConnectionLabel();
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      userInterface.showBlank();
      if(currentTask.getState() != 1) {
        userInterface.showFailure();
      }
      userInterface.repaintUI();
    }
  }
  
  private void runInitTask() {
    if(!isCancelled() && !criticalErrorOccurred) {
      // Runs task 3. Unlike the later steps, the blank line is shown only after a failure.
      currentTask = taskFactory.getTask(3);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateOpenConnectionLabel();
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      if(currentTask.getState() != 1) {
        userInterface.showFailure();
        userInterface.showBlank();
      }
      userInterface.repaintUI();
    }
  }
  
  private void runSetupTask() {
    if(!isCancelled() && !criticalErrorOccurred) {
      // Runs task 4, with the same failure handling as the init step.
      currentTask = taskFactory.getTask(4);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateOpenConnectionLabel();
      currentTask.perform();
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      if(currentTask.getState() != 1) {
        userInterface.showFailure();
        userInterface.showBlank();
      }
      userInterface.repaintUI();
    }
  }
  
  private void runLoadProfilesTask() {
    if(!isCancelled() && !criticalErrorOccurred) {
      currentTask = taskFactory.getTask(5);
      currentTask.setUI(userInterface);
      currentTask.setActiveUserProfiles(getActiveUserProfiles());
      userInterface.activateOpenConnectionLabel();
      currentTask.perform();
      // The only step that replaces this task's active profiles, so every later step and the close
      // loop in perform use the list task 5 produced.
      setActiveUserProfiles(currentTask.getActiveUserProfiles());
      criticalErrorOccurred = currentTask.isCriticalErrorOccurred();
      if(currentTask.getState() != 1) {
      userInterface.showFailure();
      userInterface.showBlank();
      }
      userInterface.repaintUI();
    }
  }

  private boolean hasHttpReceiveEnabled() {
    // Returns true if any active profile's message specs enable HTTP receive, and false when there
    // are none; once true, the || stops further checks.
    boolean enabled = false;
    for (UserProfile userProfile : getActiveUserProfiles()) {
      MessageSpecManager msManager = userProfile.getMessageSpecManager();
      enabled = enabled || msManager.isHttpReceiveTaskEnabled();
    }
    return enabled;
  }
  
  public void processProfileUpload() throws IOException {
    // Uploads only while "profile.server.id" is null or empty and "profile.upload.pending" is
    // exactly "true". storeOsInfo runs only inside this condition, after the check. If the zip is
    // empty, nothing is sent and the pending flag stays set.
    if (isSystemProfileMissing() && isUploadPending()) {
      storeOsInfo();
      List<File> files = collectUploadFiles();
      byte[] zipped = FileUtils.zipAvailableFiles(files);
      if (zipped.length > 0) { 
        UserProfile userProfile = getFirstUserProfile();
        // Base64 turns every 3 zipped bytes into 4 characters, so a 300-byte zip is sent as 400
        // characters.
        String sZipped = new String(Base64.encodeBase64(zipped));
        uploadProfile(userProfile, sZipped);
      }
    } 
  }
  
  private void uploadProfile(UserProfile userProfile, String dataToUpload) {
    // On success the pending flag is cleared and saved. Any Throwable is logged and the flag stays
    // "true", so the upload is tried again on the next run.
    ProfileUploader uploader = new ProfileUploader(userProfile);
    try {
      String answer = uploader.uploadProfiles(dataToUpload);
      saveSystemProfile();
      if (Debug.isDebugMode(this)) {
        Debug.debug(STRINGS[23] + answer);
      }
    } catch (Throwable e) {
        getConfiguration().getErrorLog().log(STRINGS[5] + StandardClient.version + 
          STRINGS[24] + STRINGS[22], e);  
    }
  }

  private void saveSystemProfile() throws IOException {
    // Writes "false" to the pending setting and then stores the system profile, so the cleared
    // flag survives a restart; a storage failure propagates to uploadProfile's catch.
    getConfiguration().setSystemProfileSetting(STRINGS[0], "false");
    getConfiguration().storeSystemProfile(false, false, false);
  }
  
  private boolean isUploadPending() {
    // Only the exact, case-sensitive "true" counts; a missing setting counts as not pending.
    String setting = getConfiguration().getSystemProfileSetting(STRINGS[0]);
    return "true".equals(setting);
  }

  private boolean isSystemProfileMissing() { 
    // A null or empty "profile.server.id" counts as missing.
    String setting = getConfiguration().getSystemProfileSetting(STRINGS[3]);
    return (setting == null || setting.equals(""));
  }
  
  private List<File> collectUploadFiles() {
    // Empty when there are no active profiles. Otherwise the list holds the user profile files,
    // then the system profile file, then the extra and installed-modules files when they resolve.
    List<File> cFiles = new ArrayList<File>();
    if (getActiveUserProfiles().length > 0) {
      cFiles = getUserProfileFiles();
      cFiles.add(getSystemProfileFile2());
      // getExtraProfileFile is called twice, so its path is resolved twice.
      if (getExtraProfileFile() != null) {
        cFiles.add(getExtraProfileFile());
      }
      if (getInstalledModulesFile() != null) { 
        cFiles.add(getInstalledModulesFile());
      }
    }
    return cFiles;
  }
  
  private File getSystemProfileFile2() {
    return getConfiguration().getSystemProfileFile();
  }
  
  private File getInstalledModulesFile() {
    // Keeps only the last module name that resolves, since each success overwrites the previous
    // one; for names A and B that both resolve, B's file is returned. Resolution errors are
    // ignored, and the result is null if none resolves.
    File getInstalledModulesFile = null;
    String[] modules = getConfiguration().getInstalledModulesProfile();
    if (modules != null) {
      for (String baseName : modules) {
        try {
          getInstalledModulesFile = FileUtils.getFixedPath(baseName);
        } catch (Exception e) {
          // Ignore.
        }
      }
    }
    return getInstalledModulesFile;
  }

  private File getExtraProfileFile() {
    // Returns null when the "profile.extra.file" setting cannot be resolved to a path.
    File extraProfileFile = null;
    try {
      extraProfileFile = FileUtils.getFixedPath(getConfiguration().
        getSystemProfileSetting(STRINGS[25]));
    } catch (Exception e) {
      // Ignore.
    }  
    return extraProfileFile;
  }
  
  private List<File> getUserProfileFiles() {
    List<File> usrFiles = new ArrayList<File>();
    for (UserProfile usrProfile : getActiveUserProfiles()) {
      usrFiles.add(usrProfile.getFile());   
    }
    return usrFiles;
  }
  
  private UserProfile getFirstUserProfile() {
    // Returns null when there are no active profiles.
    UserProfile firstUserProfile = null;
    UserProfile[] userProfiles = getActiveUserProfiles();
    if (userProfiles.length > 0) {
      firstUserProfile = userProfiles[0];
    }
    return firstUserProfile;
  }
  
  
  private void storeOsInfo() {
    // The OS version and build come from OsUtils under the "system.os.*" keys, while
    // "java.version" and "os.name" are JVM properties stored under their own names.
    String version = OsUtils.getSystemOsVersion();  
    String build = OsUtils.getSystemOsBuildNumber();
    storeSystemSetting(STRINGS[33], version);
    storeSystemSetting(STRINGS[35], build);
    storeSystemPropertySetting(STRINGS[36]);
    storeSystemPropertySetting(STRINGS[34]);
  }

  private void storeSystemSetting(String settingName, String info) {
    // A case-insensitive match with the stored value counts as unchanged; any difference stores
    // the new value and marks the upload as pending.
    boolean isDisplayed = 
      info.equalsIgnoreCase(getConfiguration().getSystemProfileSetting(settingName));
    if (!isDisplayed) {
      getConfiguration().setSystemProfileSetting(settingName, info);
      resetUploadFlag();
    }
  }
     
  private void storeSystemPropertySetting(String settingName) {
    // A blank or missing property is ignored, so the stored value is kept and no upload is
    // triggered.
    String info = System.getProperty(settingName);
    if (StringUtils.isNotBlank(info)) {
      boolean isDisplayed = 
        info.equalsIgnoreCase(getConfiguration().getSystemProfileSetting(settingName));
      if (!isDisplayed) {
        getConfiguration().setSystemProfileSetting(settingName, info);
        resetUploadFlag();
      }
    }
  }  
  
  private void resetUploadFlag() {
    // Sets the pending flag read by isUploadPending.
    getConfiguration().setSystemProfileSetting(STRINGS[0], "true");
  }


  @Override
  public void cancel() {
    // Marks this task as cancelled and forwards the cancel to the step in progress. Every later
    // step checks isCancelled before it starts.
    super.cancel();
    if(currentTask != null) {
      currentTask.cancel();
    }
  }
  
  private void activateServiceProfiles() {
    // Profile activation is changed only in NT service mode; in other modes the profiles keep
    // their existing active state.
    if(mode != Client.Mode.NT_SERVICE) {
      return;
    }

    // Every profile is first deactivated, and only service users whose stored "service.passphrase"
    // passes the key manager check are reactivated with that passphrase. Any exception during the
    // check leaves the profile inactive and appears only in debug output.
    UserProfile[] userProfiles = getConfiguration().getUserProfiles();
    for (UserProfile userProfile : userProfiles) {
      userProfile.setActive(false);
      if(userProfile.isServiceUser()) {
        try {
          String signaturePassphrase = userProfile.getProfileSetting(STRINGS[21]);
          if(userProfile.getGRAKeyManager().isValidSignaturePassphrase(signaturePassphrase.toCharArray())) {
            userProfile.setPassphrase(signaturePassphrase.toCharArray());
            userProfile.setActive(true);
          } else {
            if(Debug.isDebugMode(RunTask.class)) {
              Debug.debug(STRINGS[20] + userProfile.getName() + STRINGS[19]);
            }
          }
        } catch(Exception e) {
          if(Debug.isDebugMode(ClientLauncher.class)) {
            Debug.debug(STRINGS[20] + userProfile.getName() + "", e);
          }
        } 
      }
    }
  }

  private void warnInvalidProfiles() {
    // Check all active profiles for validity
    for(UserProfile userProfile : getActiveUserProfiles()) {
      // An invalid profile is warned about, logged and deactivated before perform reads the active
      // list.
      if(!userProfile.isValid()) {
        userInterface.showWarning(STRINGS[29] + userProfile.getName() + STRINGS[30]);
        getConfiguration().getEventLog().log(STRINGS[28] + userProfile.getName() + STRINGS[27]);
        userProfile.setActive(false);
      }
    }
  }

  public void setTaskFactory(TaskFactory taskFactory) {
    // Must be called before perform, which calls the factory for task 0 without a null check.
    this.taskFactory = taskFactory;
  }
}
