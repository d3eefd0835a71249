/*
 * Runs a client through its life: the static start(String[], Map) entry, then initialize, start,
 * repeated scheduled runs, and finally stop or shutdown. The static entry logs users on from
 * default profiles, command-line arguments or a map of mailboxes to passphrases. If the
 * inter-process server cannot start, it forwards its commands to the client already running and
 * asks SystemProfile to shut down; otherwise it initializes and starts the application. initialize
 * must finish before start: it builds the logs, picks the run mode, creates the scheduler for the
 * repeating modes, and builds the UI and the task factory. After start, the inner ClientThread
 * either performs one run and shuts down (ATTENDED) or loops: it sleeps until the scheduler's next
 * start time, then executes a new RunTask. Runs, stop and shutdown flush the per-session event log
 * into the persistent one through logSession.
 */
package nz.co.aldazo.hms2.client.standard;

import com.swiftmq.jndi.InitialContextFactoryImpl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;
import javax.naming.spi.NamingManager;

import nz.co.aldazo.hms2.Application;
import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.CommandLineArguments;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.LogEventHandler;
import nz.co.aldazo.hms2.MemoryDebugger;
import nz.co.aldazo.hms2.NetworkConnectionManager;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.ArchiveManager;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.ClientLauncher;
import nz.co.aldazo.hms2.client.Scheduler;
import nz.co.aldazo.hms2.client.SystemTrayCommunicator;
import nz.co.aldazo.hms2.client.ipc.InterProcessCommunicator;
import nz.co.aldazo.hms2.client.task.AbstractTask;
import nz.co.aldazo.hms2.client.task.RunTask;
import nz.co.aldazo.hms2.client.task.Task;
import nz.co.aldazo.hms2.client.task.TaskFactory;
import nz.co.aldazo.hms2.client.update.DownloadAdapter;
import nz.co.aldazo.hms2.client.update.DownloadEvent;
import nz.co.aldazo.hms2.client.update.UpdateEvent;
import nz.co.aldazo.hms2.client.update.UpdateListener;
import nz.co.aldazo.hms2.client.update.UpdateManager;
import nz.co.aldazo.hms2.client.update.UpdateStatus;
import nz.co.aldazo.hms2.config.IConfiguration;
import nz.co.aldazo.hms2.config.StandardConfiguration;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;
import nz.co.aldazo.hms2.gui.SplashScreen;
import nz.co.aldazo.hms2.security.CertificateExpiringEvent;
import nz.co.aldazo.hms2.security.CertificateExpiringListener;
import nz.co.aldazo.hms2.security.GRACertificateExpiryMonitor;
import nz.co.aldazo.hms2.security.GRAKeyManager;
import nz.co.aldazo.hms2.startup.Launcher;
import nz.co.aldazo.hms2.tool.DefaultPropertiesUtilsListener;

/**
 * Relies on inherited state and mode handling, doStart, doStop, performTask and cancelTasks. The
 * configuration and connection manager created here are what createTaskFactory passes into every
 * task.
 */
public class StandardClient extends AbstractClient {
   /**
    * Read once from the product.version profile setting in the static block, with "1.0" when the
    * setting is absent; log and error texts embed it.
    */
   public static String version;
   
   /**
    * Created by each successful start; stop and shutdown stop it and set it back to null.
    */
   protected ClientThread clientThread;
   /**
    * Created only in the unattended, unattended-auto-startup and service modes; it stays null in
    * ATTENDED, so that mode's run task receives no scheduler.
    */
   Scheduler scheduler;
   protected StandardClientUI userInterface;
   protected Log errorLog;

   /**
    * Replaced by a fresh temporary-file log each time logSession copies it into
    * persistentEventLog; it is also the default event log and the configuration's event log.
    */
   private Log sessionEventLog; // Current session only
   /**
    * The file log from log.event.path that logSession appends each session's entries to.
    */
   protected Log persistentEventLog; // All sessions

   /**
    * Null unless start found memory.debugging set to "true" ignoring case; run tasks and the run
    * loop receive it either way.
    */
   protected MemoryDebugger memoryDebugger;
   private TaskFactory taskFactory;
   private StandardConfiguration configuration;
   private IConnectionManager connectionManager;
   /**
    * Set only at the very end of a successful initialize; start throws IllegalStateException while
    * it is false.
    */
   private boolean initialized = false;
   
   /**
    * Countdown used when the countdown profile setting is absent: 10 * 1000 = 10000 ms.
    */
   private static final long countdownMillis = 10 * 1000;

   /**
    * Messages and setting keys addressed by index across the class. Some keys appear at more than
    * one index, so inserting or removing an entry shifts every later index and changes which key
    * each call reads.
    */
   private static final String[] TEXT;

   static {
      TEXT = new String[] {
         "NT service",
         "",
         "true",
         "Invalid passphrase for ",
         "-newprocess",
         "Dialog",
         "Another HMS client is running",
         "Unknown user ",
         "default.passphrase",
         "hms.ntservice",
         "splash.png",
         "nouserlogon",
         "Another client is running; handing it the commands",
         "Starting",
         "default.user",
         "Could not hand the commands to the running client",
         "Could not log the user on in the running client",
         "noloading",
         "Logging the user on in the running client",
         "Loading...",
         "default.user",
         "Could not log on the default user ",
         "username",
         "passphrase",
         "Checking for a running client",
         "Could not show the splash screen",
         "The running client was told to run",
         "Could not log the user on",
         "The user was logged on in the running client",
         "log.debug.history",
         "up",
         "log.debug.path",
         "log.debug.size",
         "log.event.history",
         "log.event.size",
         "log.error.direction",
         "log.error.size",
         "down",
         "log.event.path",
         "log.debug.direction",
         "log.error.history",
         "log.event.direction",
         "log.error.path",
         "Stopped ",
         "",
         "Stopping ",
         "shutdown",
         "product.version",
         " ms)",
         " (took ",
         "name.maxlength",
         "cancel button",
         "Cancelled",
         "Cancelled by ",
         "Cancelling...",
         ": could not log the session",
         "Could not log the session",
         "HMS ",
         "Interrupted while waiting for the download",
         "operation",
         "Unknown operation ",
         ": the incoming user name is too long: ",
         ": the mailbox name is too long: ",
         "messaging.password",
         "messaging.username",
         ": the mailbox server name is too long",
         ": the outgoing server name is too long: ",
         ": the mailbox user name is too long",
         ": the outgoing user name is too long",
         "messaging.url",
         "messaging.url",
         ": the mailbox password is too long",
         ": the outgoing server name is too long",
         "messaging.url",
         ": the incoming server name is too long: ",
         ": the outgoing user name is too long: ",
         ": the mailbox user name is too long: ",
         ": the mailbox server name is too long: ",
         ": profile ",
         ": the mailbox name is too long",
         "messaging.username",
         ": the mailbox password is too long: ",
         ": the incoming user name is too long",
         ": the incoming server name is too long",
         "mailbox",
         "messaging.username",
         "The client is not initialized",
         ": could not start the client",
         ")",
         "Could not start ",
         "Could not start the client",
         " failed: ",
         "Started ",
         "Starting ",
         "memory.debugging",
         ": could not add the certificate listeners",
         " (",
         "schedule.interval",
         "schedule.weekends.excluded",
         "Could not read the schedule time ",
         "schedule.stop",
         "HH:mm",
         ",",
         "",
         "HH:mm:ss",
         "schedule.start",
         "schedule.mode",
         "schedule.times",
         "run.mode",
         "mm:ss",
         " - ",
         " users logged on",
         "countdown",
         "Stopping ",
         ": the run failed",
         "Could not initialize ",
         "Initialized ",
         ": could not initialize the client",
         "product.version",
         "Could not initialize the client",
         "HMS client " };

      // Runs when the class loads, so SystemProfile must already answer profile settings at that
      // point.
      version = SystemProfile.getProfileSetting(TEXT[47]);
      if (version == null) {
         version = "1.0";
      }
   }

   /**
    * Creates a new StandardClient.
    */
   public StandardClient() {
      // Both are created eagerly; createTaskFactory hands the task factory whichever pair is held
      // when initialize reaches it.
      configuration = new StandardConfiguration();
      connectionManager = new StandardConnectionManager();
   }

   /**
    * Steps run in a fixed order: logs, configuration, mode, log handler, scheduler, UI, listeners,
    * task factory, archives, pending keys. The state moves from INITIALIZING to INITIALIZED. A
    * RuntimeException is logged, the session log is flushed, the state becomes UNKNOWN and the
    * exception is rethrown; initialized then stays false, so start remains blocked.
    */
   public void initialize() {
      String clientVersion = TEXT[120] + version + TEXT[44];
      long start = System.currentTimeMillis();
      
      setState(Client.State.INITIALIZING);
      try {
         // Must come first: the configuration, the failure path below and the later steps all
         // write to sessionEventLog and errorLog, which this creates.
         initLogs();

         // Set up configuration
         configuration.setEventLog(sessionEventLog);
         // The configuration gets the session log rather than the persistent one, so task output
         // goes into the log that logSession later copies.
         configuration.setErrorLog(errorLog);

         Client.Mode mode = Client.Mode.valueOf(SystemProfile.getProfileSetting(
            TEXT[108]));
            
         // hms.ntservice is a JVM system property read with Boolean.getBoolean, true only when its
         // value is "true" ignoring case; the static start method sets it when the nouserlogon
         // argument is present.
         if (mode == Client.Mode.NT_SERVICE && !Boolean.getBoolean(
             TEXT[9]))
         {
            // Service mode without the service flag is treated as UNATTENDED
            mode = Client.Mode.UNATTENDED;
         }

         // The service flag always selects NT_SERVICE mode
         if(Boolean.getBoolean(TEXT[9])) {
            // Example: run.mode ATTENDED together with hms.ntservice=true still ends up as
            // NT_SERVICE.
            mode = Client.Mode.NT_SERVICE;
         }

         // Falls back to ATTENDED when the lookup yields null.
         setMode(mode == null ? Client.Mode.ATTENDED : mode);

         Client.Mode currentMode = getMode();

         // Records the effective mode as the run.mode JVM property; after the overrides above it
         // may differ from the profile value.
         System.setProperty(TEXT[108],
            currentMode.toString());

         // Start up the Log Event Handler
         LogEventHandler.initialize();

         // ATTENDED performs a single run and then shuts down, so only these three modes build a
         // scheduler.
         if (currentMode == Client.Mode.UNATTENDED
             || currentMode == Client.Mode.UNATTENDED_AUTO_STARTUP
             || currentMode == Client.Mode.NT_SERVICE)
         {
            scheduler = createScheduler();
         }

         // Needs the mode already set, because StandardClientUI is constructed with getMode().
         setupUserInterface();
         
         new Properties().setProperty(TEXT[118],
            version);

         registerProfileListeners();

         taskFactory = createTaskFactory();
         
         // INITIALIZED is set before archives and pending keys load; if either throws, the catch
         // below still moves the state to UNKNOWN.
         setState(Client.State.INITIALIZED);
         
         initArchives();
         initializePendingKeys(); // Initial keys
         
         long end = System.currentTimeMillis();

         sessionEventLog.log(TEXT[116] + clientVersion + TEXT[49] +
            (end - start) + TEXT[48]);
            
         initialized = true;
      }
      catch(RuntimeException e) {
         if (Debug.isDebugMode(this)) {
            Debug.debug(TEXT[119], e);
         }

         errorLog.log(TEXT[57] + version + TEXT[117], e);
         
         long end = System.currentTimeMillis();

         sessionEventLog.log(TEXT[115] + clientVersion + TEXT[91] +
            e.getMessage() + "" + (end - start) + TEXT[48]);

         // Copies the failure entry into the persistent event log before rethrowing, since the
         // session log's temporary file is removed at exit.
         logSession();
         setState(Client.State.UNKNOWN);
         throw (e);
      }
   }
   
   private void initArchives() {
      // Load
      ArchiveManager.initialize();
   }
   
   /**
    * Protected so a subclass can supply its own factory; it receives the configuration and
    * connection manager held at that moment.
    */
   protected TaskFactory createTaskFactory() {
      return new TaskFactory(configuration, connectionManager);
   }

   private void registerProfileListeners() {
      // The schedule listener is constructed with this client, so it has a reference back to it
      // when system profile changes are reported.
      SystemProfile.addSystemProfileListener(new StandardClientScheduleListener(this));

      // Add a default properties utils listener
      PropertiesUtils.addListener(new DefaultPropertiesUtilsListener());
   }

   /**
    * Creates the default event, error and debug logs from their log.*.path settings. Each then
    * gets a size-based backup from log.*.size and log.*.history, a write direction from
    * log.*.direction, and the block date format. The event and error logs default to size 450000;
    * the debug log defaults to 100000; history defaults to 1. The method ends with the default
    * event log replaced by a fresh session log.
    */
   protected void initLogs() {
      // i copies AbstractClient.controlFlag, here and in most methods below. A nonzero value flips
      // or cuts short several branches and loops; these comments describe the value zero.
      int i = AbstractClient.controlFlag;

      Log.setDefaultEventLog(Log.createLog(
         SystemProfile.getProfileSetting(TEXT[38])));
      Log.setDefaultErrorLog(Log.createLog(
         SystemProfile.getProfileSetting(TEXT[42])));
      Log.setDefaultDebugLog(Log.createLog(
         SystemProfile.getProfileSetting(TEXT[31])));

      // Captured before setupSessionEventLog below installs the session log as the default event
      // log; afterwards this field is the only handle on the file log.
      persistentEventLog = Log.getDefaultEventLog();

      int eventLogSize = Utils.getIntValue(SystemProfile.getProfileSetting(
         TEXT[34]), 450000);

      int eventLogBackupCount = Utils.getIntValue(SystemProfile.getProfileSetting(
         TEXT[33]), 1);
      persistentEventLog.setBackup(new Log.SizeBackup(eventLogSize,
         eventLogBackupCount));

      String eventLogDirection = SystemProfile.getProfileSetting(TEXT[41]);

      // Only the text "down", ignoring case, selects DOWN; null or any other value gives UP. The
      // error log below follows the same rule.
      if (eventLogDirection != null && eventLogDirection.equalsIgnoreCase(
         TEXT[37]))
      {
         persistentEventLog.setLogDirection(Log.Direction.DOWN);
         if (i != 0) {
            persistentEventLog.setLogDirection(Log.Direction.UP);
         }
      }
      else {
         persistentEventLog.setLogDirection(Log.Direction.UP);
      }

      persistentEventLog.setDateFormat(Log.DEFAULT_BLOCK_DATE_FORMAT);

      // Set up session log
      setupSessionEventLog();

      // Set up session performance log
      PerformanceLog.getInstance().initSessionPerformanceLog();


      // Unlike the event log, the default error log is not swapped out by the session setup, so
      // this stays the file log from log.error.path.
      errorLog = Log.getDefaultErrorLog();
      
      int errorLogSize = Utils.getIntValue(SystemProfile.getProfileSetting(
         TEXT[36]), 450000);

      int errorLogBackupCount = Utils.getIntValue(SystemProfile.getProfileSetting(
         TEXT[40]), 1);
      errorLog.setBackup(new Log.SizeBackup(errorLogSize,
         errorLogBackupCount));

      String errorLogDirection = SystemProfile.getProfileSetting(TEXT[35]);
      
      if (errorLogDirection != null && errorLogDirection.equalsIgnoreCase(
         TEXT[37]))
      {
         errorLog.setLogDirection(Log.Direction.DOWN);
         if (i != 0) {
            errorLog.setLogDirection(Log.Direction.UP);
         }
      }
      else {
         errorLog.setLogDirection(Log.Direction.UP);
      }
      
      errorLog.setDateFormat(Log.DEFAULT_BLOCK_DATE_FORMAT);

      Log debugLog = Log.getDefaultDebugLog();

      int debugLogSize = Utils.getIntValue(SystemProfile.getProfileSetting(
         TEXT[32]), 100000);
      int debugLogBackupCount = Utils.getIntValue(SystemProfile.getProfileSetting(
         TEXT[29]), 1);
      debugLog.setBackup(new Log.SizeBackup(debugLogSize,
         debugLogBackupCount));

      String debugLogDirection = SystemProfile.getProfileSetting(TEXT[39]);

      // The debug log's rule is the reverse of the other two: only "up" selects UP, and anything
      // else, including null, gives DOWN.
      if (debugLogDirection != null && debugLogDirection.equalsIgnoreCase(
         TEXT[30]))
      {
         debugLog.setLogDirection(Log.Direction.UP);
         if (i != 0) {
            debugLog.setLogDirection(Log.Direction.DOWN);
         }
      }
      else {
         debugLog.setLogDirection(Log.Direction.DOWN);
      }

      debugLog.setDateFormat(Log.DEFAULT_BLOCK_DATE_FORMAT);

      if (AbstractTask.wsConverterCount != 0) {
         i++;
         AbstractClient.controlFlag = i;
      }
   }

   /**
    * Replaces the session log with an empty log in a new temporary file. Called from initLogs, and
    * from logSession after each copy into the persistent log. The previous session log is
    * destroyed first, so anything still holding it, such as the configuration, must be given the
    * new one.
    */
   protected void setupSessionEventLog() {
      // deleteOnExit removes the file when the JVM ends normally, so session entries outlive the
      // process only through logSession's copy.
      File sessionLogFile = FileUtils.createTemporaryFile();
      sessionLogFile.deleteOnExit();

      // Destroy log pointer
      if (sessionEventLog != null) {
         sessionEventLog.destroy();
         sessionEventLog = null;
      }

      sessionEventLog = Log.createLog(sessionLogFile);

      // Make so the log does not backup
      sessionEventLog.setBackup(new Log.SizeBackup(-1, 1));

      sessionEventLog.setLogDirection(Log.Direction.DOWN);
      sessionEventLog.setDateFormat(Log.DEFAULT_INLINE_DATE_FORMAT);

      // From here on Log.getDefaultEventLog() returns this per-session log, not the file log held
      // in persistentEventLog.
      Log.setDefaultEventLog(sessionEventLog);
   }

   /**
    * schedule.mode selects how the Scheduler is built; a null lookup falls back to REGULAR_MODE.
    * REGULAR_MODE uses a start time, a stop time and a repeat interval. Any other mode uses a
    * fixed list of times from schedule.times. Weekend exclusion comes from
    * schedule.weekends.excluded, where Boolean.valueOf turns a missing value into false.
    */
   final Scheduler createScheduler() {

      int i = AbstractClient.controlFlag;
      
      Scheduler.Mode mode = Scheduler.Mode.valueOf(
         SystemProfile.getProfileSetting(TEXT[106]));

      if (mode == null) {
         mode = Scheduler.Mode.REGULAR_MODE;
      }

      Scheduler scheduler = null;

      // Times may be written as HH:mm or HH:mm:ss; both branches pass the formats in this order.
      String[] dateFormats = new String[] {
         TEXT[101],
         TEXT[104],
      };

      if (mode == Scheduler.Mode.REGULAR_MODE) {
         Properties properties = SystemProfile.getProfileSettings(
            new String[] {
               TEXT[105],
               TEXT[100],
               TEXT[97]
            });

         long start = PropertiesUtils.getGMTDateProperty(properties,
            TEXT[105], dateFormats,
            new Date(ApplicationDefaults.DEFAULT_START_TIME)).getTime();
         long stop = PropertiesUtils.getGMTDateProperty(properties,
            TEXT[100], dateFormats,
            new Date(ApplicationDefaults.DEFAULT_STOP_TIME)).getTime();
         // The interval is parsed with the same clock formats as start and stop; without a setting
         // it is new Date(7200000L), i.e. 7200000 ms or two hours.
         long interval = PropertiesUtils.getGMTDateProperty(properties,
            TEXT[97], dateFormats,
            new Date(7200000L)).getTime();
         scheduler = new Scheduler(start, stop, interval);
      }
      else {
         // The schedule.times value is put into a Properties object so that
         // PropertiesUtils.getPropertyList can split it on commas.
         Properties defaultProperties = new Properties();
         defaultProperties.setProperty(TEXT[107],
            SystemProfile.getProfileSetting(TEXT[107]));

         String[] values = PropertiesUtils.getPropertyList(defaultProperties,
            TEXT[107], TEXT[102]);
         List dates = new ArrayList();

         // Each value is tried with a new SimpleDateFormat for HH:mm, then HH:mm:ss, in the JVM
         // default time zone. The first format that parses adds the date; a value that matches
         // neither is logged in debug mode and skipped.
         for (String value : values) {
            for(String dateFormat : dateFormats) {
      
               try {
                  SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
                  Date date = dateFormatter.parse(value);
                  dates.add(date);
                  break;
               }
               catch(Exception e) {
      
                  if (Debug.isDebugMode(this)) {
                     Debug.debug(TEXT[99] + value + TEXT[103], e);
                  }
               }
               if (i != 0) {
                  break;
               }
            }
            if (i != 0) {
               break;
            }
         }
         
         // If no value parsed, the scheduler gets the single default start time.
         if (dates.size() == 0) {
            scheduler = new Scheduler(new long[] {
               ApplicationDefaults.DEFAULT_START_TIME});
         }
         else {
            // Keeps the order of the setting; no sorting or duplicate removal happens here.
            long[] dateMillis = new long[dates.size()];
            int j = 0;
   
            for (Iterator iter = dates.iterator(); iter.hasNext();) {
               Date date = (Date)iter.next();
               dateMillis[j++] = date.getTime();
               if (i != 0) {
                  break;
               }
            }
            scheduler = new Scheduler(dateMillis);
         }
      }

      scheduler.setWeekendsExcluded(Boolean.valueOf(
         SystemProfile.getProfileSetting(TEXT[98])));

      return scheduler;
   }

   /**
    * With exactly one active profile, the label is the profile name, " - " and the mailbox
    * converted by DotNetNaming.fromDotNetName. Otherwise the label is the count followed by "
    * users logged on", e.g. "3 users logged on". With no active profiles, the no-user warning is
    * set and the label is not applied.
    */
   private void setupUserInterface() {
      String countdownVariable = null;
      
      UserProfile[] profiles = SystemProfile.getActiveUserProfiles();
      
      if (profiles.length == 1) {
         UserProfile profile =  profiles[0];
         String userEmail =  profile.getMessaging().getMailbox();
            countdownVariable = profiles[0].getName() + TEXT[110] + DotNetNaming.fromDotNetName(userEmail) + "";
      }
      else {
         countdownVariable = "" + profiles.length + TEXT[111];
      }

      Properties props = SystemProfile.getProfileSettings(
         new String[] {
            TEXT[112]
         });
      
      // The countdown setting is parsed with the HH:mm and mm:ss formats; without it the countdown
      // is countdownMillis, 10000 ms.
      long countdown = PropertiesUtils.getGMTDateProperty(
         props, TEXT[112],
         new String[] {TEXT[101],
                       TEXT[109]},
         new Date(countdownMillis)).getTime();

      userInterface = new StandardClientUI(this, getMode());

      // Check if users are assigned for this Client
      // And show them a warning if there are none
      if (profiles.length == 0) {
         userInterface.setNoUserLogonWarning(false);
         if (AbstractClient.controlFlag != 0) {
            userInterface.setUsername(countdownVariable);
         }
      }
      else {
         userInterface.setUsername(countdownVariable);
      }

      userInterface.setCountdown(countdown);
   }

   /**
    * Does nothing unless the state is STARTED. It shows a "Cancelling..." warning, cancels the
    * messaging operation of every user profile (active or not), the network connection operation
    * and the running tasks. It then changes the same warning to "Cancelled" and logs "Cancelled by
    * cancel button (took N ms)".
    */
   protected void interrupt() {

      int i = AbstractClient.controlFlag;
      
      if (getState() != Client.State.STARTED) {
         return;
      }

      String trigger = TEXT[51];
      // The returned id is what updateWarning below uses to replace this same message.
      int eventMessage = userInterface.showWarning(TEXT[54]);
      long start = System.currentTimeMillis();
      UserProfile[] profiles = SystemProfile.getUserProfiles();

      for (UserProfile profile : profiles) {
         
         connectionManager.cancelMessagingConnectionOperation(profile);
         if (i != 0) {
            break;
         }
      }

      NetworkConnectionManager.cancelConnectionOperation();
      cancelTasks();
      
      userInterface.updateWarning(eventMessage, TEXT[52]);
                     
      long end = System.currentTimeMillis();

      sessionEventLog.log(TEXT[53] + trigger + TEXT[49] +
         (end - start) + TEXT[48]);
   }

   /**
    * Synchronized, and requires a finished initialize. Returns at once if already STARTED.
    * Otherwise it moves to STARTING, validates the active profiles and adds certificate and
    * key-reissue listeners. It then calls doStart, starts a new ClientThread and the update
    * listeners, and sets STARTED. On an exception it stops the thread, logs, restores the earlier
    * state and rethrows.
    */
   public synchronized void start() throws Exception {
      int i = AbstractClient.controlFlag;
      
      if (!initialized) {
         throw new IllegalStateException(TEXT[86]);
      }

      // The debugger is created and started before the STARTED check below, when memory.debugging
      // equals "true" ignoring case.
      String memoryDebuggingEnabled = SystemProfile.getProfileSetting(TEXT[94]);

      if (memoryDebuggingEnabled != null &&
          memoryDebuggingEnabled.equalsIgnoreCase(TEXT[2]))
      {
         memoryDebugger = new MemoryDebugger();
         memoryDebugger.start();
      }
         
      Client.State state = getState();
      
      if (state == Client.State.STARTED) {
         return;
      }

      setState(Client.State.STARTING);

      String mode = getModeLabel();
      String clientVersion = TEXT[93] + version + TEXT[96] + mode + TEXT[88];
      long start = System.currentTimeMillis();
      // -1 means no init task has been shown yet; the catch passes it to updateTask if the failure
      // came before showInitTask.
      int taskID = -1;

      try {
         userInterface.startup();
         userInterface.showProcessingStarted();
         String appName = SystemProfile.getProfileSetting(TEXT[47]);

         taskID = userInterface.showInitTask(TEXT[93] + appName + TEXT[96] + mode + TEXT[88]);

         // Active Users only
         UserProfile[] userProfiles = SystemProfile.getActiveUserProfiles();
         // Only active profiles are checked; on a too-long value validateProfileSettings has
         // already disabled the run and shown the warning, and start returns without doStart or a
         // thread.
         boolean isProfileValid = validateProfileSettings(userProfiles);

         // Stop if any profile setting is too long
         if (!isProfileValid) {
            return;
         }

         // Add profile listeners
         try {
            for (UserProfile profile : userProfiles) {
               // Expiry listeners are added only for valid profiles; the reissue check below
               // applies to each active profile.
               if (profile.isValid()) {
                  addCertExpiringListener(profile);
               }
               
               // Listen for GRA Keys to be reissued
               if (profile.getGRAKeyManager().isReissueCipherExist() ||
                   profile.getGRAKeyManager().isReissueSignatureExist())
               {
                  profile.getGRAKeyManager().reissuePendingListener();
               }
            
               if (i != 0) {
                  break;
               }
            }
         }
         catch(nz.co.aldazo.hms2.exception.SecurityException e) {
            // A SecurityException ends the listener loop early; the remaining profiles are
            // skipped, the error is logged, and start carries on to doStart.
            getConfiguration().getErrorLog().log(TEXT[57] + version +
               TEXT[78] + TEXT[95], e);
         }

         // doStart runs before the worker thread exists, so if it throws, no new thread is
         // started.
         doStart();
         clientThread = new ClientThread();
         clientThread.startThread();
         addUpdateListener();
         addUpdateDownloadListener();
         
         // The init task shows as failed when there is no active profile, although the client
         // still reaches STARTED.
         if (SystemProfile.getActiveUserProfiles() == null ||
             SystemProfile.getActiveUserProfiles().length == 0) {
             
            userInterface.updateTask(taskID, false);

            if (i != 0) {
               userInterface.updateTask(taskID, true);
            }
         }
         else {
            userInterface.updateTask(taskID, true);
         }

         long end = System.currentTimeMillis();

         sessionEventLog.log(TEXT[92] + clientVersion + TEXT[49] +
            (end - start) + TEXT[48]);
            
         setState(Client.State.STARTED);
      }
      catch(Exception e) {
         if (Debug.isDebugMode(this)) {
            Debug.debug(TEXT[90], e);
         }
         
         if (clientThread != null) {
            clientThread.stopThread();
         }
         
         userInterface.updateTask(taskID, false);

         errorLog.log(TEXT[57] + version + TEXT[87], e);
         
         long end = System.currentTimeMillis();
         
         sessionEventLog.log(TEXT[89] + clientVersion +
            TEXT[91] + e.getMessage() + ""
            + (end - start) + TEXT[48]);
      
         // Restores the state captured before STARTING, e.g. INITIALIZED on a first start, so
         // another start can be attempted.
         setState(state);
         throw (e);
      }
      finally {
         // Ends the processing display on every exit path, including the early return after failed
         // validation.
         userInterface.showProcessingStopped();
      }
   }


   /**
    * The "NT service" text for NT_SERVICE, otherwise the mode's toString.
    */
   private String getModeLabel() {
      if (getMode() == Client.Mode.NT_SERVICE) {
         return (TEXT[0]);
      }

      return getMode().toString();
   }
   
   /**
    * Adds a download listener.
    */
   protected void addUpdateDownloadListener() {
      // Only progress events change the UI; the beginning event is ignored.
      UpdateManager.addDownloadListener(new DownloadAdapter() {
         public void onDownloadBeginning(DownloadEvent e) {
         };

         public void onDownloadProgressing(DownloadEvent e) {
            UpdateStatus status = e.getUpdateStatus();
            // Percentage with one decimal place: bytes/total is scaled by 1000, truncated to an
            // int and divided by 10.0. For example, 1 of 3 bytes gives 333.33, truncated to 333,
            // shown as 33.3.
            userInterface.updateDownloadProgress((int) ((float) status.getBytesDownloaded()
               / status.getTotalBytes() * 1000.0F) / 10.0, status.getVersion());
         }
      });
   }

   protected void addUpdateListener() {
      UpdateManager.addUpdateListener(new UpdateListener() {
         private static final String[] UPDATE_TEXT;

         static {
            UPDATE_TEXT = new String[] {
               "Updating...",
               "Could not tell the system tray about the update",
               "Updated; the client restarts",
               "; restart the client",
               "hms.systemtray",
               "restart",
               "The update failed",
               "Updated",
               "An update is available",
               "An update was downloaded" };
         }

         // In ATTENDED mode with an update option other than 3, it reports an available update and
         // returns; in all other cases it reports a downloaded one.
         public void onUpdateAvailable(UpdateEvent e) {
            if (getMode() == Client.Mode.ATTENDED && e.getUpdateOption() != 3) {
               userInterface.setUpdateText(UPDATE_TEXT[8]);
               if (AbstractClient.controlFlag == 0) {
                  return;
               }
            }
            userInterface.setUpdateText(UPDATE_TEXT[9]);
         }

         // Shows "Updating..." only in the two unattended modes or when the update option is 3.
         public void onUpdateStarting(UpdateEvent e) {
            if ((getMode() == Client.Mode.UNATTENDED) || (getMode() == Client.Mode.UNATTENDED_AUTO_STARTUP) ||
               (e.getUpdateOption() == 3)) {
               userInterface.setUpdateText(UPDATE_TEXT[0]);
            }
         }

         // Acts only when the hms.systemtray JVM property is true, the mode is one of the two
         // unattended ones, or the update option is 3. State 6 reports "Updated", plus a restart
         // hint unless the option is 3. State 8 reports "Updated; the client restarts", and any
         // other state reports failure. Then option 3 stops, state 6 restarts the process, and
         // state 8 asks the system tray to restart or shuts this client down.
         public void onUpdateFinished(UpdateEvent e) {

            int i = AbstractClient.controlFlag;
            String text;

            if (Boolean.getBoolean(UPDATE_TEXT[4]) || (getMode() == Client.Mode.UNATTENDED) ||
                (getMode() == Client.Mode.UNATTENDED_AUTO_STARTUP) ||
                (e.getUpdateOption() == 3)) {

               if (e.getState() == 6) {
                  text = UPDATE_TEXT[7] + ( (e.getUpdateOption() == 3) ?
                                    "" : UPDATE_TEXT[3]
                                    );
                  if (i != 0) {
                     text = UPDATE_TEXT[6];
                  }
               }
               else if (e.getState() == 8) {
                  text = UPDATE_TEXT[2];
                  if (i != 0) {
                     text = UPDATE_TEXT[6];
                  }
               }
               else {
                  text = UPDATE_TEXT[6];
               }
               userInterface.setUpdateText(text);

               if (e.getUpdateOption() == 3) {
                  return;
               }
               else if (e.getState() == 6) {
                  // On its own thread, so the listener returns without waiting. The IPC server is
                  // stopped before Launcher.restart because a new instance whose startServer fails
                  // forwards its commands and shuts down (see the static start).
                  new Thread() {
                     private static final String restartMessage =
                        "The client restarts after the update";

                     public void run() {
                        System.out.println(restartMessage);
                        InterProcessCommunicator.stopServer();
                        Launcher.restart();
                     }
                  }.start();

                  if (i == 0) {
                     return;
                  }
               }

               if (e.getState() == 8) {
                  if (Boolean.getBoolean(UPDATE_TEXT[4])) {

                     try {
                        // With the tray flag set, the tray is sent "restart"; both a successful
                        // send and a failed one return without shutting this client down.
                        SystemTrayCommunicator.sendCommand(UPDATE_TEXT[5]);
                        return;
                     }
                     catch (Exception ex) {
                        Log.getDefaultErrorLog().log(UPDATE_TEXT[1], ex);
                        if (i == 0) {
                           return;
                        }
                     }
                  }
                  // Reached for state 8 without the tray flag; closes the client through the
                  // interactive shutdown path.
                  shutdown();
               }
            }

         }
      });
   }

   /**
    * Each call registers one more anonymous listener with GRACertificateExpiryMonitor; start calls
    * this once per valid active profile.
    */
   protected void addCertExpiringListener(UserProfile profile) throws
      nz.co.aldazo.hms2.exception.SecurityException {
         
      profile.getGRAKeyManager();
      
      GRACertificateExpiryMonitor.addCertificateExpiringListener(new CertificateExpiringListener() {
         private static final String[] CERT_TEXT;

         static {
            CERT_TEXT = new String[] {
               "certificate.warningdays",
               "; renew it now",
               " days",
               " days",
               "Ask your administrator for new keys",
               "The certificate ",
               "signature",
               "",
               "cipher",
               "cipher",
               "the certificate expires soon",
               ": ",
               "; renew it now",
               "; ",
               "The certificate expiring event has no key manager",
               "certificate.errordays" };
         }

         // Warns only about third-party certificates whose type has no import file present.
         // Thresholds are certificate.warningdays (default 28) and certificate.errordays (default
         // 7). For example, 10 days left logs and shows "The certificate <type>: 10 days". With 5
         // days left, it logs a longer message, enlarges the display and adds advice to ask for
         // new keys.
         public void onCertificateExpiring(CertificateExpiringEvent e) {
            
            int i = AbstractClient.controlFlag;

            String certType;

            // An event type of "cipher" selects the cipher import check; any other type, including
            // null, selects signature.
            if (CERT_TEXT[9].equals(e.getType())) {
               certType = CERT_TEXT[8];
               if (i != 0) {
                  certType = CERT_TEXT[6];
               }
            }
            else {
               certType = CERT_TEXT[6];
            }
                  
            // The event source is taken as the key manager; a null source is written to the error
            // log and the event is dropped.
            GRAKeyManager kManager = (GRAKeyManager)e.getSource();
            
            if (kManager == null) {
               getConfiguration().getErrorLog().log(CERT_TEXT[14]);
               return;
            }
            
            if (kManager.isImportFileExists(certType)) {
               return;
            }
            
            if (!e.isThirdParty()) {
               return;
            }
                  
            int warningAt = Utils.getIntValue(SystemProfile.getProfileSetting(
               CERT_TEXT[0]), 28);
            int errorAt = Utils.getIntValue(SystemProfile.getProfileSetting(
               CERT_TEXT[15]), 7); 
                  
            // The lower bound is exclusive: with the defaults, 28 down to 8 days is the warning
            // band and 7 or fewer is the error band.
            if (e.getDaysToExpiry() <= warningAt && e.getDaysToExpiry() > errorAt) {
               getConfiguration().getEventLog().log(CERT_TEXT[5] +
                  e.getType() + CERT_TEXT[11] + e.getDaysToExpiry() + CERT_TEXT[3]);
               userInterface.setThirdCertExpiryText(CERT_TEXT[5]
                  + e.getType() + CERT_TEXT[11] + e.getDaysToExpiry() + CERT_TEXT[3]);
               if (i == 0) {
                  return;
               }
            }
            
            if (e.getDaysToExpiry() <= errorAt) {
               getConfiguration().getEventLog().log(CERT_TEXT[5] +
                  e.getType() + CERT_TEXT[11] + e.getDaysToExpiry() + CERT_TEXT[2] +
                  CERT_TEXT[13] + CERT_TEXT[10] + CERT_TEXT[12]);
               userInterface.changeThirdCertExpiryDisplaySize();
               userInterface.setThirdCertExpiryText(CERT_TEXT[5]
                  + e.getType() + CERT_TEXT[11] + e.getDaysToExpiry() + CERT_TEXT[7] + CERT_TEXT[1]);
               userInterface.addThirdCertExpiryText(CERT_TEXT[4]);
            }
         }
      });
   }
   
   /**
    * Visits every user profile, not only active ones. On each key manager with an initial cipher
    * or signature pending, it starts the initial pending listener.
    */
   private void initializePendingKeys() {
      int i = AbstractClient.controlFlag;
      UserProfile[] profiles = SystemProfile.getUserProfiles();
      
      for (UserProfile profile : profiles) {
         if (profile.getGRAKeyManager().isInitialCipherExist() ||
             profile.getGRAKeyManager().isInitialSignatureExist())
         {
            profile.getGRAKeyManager().initialPendingListener();
         }
         if (i != 0) {
            break;
         }
      }
   }
   
   // Normal
   public void shutdown() {
      // Interactive path: shows progress in the UI, closes the UI, and ends with
      // SystemProfile.shutdown(0, true).
      shutdownInternal(true);
   }
   
   // Shutdown Hook
   public void shutdownByHook() {
      // Shutdown-hook path: skips the progress display and the UI shutdown and ends with
      // SystemProfile.shutdown(0, false); the pending-download prompt can still appear.
      shutdownInternal(false);
   }

   /**
    * Under the monitor, it stops the thread and the client, logs the timing, flushes the session
    * log and sets STOPPED. SystemProfile.shutdown is called only after the monitor is released. A
    * call after STOPPED returns at once.
    */
   private void shutdownInternal(boolean interactive) {
      synchronized(this) {
         if (getState() == Client.State.STOPPED) {
            return;
         }
         
         setState(Client.State.STOPPING);
   
         // If an update download is unfinished and the user chooses to wait, the whole method
         // returns here, and SystemProfile.shutdown is not called.
         if (isWaitForDownloadToComplete()) {
            return;
         }
   
         int taskID = 0;
   
         if (interactive) {
            userInterface.showProcessingStarted();
            String appName = SystemProfile.getProfileSetting(TEXT[47]);
            taskID = userInterface.showTask(TEXT[45] + appName + TEXT[44]);
         }
         
         long start = System.currentTimeMillis();
         // Makes the event entry read "Stopped shutdown (took N ms)".
         String trigger = TEXT[46];
   
         // When shutdown runs on the ClientThread itself (the ATTENDED run), stopThread sees this
         // and does not join its own thread.
         if (clientThread != null) {
            clientThread.stopThread();
            clientThread = null;
         }
   
         doStop();
            
         if (interactive) {
            userInterface.updateTask(taskID, true);
            userInterface.showProcessingStopped();
         }
   
         long end = System.currentTimeMillis();
   
         sessionEventLog.log(TEXT[43] + trigger + TEXT[49] +
            (end - start) + TEXT[48]);
   
         // The session's entries are copied into the persistent log before the UI closes and the
         // state becomes STOPPED.
         logSession();
   
         if (interactive) {
            userInterface.shutdown();
         }
   
         setState(Client.State.STOPPED);
      }
      
      // The interactive path calls SystemProfile.shutdown(0, true) and returns; only the hook path
      // reaches SystemProfile.shutdown(0, false).
      if (interactive) {
         SystemProfile.shutdown(0, true);
         if (AbstractClient.controlFlag == 0) {
            return;
         }
      }
      
      SystemProfile.shutdown(0, false);
   }

   /**
    * Returns true only when an update download is unfinished and the user picks option 0 in the
    * shutdown confirmation. For any other choice, it stops the download manager behind a progress
    * task, blanks the UI and returns false. With nothing downloading, it returns false without
    * asking.
    */
   protected boolean isWaitForDownloadToComplete() {
      if (!UpdateManager.isDownloadingCompleted()) {
         int option = userInterface.confirmClientShutdown();
         if (option == 0) {
            return true;
         }
         userInterface.showProcessingStarted();
         int taskID = userInterface.showTask(TEXT[1]);
         UpdateManager.stopDownloadManager(0);
         userInterface.updateTask(taskID, true);
         userInterface.showProcessingStopped();
         userInterface.showBlank();
      }
      
      return false;
   }

   /**
    * Checks eight messaging settings of each given profile against getMaxNameLength: incoming,
    * outgoing and mailbox server and user name, then mailbox name and password. The first value
    * whose length reaches the limit disables the run, shows a warning naming the profile and logs
    * the value, with the password masked. It then returns false, and later profiles are not
    * checked.
    */
   private boolean validateProfileSettings(UserProfile[] userProfiles) {
      int i = AbstractClient.controlFlag;
      for (UserProfile userProfile : userProfiles) {
         Properties props = userProfile.getProfileSettings(
            new String[] {
               TEXT[73],
               TEXT[85],
               TEXT[69],
               TEXT[80],
               TEXT[70],
               TEXT[64],
               TEXT[84],
               TEXT[63]
         });

         String outgoingServer = props.getProperty(TEXT[69]);
         String outgoingUsername = props.getProperty(TEXT[80]);

         String incomingServer = props.getProperty(TEXT[73]);
         String incomingUsername = props.getProperty(TEXT[85]);

         String mailboxServer = props.getProperty(TEXT[70]);
         String mailboxUsername = props.getProperty(TEXT[64]);

         String mailboxName = props.getProperty(TEXT[84]);
         String mailboxPassword = props.getProperty(TEXT[63]);

         int max = getMaxNameLength();

         // The test is >=, so a value exactly at the limit fails: with a limit of 64, 64
         // characters is rejected and 63 passes.
         if (incomingServer.length() >= max) {
            userInterface.showDisabledRun();
            userInterface.showWarning(userProfile.getName() +
               TEXT[83]);
            getConfiguration().getErrorLog().log(TEXT[57] + version + TEXT[78] +
               userProfile.getName() + TEXT[74] + incomingServer + "");
            return false;
         }

         if (incomingUsername.length() >= max) {
            userInterface.showDisabledRun();
            userInterface.showWarning(userProfile.getName() +
               TEXT[82]);
            getConfiguration().getErrorLog().log(TEXT[57] + version + TEXT[78] +
               userProfile.getName() + TEXT[61] + incomingUsername + "");
            return false;
         }

         if (outgoingServer.length() >= max) {
            userInterface.showDisabledRun();
            userInterface.showWarning(userProfile.getName() +
               TEXT[72]);
            getConfiguration().getErrorLog().log(TEXT[57] + version + TEXT[78] +
               userProfile.getName() + TEXT[66] + outgoingServer + "");
            return false;
         }

         if (outgoingUsername.length() >= max) {
            userInterface.showDisabledRun();
            userInterface.showWarning(userProfile.getName() +
               TEXT[68]);
            getConfiguration().getErrorLog().log(TEXT[57] + version + TEXT[78] +
               userProfile.getName() + TEXT[75] + outgoingUsername + "");
            return false;
         }

         if (mailboxServer.length() >= max) {
            userInterface.showDisabledRun();
            userInterface.showWarning(userProfile.getName() + TEXT[65]);
            getConfiguration().getErrorLog().log(TEXT[57] + version + TEXT[78] +
               userProfile.getName() + TEXT[77] + mailboxServer + "");
            return false;
         }

         if (mailboxUsername.length() >= max) {
            userInterface.showDisabledRun();
            userInterface.showWarning(userProfile.getName() +
               TEXT[67]);
            getConfiguration().getErrorLog().log(TEXT[57] + version + TEXT[78] +
               userProfile.getName() + TEXT[76] + mailboxUsername + "");
            return false;
         }

         if (mailboxName.length() >= max) {
            userInterface.showDisabledRun();
            userInterface.showWarning(userProfile.getName() +
               TEXT[79]);
            getConfiguration().getErrorLog().log(TEXT[57] + version + TEXT[78] +
               userProfile.getName() + TEXT[62] + mailboxName + "");
            return false;
         }

         if (mailboxPassword.length() >= max) {
            userInterface.showDisabledRun();
            userInterface.showWarning(userProfile.getName() +
               TEXT[71]);
            getConfiguration().getErrorLog().log(TEXT[57] + version + TEXT[78] +
               userProfile.getName() + TEXT[81] + "********");
            return false;
         }
         if (i != 0) {
            break;
         }
      }
      return true;
   }

   /**
    * name.maxlength from the configuration's system profile settings, with
    * ApplicationDefaults.getDirectoryNameMaxLength() as the fallback.
    */
   private int getMaxNameLength() {
      return Utils.getIntValue(configuration.getSystemProfileSetting(
         TEXT[50]), ApplicationDefaults.getDirectoryNameMaxLength());
   }

   /**
    * Unlike shutdown, this skips the pending-download prompt and always shows UI progress. After
    * stopping it calls SystemProfile.shutdown(1, false). Returns at once if already STOPPED.
    */
   public synchronized void stop() {
      if (getState() == Client.State.STOPPED) {
         return;
      }
      
      setState(Client.State.STOPPING);
      userInterface.showProcessingStarted();
      String appName = SystemProfile.getProfileSetting(TEXT[47]);
      int taskID = userInterface.showTask(TEXT[113] + appName + TEXT[44]);
      
      long start = System.currentTimeMillis();
      String clientVersion = TEXT[113] + version + TEXT[44];

      if (clientThread != null) {
         clientThread.stopThread();
         clientThread = null;
      }

      doStop();
            
      userInterface.updateTask(taskID, true);
      userInterface.showProcessingStopped();

      long end = System.currentTimeMillis();

      sessionEventLog.log(TEXT[43] + clientVersion + TEXT[49] +
         (end - start) + TEXT[48]);

      logSession();
      userInterface.shutdown();
      setState(Client.State.STOPPED);

      SystemProfile.shutdown(1, false);
   }

   // Creates and returns a specialised run task
   private RunTask createRunTask() {
      // Task number 2 from the factory, cast to RunTask. It is given the memory debugger (null
      // unless enabled), the mode, the scheduler (null in ATTENDED) and the UI. Each run builds a
      // new one.
      RunTask runTask =  (RunTask)taskFactory.getTask(2);
      runTask.setMemoryDebugger(memoryDebugger);
      runTask.setMode(getMode());
      runTask.setScheduler(scheduler);
      runTask.setUI(userInterface);
      return runTask;
   }
   
   /**
    * Returns false unless the client is STARTED. PERFORM_BATCH_PROCESSING only interrupts the
    * client thread, which wakes from its sleep and starts a run, and returns true at once. The
    * other four operations run a task through performTask and return whether its state is 1
    * afterwards.
    */
   public boolean performBatchOperation(Client.Operation operation) {
      // A null operation is rejected here, before the state check.
      Parameters.checkNullPointer(operation, Client.Operation.class, TEXT[59]);

      if (getState() != Client.State.STARTED) {
         return false;
      }

      Task task = null;

      if (operation == Client.Operation.PERFORM_BATCH_PROCESSING) {
         // the client thread runs on request
         clientThread.interrupt();
         return true;
      }
      else if (operation == Client.Operation.PROCESS_BATCH_MESSAGES) {
         task = taskFactory.getTask(7);
      }
      else if (operation == Client.Operation.DEPROCESS_BATCH_MESSAGES) {
         task = taskFactory.getTask(12);
      }
      else if (operation == Client.Operation.SEND_BATCH_MESSAGES) {
         task = taskFactory.getTask(8);
      }
      else if (operation == Client.Operation.RECEIVE_BATCH_MESSAGES) {
         task = taskFactory.getTask(11);
      }
      else {
         // Any other Client.Operation value ends in UnsupportedOperationException.
         throw new UnsupportedOperationException(TEXT[60] +
            operation);
      }

      task.setUI(userInterface);
      performTask(task);
      return task.getState() == 1;
   }

   /**
    * Polls UpdateManager once a second until the download is complete; an interruption prints a
    * message and the loop keeps waiting.
    */
   protected void waitForDownloadToComplete() {
      int i = AbstractClient.controlFlag;
      
      while (true) {
         if(UpdateManager.isDownloadingCompleted()) break;
         try {
            Thread.sleep(1000L);
         }
         catch (InterruptedException ex) {
            System.out.println(
               TEXT[58]);
            if (i != 0) {
               break;
            }
         }
      }
   }

   /**
    * Thread lifetime is guarded by flags: startThread may succeed once, and stopThread stops it
    * once. In ATTENDED mode, run performs one run task and shuts the client down. Otherwise it
    * loops until running is cleared or the UI's connection timer stops.
    */
   protected class ClientThread extends Thread {
      /**
       * started and stopped make start and stop one-shot; running is what the loop tests and what
       * stopThread clears.
       */
      private boolean started;
      private boolean stopped;
      private boolean running;
      private static final String[] THREAD_TEXT;

      static {
         THREAD_TEXT = new String[] {
            "client thread",
            "The client thread has started already",
            "Run started on request",
            "; user ",
            "Run now",
            "",
            "Run started",
            " users logged on",
            "Running...",
            "dd/MM/yyyy HH:mm",
            "Last connection: ",
            " failed",
            "(run)",
            "Run finished",
            "Interrupted while stopping the client thread",
            "The client thread has stopped already" };
      }
      
      public ClientThread() {
         super(THREAD_TEXT[0]);
      }
      
      /**
       * Routes Thread.start through startThread, so the started guard also covers plain start()
       * calls.
       */
      public void start() {
         startThread();
      }
      
      /**
       * Throws IllegalStateException on a second call; running is set before super.start so the
       * loop sees it true on its first test.
       */
      public synchronized void startThread() {
         if (started) {
            throw new IllegalStateException(THREAD_TEXT[1]);
         }
   
         running = true;
         super.start();
         started = true;
      }
   
      /**
       * Does nothing if the thread was never started; throws if it was already stopped. Otherwise
       * it clears running, interrupts the sleep, and waits up to 5000 ms for the thread to end.
       */
      public void stopThread() {
         if (!started) {
            return;
         }
   
         if (stopped) {
            throw new IllegalStateException(THREAD_TEXT[15]);
         }
         
         running = false;
         interrupt();
         
         try {
            // A thread joining itself would just wait out the 5000 ms timeout, so the join is
            // skipped when, e.g., the ATTENDED run calls shutdown.
            if (Thread.currentThread() != this) {
               join(5000L);
            }
         }
         catch (InterruptedException e) {
            if (Debug.isDebugMode(StandardClient.class)) {
               Debug.debug(THREAD_TEXT[14], e);
            }
         }
   
         // Set even when the join timed out or was interrupted, so any later stopThread throws.
         stopped = true;
      }
   
      public void run() {
         int i = AbstractClient.controlFlag;
         
         if (getMode() == Client.Mode.ATTENDED) {
            // Execute the run task only once
            performTask(createRunTask());
            // Waits until the download is complete, so the shutdown below finds nothing unfinished
            // and does not prompt.
            waitForDownloadToComplete();
            shutdown();
            return;
         }
         
         RunTask runTask = null;
         
         while (running) {
            try {
               try {
                  // Always show last connection
                  if (runTask != null) {
                     // From the second iteration on, shows the last successful connection as
                     // dd/MM/yyyy HH:mm, unless that time is still 0.
                     if (RunTask.getLastSuccessfulConnection() != 0) {
                        DateFormat dateFormatter = new SimpleDateFormat(THREAD_TEXT[9]);
                        Date date = new Date(RunTask.getLastSuccessfulConnection());
                        userInterface.showText(
                           THREAD_TEXT[10] + dateFormatter.format(date));
                     }
                  }
      
                  // On the first iteration, ClientLauncher.isRunNow() skips the sleep so the first
                  // run starts at once; otherwise the thread sleeps until the scheduler's next
                  // start time. Later iterations sleep with the second argument false.
                  if (runTask == null) {
                     // Run now?
                     if (ClientLauncher.isRunNow()) {
                        userInterface.showText(THREAD_TEXT[8]);
                        sessionEventLog.log(THREAD_TEXT[4]);
                        if (i != 0) {
                           userInterface.sleep(scheduler.getNextStartTime(), true);
                        }
                     }
                     else {
                        userInterface.sleep(scheduler.getNextStartTime(), true);
                     }
                  }
                  else {
                     userInterface.sleep(scheduler.getNextStartTime(), false);
                  }
               }
               catch (InterruptedException ignore) {
                  // An interrupt while running, such as from performBatchOperation, starts a run
                  // early. An interrupt from stopThread has already cleared running, so nothing is
                  // logged.
                  if (running) {
                     userInterface.showText(THREAD_TEXT[8]);
                     sessionEventLog.log(THREAD_TEXT[2] +
                        (runTask == null ? "" : THREAD_TEXT[12]) +
                        THREAD_TEXT[6]);
                  }
               }
      
               // Terminate now?
               if (userInterface.isConnectionTimerStopped()) {
                  // A stopped connection timer ends the loop after this iteration, without running
                  // a batch.
                  running = false;
               }
      
               // The first batch gets a divider; later batches clear the UI first.
               if (running) {
                  // Run a new batch
                  if (runTask == null) {
                     userInterface.showDivider();
                     if (i != 0) {
                        userInterface.clear();
                     }
                  }
                  else {
                     userInterface.clear();
                  }
                  
                  // A fresh run task is created each time; the previous one is kept only so the
                  // last-connection text above appears.
                  runTask = createRunTask();
                  executeRun(runTask);
               }
            
               if (running) {
                  logSession();
               }
               
      
               // Recomputes the user label from the current active profiles. 0 sets the no-user
               // warning, more than 1 shows e.g. "2 users logged on", and exactly 1 shows the
               // name, "; user " and the converted mailbox.
               int userCount = SystemProfile.getActiveUserProfiles().length;
               updateUsername: {
                  if (userCount == 0) {
                     userInterface.setNoUserLogonWarning(false);
                     if (i == 0) {
                        break updateUsername;
                     }
                  }

                  if (userCount > 1) {
                     userInterface.setUsername("" + userCount +
                        THREAD_TEXT[7]);
                     if (i == 0) {
                        break updateUsername;
                     }
                  }
                  
                  String name = SystemProfile.getActiveUserProfiles()[0].getName();
                  String userEmail = SystemProfile.getActiveUserProfiles()[0].getMessaging().getMailbox();
                  userInterface.setUsername(name + THREAD_TEXT[3] + DotNetNaming.fromDotNetName(userEmail) + "");
               }
            
               // Requests garbage collection and finalization between runs; when memory debugging
               // is on, the debugger then logs "Run finished".
               System.gc();
               System.runFinalization();         
               
               if (memoryDebugger != null) {
                  memoryDebugger.log(THREAD_TEXT[13]);
               }
            }
            catch (Throwable e) {
               // Any Throwable from the iteration is printed and logged, and the loop goes on to
               // the next iteration.
               e.printStackTrace();
               Log.getDefaultErrorLog().log(THREAD_TEXT[11] + StandardClient.version + THREAD_TEXT[5], e);
               if (i != 0) {
                  break;
               }
            }
         }
      }
   }

   /**
    * Appends the session log to the persistent log, then replaces the session log and points the
    * configuration at the new one. The order matters because setupSessionEventLog destroys the old
    * log. Failures are logged to errorLog and not rethrown.
    */
   public void logSession() {
      try {
         sessionEventLog.insertTo(persistentEventLog);
         setupSessionEventLog();
         
         // Update the configuration object.
         configuration.setEventLog(sessionEventLog);
         
         // The performance log's session is flushed in the same step.
         PerformanceLog.getInstance().logSession();
      }
      catch (Exception e) {
         if (Debug.isDebugMode(this)) {
            Debug.debug(TEXT[56], e);
         }
   
         errorLog.log(TEXT[57] + version + TEXT[55], e);
      }
   }

   /**
    * Catches every Throwable from the run, so the loop still flushes the session and updates the
    * label for that iteration. The failure goes to the default error log with ": the run failed".
    */
   protected void executeRun(RunTask runTask) {
      try {
         performTask(runTask);
      }
      catch (Throwable e) {
         Log.getDefaultErrorLog().log(TEXT[57] + version + TEXT[114], e);
      }
   }

   public IConfiguration getConfiguration() {
      return configuration;
   }
   
   public void setConfiguration(StandardConfiguration configuration) {
      this.configuration = configuration;
   }
   
   public IConnectionManager getConnectionManager() {
      return connectionManager;
   }
   
   public void setConnectionManager(IConnectionManager connectionManager) {
      this.connectionManager = connectionManager;
   }
   
   /**
    * Process entry: logs users on, then either becomes the running client or forwards its commands
    * to one already running, and finally initializes and starts the application held by
    * SystemProfile. args supply username, passphrase, nouserlogon, noloading and -newprocess.
    * activeUsernames maps mailbox strings to char[] passphrases.
    */
   public static void start(String[] args, Map activeUsernames) throws
      Exception {

      int i = AbstractClient.controlFlag;
      
      CommandLineArguments arguments = new CommandLineArguments(args);

      String username = arguments.getStringArgument(TEXT[22]);
      String passphrase = arguments.getStringArgument(TEXT[23]);
      // nouserlogon also sets hms.ntservice further down, which makes initialize choose
      // NT_SERVICE.
      boolean showNoUserLogonScreen = arguments.getBooleanArgument(TEXT[11]);
      boolean showLoading = arguments.getBooleanArgument(TEXT[17]);

      SplashScreen splashScreen = null;

      // Without nouserlogon: in unattended auto startup or on macOS, default users are logged on
      // and no splash is shown; otherwise a splash appears unless noloading is given. With
      // nouserlogon, the else branch logs default users on, again without a splash.
      defaultLogon:
      if (!showNoUserLogonScreen)
      {
         // Reads run.mode from the system profile, not the JVM property that initialize writes
         // later.
         if (isUnattendedAutoStartup() || Environment.isMacOs())
         {
            // If unattended, attempt to log default user in
            UserProfile[] userProfiles = SystemProfile.getUserProfiles();

            for (UserProfile userProfile : userProfiles) {

               String isDefaultStr = userProfile.getProfileSetting(
                  TEXT[14]);
               
               // A profile is logged on as a default user when default.user is "true" ignoring
               // case and default.passphrase is non-empty and validates as its signature
               // passphrase. Validation errors are only logged in debug mode.
               if (isFlagSet(isDefaultStr))
               {
                  String defaultPassphrase = userProfile.getProfileSetting(
                     TEXT[8]);

                  // Check user profile for default passphrase
                  if (hasText(defaultPassphrase))
                  {
                     try
                     {
                        if (userProfile.getGRAKeyManager()
                            .isValidSignaturePassphrase(defaultPassphrase.toCharArray())) {
                           userProfile.setPassphrase(defaultPassphrase.toCharArray());
                           userProfile.setActive(true);
                        }
                     }
                     catch (Exception e)
                     {
                        if (Debug.isDebugMode(ClientLauncher.class))
                        {
                           Debug.debug(TEXT[21]
                              + userProfile.getName() + "", e);
                        }
                     }
                  }
               }
               if (i != 0) {
                  break;
               }
            }
            if (i == 0) {
               break defaultLogon;
            }
         }

         if (!showLoading)
         {
            try
            {
               // Any failure building or showing the splash is swallowed with a debug entry, and
               // splashScreen may stay null.
               splashScreen = new SplashScreen(TEXT[10]);
               splashScreen.setForeground(new Color(7, 53, 90));
               splashScreen.setFont(new Font(TEXT[5], Font.PLAIN, 13));
               splashScreen.setTextPosition(new Point(10, 15));
               splashScreen.setText(TEXT[19]);
   
               splashScreen.splash();
            }
            catch(Exception e)
            {
               if (Debug.isDebugMode(ClientLauncher.class))
               {
                  Debug.debug(TEXT[25], e);
               }
            }
         }
      }
      else
      {
         UserProfile[] userProfiles = SystemProfile.getUserProfiles();
         
         for (UserProfile userProfile : userProfiles) {
            String isDefaultStr = userProfile.getProfileSetting(
               TEXT[20]);

            if (isFlagSet(isDefaultStr))
            {
               String defaultPassphrase = userProfile.getProfileSetting(
                  TEXT[8]);

               // Check user profile for default passphrase
               if (hasText(defaultPassphrase))
               {
                  try
                  {
                     if (userProfile.getGRAKeyManager()
                         .isValidSignaturePassphrase(defaultPassphrase.toCharArray())) {
                        userProfile.setPassphrase(defaultPassphrase.toCharArray());
                        userProfile.setActive(true);
                     }
                  }
                  catch (Exception e)
                  {
                     if (Debug.isDebugMode(ClientLauncher.class))
                     {
                        Debug.debug(TEXT[21]
                           + userProfile.getName() + "", e);
                     }
                  }
               }
            }
         }
      }

      if (showNoUserLogonScreen)
      {
         // Makes initialize force NT_SERVICE mode later in this same call.
         System.setProperty(TEXT[9], TEXT[2]);
      }

      // Auto log on the provided user
      if (username != null && passphrase != null)
      {
         UserProfile profile = SystemProfile.getUserProfileByName(username);
         
         if (profile == null)
         {
            profile = SystemProfile.getUserProfileByMailbox(username);
         }
         
         if (profile == null)
         {
            profile = SystemProfile.getUserProfileByMailbox(DotNetNaming.toDotNetName(username));
         }

         try
         {
            if (profile != null && profile.getGRAKeyManager().isValidSignaturePassphrase(passphrase.toCharArray())) {
               profile.setPassphrase(passphrase.toCharArray());
               profile.setActive(true);
            }
         }
         catch (Exception e)
         {
            if (Debug.isDebugMode(ClientLauncher.class))
            {
               Debug.debug(TEXT[27], e);
            }
         }
      }
      
      // Auto log on the given mailbox users
      if (activeUsernames != null)
      {
         // Each entry needs a String key and a char[] value; a wrong type or failed validation
         // affects only that entry. Profiles already active from the log-ons above are left as
         // they are.
         for (Iterator it = activeUsernames.entrySet().iterator(); it.hasNext();)
         {
            UserProfile profile = null;
            Object next = it.next();
            
            try
            {
               Map.Entry entry = (Map.Entry) next;
               String email = (String) entry.getKey();
               char[] pPhrase = (char[]) entry.getValue();
               
               profile = SystemProfile.getUserProfileByMailbox(email);
               
               if (profile != null && !profile.isActive() && profile.getGRAKeyManager()
                   .isValidSignaturePassphrase(pPhrase)) {
                  profile.setPassphrase(pPhrase);
                  profile.setActive(true);
               }
            }
            catch(Exception e)
            {
               if (Debug.isDebugMode(ClientLauncher.class))
               {
                  Debug.debug(TEXT[27], e);
               }
            }
            
            if (i != 0) {
               break;
            }
         }
      }

      // Check whether a new process was requested
      boolean newProcessRequested = false;

      // -newprocess is matched ignoring case and skips the single-instance check below.
      for (String argument : args) {
         if (argument.equalsIgnoreCase(TEXT[4])) {
            newProcessRequested = true;
            if (i == 0) {
               break;
            }
         }
         if (i != 0) {
            break;
         }
      }

      if (newProcessRequested == false) {
         try {
            if (splashScreen != null)
            {
               splashScreen.setText(TEXT[24]);
            }

            // A failure here is treated as another client already running; the catch forwards the
            // commands to it.
            InterProcessCommunicator.startServer();
         }
         catch (Exception e) {
            // The splash shows the another-client message for 3000 ms before the commands go out.
            if (splashScreen != null)
            {
               splashScreen.setText(TEXT[6]);
               try {
                  Thread.sleep(3000);
               }
               catch(Exception ee) {
               }
            }
            try {
               if (Debug.isDebugMode(ClientLauncher.class)) {
                  Debug.debug(
                     TEXT[12]);
               }

               // Forwards the log-on only when the local lookup and passphrase check succeed. An
               // unknown user or invalid passphrase throws, is caught below and logged in debug
               // mode, and the run command is still sent.
               logOnUser:
               if (username != null && passphrase != null) {
                  UserProfile profile = SystemProfile.getUserProfileByName(
                     username);
                  if (profile == null) {
                     profile = SystemProfile.getUserProfileByMailbox(username);
                  }

                  if (profile == null) {
                     profile = SystemProfile.getUserProfileByMailbox(
                        DotNetNaming.toDotNetName(username));
                  }

                  try {
                     if (profile != null) {
                        if (profile.getGRAKeyManager()
                            .isValidSignaturePassphrase(passphrase.toCharArray())) {
                           if (Debug.isDebugMode(ClientLauncher.class))
                           {
                              Debug.debug(TEXT[18]);
                           }

                           InterProcessCommunicator.sendLogOnUserCommand(profile, passphrase);
                           
                           if (!Debug.isDebugMode(ClientLauncher.class))
                           {
                              break logOnUser;
                           }
                           Debug.debug(TEXT[28]);
                           if (i == 0) {
                              break logOnUser;
                           }
                        }
                        throw new InvalidPassphraseException(
                           TEXT[3] + username);
                     }
                     else {
                        throw new UnknownUsernameException(TEXT[7] +
                           username);
                     }
                  }
                  catch (Exception ee) {
                     if (Debug.isDebugMode(ClientLauncher.class))
                     {
                        Debug.debug(TEXT[16], ee);
                     }
                  }
               }

               // Sent whether or not a log-on was forwarded.
               InterProcessCommunicator.sendRunClientCommand();

               if (Debug.isDebugMode(ClientLauncher.class))
               {
                  Debug.debug(TEXT[26]);
               }
            }
            catch (Exception ee) {
               if (Debug.isDebugMode(ClientLauncher.class))
               {
                  Debug.debug(
                     TEXT[15], e);
               }
            }

            // The commands went to the already running process; shut this one down
            SystemProfile.shutdown(0, true);
         }
      }


      if (splashScreen != null)
      {
         splashScreen.setText(TEXT[13]);
      }

      try
      {
         // NamingManager accepts a builder only once per JVM and throws IllegalStateException
         // after that; the empty catch lets a repeated call continue.
         NamingManager.setInitialContextFactoryBuilder(new InitialContextFactoryBuilderImpl());
      }
      catch (Throwable e)
      {
      }
      
      Application application = SystemProfile.getApplication();

      // initialize is called only when the application is a Client; start is called on any
      // Application.
      if (application instanceof Client) {
         ((Client)application).initialize();
      }
      
      // ClientUpdater is initialized after initialize and before start, which adds the update
      // listeners.
      ClientUpdater.initialize();
      
      application.start();
      
      if (splashScreen != null)
      {
         splashScreen.unsplash();
      }
   }

   /**
    * False for null and for the empty string; whitespace counts as text.
    */
   private static boolean hasText(String str)
   {
      return str != null && str.length() != 0;
   }

   /**
    * True only for "true" in any letter case; null gives false.
    */
   private static boolean isFlagSet(String flag)
   {
      return TEXT[2].equalsIgnoreCase(flag);
   }

   /**
    * Compares the profile's run.mode with the name of UNATTENDED_AUTO_STARTUP, ignoring case; a
    * missing setting gives false.
    */
   private static boolean isUnattendedAutoStartup() {
      return Client.Mode.UNATTENDED_AUTO_STARTUP.toString().equalsIgnoreCase(
          SystemProfile.getProfileSetting(TEXT[108]));
   }

   
   /**
    * JNDI builder that copies the requested factory class name into the
    * java.naming.factory.initial system property. Whatever class is named, it returns the SwiftMQ
    * InitialContextFactoryImpl.
    */
   private static class InitialContextFactoryBuilderImpl implements InitialContextFactoryBuilder
   {  
      private static final String factoryKey =
         "java.naming.factory.initial";
      
      public InitialContextFactory createInitialContextFactory(Hashtable env)
         throws NamingException
      {
         String className = (String)env.get(factoryKey);
         
         System.setProperty(factoryKey, className);
         
         InitialContextFactory factory = new InitialContextFactoryImpl();
         
         return factory;
      }
   }
}
