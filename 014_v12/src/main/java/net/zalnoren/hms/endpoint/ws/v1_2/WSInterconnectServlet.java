/*
 * Starts the JAX-WS servlet that serves the message exchange web service, and checks every
 * configured user profile before any request is accepted. init first sets up the error log, and
 * the debug log when it is enabled. It then checks each profile's send directory, encryption and
 * signature keystores and passphrase, and marks each profile that passes as active. A profile that
 * fails is reported and does not stop start-up, but an empty profile list does. The active
 * profiles are stored in the servlet context under ACTIVEUSERPROFILE, which doPost reads when
 * header authentication is off.
 */
package net.zalnoren.hms.endpoint.ws.v1_2;

import com.sun.xml.ws.transport.http.servlet.WSServlet;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.LogEventHandler;
import nz.co.aldazo.hms2.LogEventListener;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.security.GRAKeyManager;

/**
    * Use the JAX-ws WSServlet to implement the Tomcat WebService servlet.
 */
public class WSInterconnectServlet extends WSServlet
{
    private static final long serialVersionUID = -8528487232307608244L;
    /**
     * Passed as the fallback to Utils.getBooleanValue for the hms.ws.httpauthentication.enabled
     * setting, so header authentication is off unless it is configured.
     */
    private static final boolean DEFAULT_HTTP_AUTHENYICATION_ENABLED = false;
    /**
     * Static, so one debug log serves every instance of this servlet; it stays null unless init
     * finds debug logging enabled and a hms.ws.debug.log path.
     */
    private static Log debugLog;
    /**
     * Set once in init; when false, doPost refuses requests until at least one profile has been
     * published as active.
     */
    private boolean httpAuthenticationEnabled;

    /**
     * Gets the value of debugLog.
     *
     * @return The value of debugLog.
     */
    public static Log getDebugLog()
    {
        // Callers must handle null, which is returned whenever debug logging was not set up.
        return debugLog;
    }

    /**
     * The outer catch turns any failure that escapes the per-profile handling into one
     * ServletException wrapping the cause, so the container sees a single initialisation error.
     */
    @Override
    public void init() throws ServletException
    {
        // Lets the JAX-WS servlet initialise before the profile checks below.
        super.init();          
        OnlineProfile onlineProfile = OnlineProfile.getInstance();

        // Validate the certificate and authentication at the startup of tomcat
        try
        {
            
            // This default applies when hms.ws.disablecapturestacktrace is absent or blank;
            // otherwise Boolean.parseBoolean applies, so only a case-insensitive "true" disables
            // capture and "yes" leaves it false.
            boolean disablestacktrace = false; 
            
            // Collects the messages of profiles that fail below; the combined text is written to
            // the default error log once the loop ends.
            StringBuffer errorMessage = new StringBuffer();

            String wsError = (String) onlineProfile.getProfileSetting("hms.ws.error.log");
            String wsDebug = (String) onlineProfile.getProfileSetting("hms.ws.debug.log");
            String disableFlag = (String)onlineProfile.getProfileSetting("hms.ws.disablecapturestacktrace");
            if(disableFlag!=null && disableFlag.trim().length()>0){
                disablestacktrace = Boolean.parseBoolean(disableFlag);
            }
            boolean debugEnabled = Utils.getBooleanValue(onlineProfile.getProfileSetting("hms.ws.debug.log.enabled"), false);

            // Runs before anything else logs, so the configured ws error log is already the
            // default error log when the collected errors are written at the end; a
            // ServletException here aborts init.
            initErrorLog(onlineProfile, wsError);

            if (debugEnabled)
            {
                // Skipped when disabled, which leaves debugLog null, so per-profile failures are
                // then only printed and collected.
                initDebugLog(onlineProfile, wsDebug);
            }

            System.out.println("=== Begin Initialisation - Web Service end-point ===");

            // Validate the Key and certificate and user authentication
            String authentication = onlineProfile.getProfileSetting("hms.ws.httpauthentication.enabled");
            httpAuthenticationEnabled = Utils.getBooleanValue(authentication, DEFAULT_HTTP_AUTHENYICATION_ENABLED);

            if (httpAuthenticationEnabled)
            {
                System.out.println("Authentication from HTTP Header is enabled");
            }
            else
            {
                System.out.println("Authentication from HTTP Header is disabled");
            }

            // An empty or missing list aborts start-up: the exception reaches the outer catch and
            // is wrapped again there.
            UserProfile[] userProfiles = SystemProfile.getUserProfiles();
            if (userProfiles == null || userProfiles.length == 0)
            {
                String message = "The user profile has not been defined in system profile. No user profile found.";
                System.out.println(message);
                throw new ServletException(message);
            }

            // Each profile is checked in a fixed order: send directory, encryption keystore,
            // signature keystore, passphrase present, passphrase valid; the first failed check
            // throws and skips the rest for that profile.
            for (UserProfile userProfile : userProfiles)
            {
                // This try keeps a profile's failure to that profile: the exception is caught
                // below and the loop moves on to the next profile.
                try
                {
                    MessageSpecManager msgSpecManager = userProfile.getMessageSpecManager();
                    // Server must to tell message spec manager not "Sharing" the processor
                    msgSpecManager.setSharingProcessor(false);

                    // Validate the Send Directory
                    if (!validatePath(msgSpecManager.getSendDirectory()))
                    {
                        String message = "The profile [" + userProfile.getName()
                                + "]'s send directory defined in user profile is invalid.";
                        System.out.println(message);
                        throw new ServletException(message);
                    }

                    GRAKeyManager keymanager = userProfile.getGRAKeyManager();

                    // Validate the Encryption Key
                    if (!keymanager.isCipherKeystoreExists())
                    {
                        String message = "The profile [" + userProfile.getName()
                                + "]'s security encryption key is missing";
                        System.out.println(message);
                        throw new ServletException(message);
                    }

                    // Validate the signature Key
                    if (!keymanager.isSignatureKeystoreExists())
                    {
                        String message = "The profile [" + userProfile.getName()
                                + "]'s security signature key is missing";
                        System.out.println(message);
                        throw new ServletException(message);
                    }

                    // Validate the certificate
                    String keystorePassphrase = (String) userProfile
                            .getProfileSetting("keyandcertificatemanager.passphrase");

                    if (keystorePassphrase == null)
                    {
                        String message = "The profile [" + userProfile.getName()
                                + "]'s connection password has not been defined in user profile. "
                                + "Please install the HMS as NT Service, and add the user account as NT Service logon account at startup from the Exampleco Advanced Options application.";
                        System.out.println(message);
                        throw new ServletException(message);
                    }

                    // The passphrase is tested only against the signature keystore; the encryption
                    // keystore was only checked to exist.
                    if (!keymanager.isValidSignaturePassphrase(keystorePassphrase.toCharArray()))
                    {
                        String message = "The profile [" + userProfile.getName()
                                + "]'s connection password defined in user profile is incorrect.";
                        System.out.println(message);
                        throw new ServletException(message);
                    }

                    // Save the passphrase
                    userProfile.setPassphrase(keystorePassphrase.toCharArray());

                    // Set User Profile is active
                    userProfile.setActive(true);

                    // Reached only when every check passed and the passphrase and active flag have
                    // been set.
                    String message = "The profile [" + userProfile.getName() + "]'s web service is ready.";
                    System.out.println(message);
                }
                catch (Exception ex)
                {
                    String message = "The web service configuration for profile [" + userProfile.getName()
                            + "] fails to be initialised.\r\nThe profile [" + userProfile.getName()
                            + "]'s web service is not ready: " + ex.toString();

                    System.out.println(message);

                    // Only recorded here; the failure reaches no exception handler, so the servlet
                    // still starts with the remaining profiles.
                    errorMessage = errorMessage.append(message);

                    // With debug logging off, the failure is only summarised on the console by
                    // ex.toString(), with no stack trace kept.
                    if (debugLog != null)
                    {
                        debugLog.log(message, ex);
                    }
                }

            }

            // Save the Active User Profiles to Tomcat servlet content
            UserProfile[] activeUP = SystemProfile.getActiveUserProfiles();

            // The attribute is set only when at least one profile is active; with none, doPost
            // finds no attribute and rejects requests when header authentication is off.
            if (activeUP != null && activeUP.length > 0)
            {
                getServletContext().setAttribute("ACTIVEUSERPROFILE", activeUP);
            }
    
            if (activeUP != null)
            {
                for(int i=0; i<activeUP.length; i++)        
                {
                    System.out.println("\r\nActive UserProfile [" + activeUP[i].getName() + "] is ready.");
                }
            }
    
            // A JVM-wide system property read by the JAX-WS fault builder; true stops stack traces
            // from being captured into SOAP faults.
            System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace",Boolean.toString(disablestacktrace));

            System.out.println("=== Initialisation of Web Service end-point completed ===");

            // Non-empty only if some profile failed; start-up still completes with the profiles
            // that passed.
            if (errorMessage.length() > 0)
            {
                System.out.println(errorMessage.toString());
                Log.getDefaultErrorLog().log(errorMessage.toString());
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
            System.out.println("[FAIL] Initialisation fails :" + th.getMessage());
            throw new ServletException("Failed to initialise the Interconnect Web Service Servlet.", th);
        }
    }

    /**
     * Does nothing when wsDebug is null, which leaves debugLog unset; otherwise it resolves the
     * path, writes its absolute form back into hms.ws.debug.log, and configures size-based
     * rotation, direction and a date stamp.
     */
    private void initDebugLog(OnlineProfile onlineProfile, String wsDebug) throws IOException
    {
        if (wsDebug != null)
        {
            File temp = FileUtils.getFixedPath(wsDebug);

            debugLog = Log.createLog(temp.getAbsolutePath());

            // Saving the absolute path means a relative setting is replaced by the resolved one in
            // the saved online profile.
            onlineProfile.setProfileSetting("hms.ws.debug.log", temp.getAbsolutePath());
            onlineProfile.save();

            // Set log rotation
            int backupSize = Utils.getIntValue((String) onlineProfile.getProfileSetting("hms.ws.debug.backupsize"), 400000);
            int backupCount = Utils.getIntValue((String) onlineProfile.getProfileSetting("hms.ws.debug.backupcount"), 1);

            debugLog.setBackup(new Log.SizeBackup(backupSize, backupCount));

            String direction = (String) onlineProfile.getProfileSetting("hms.ws.debug.logdirection");

            // Only a case-insensitive "up" selects UP; null, blank or any other text gives DOWN.
            if (direction != null && direction.equalsIgnoreCase("up"))
            {
                debugLog.setLogDirection(Log.Direction.UP);
            }
            else
            {
                debugLog.setLogDirection(Log.Direction.DOWN);
            }
            
            // Enabled log recoding datestamp
            debugLog.setDateFormat(nz.co.aldazo.hms2.Log.DEFAULT_BLOCK_DATE_FORMAT);
            System.out.println("Enabled WebService debug log : " + temp.getAbsolutePath());
        }
    }

    /**
    * Handles the HTTP POST request from client.
    * 
         * @param request The <code>HttpServletRequest</code> object for the request.
         * @param response The <code>HttpServletResponse</code> object for the response.
    *
    * @exception ServletException If a servlet-specific error occurs while processing the request.
         */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        if (!httpAuthenticationEnabled)
        {
            UserProfile[] activeUP = (UserProfile[]) getServletContext().getAttribute("ACTIVEUSERPROFILE");
    
            if (activeUP == null || activeUP.length == 0)
            {
                String message = "No active user logged on to the HMS Web Service and authentication from HTTP header is disabled, so this message can not be processed.";    
    
                Log.getDefaultErrorLog().log(
                        "HMS MessageExchange Web Service Server - "
                                + "HTTP 500 Internal Server Error: "
                                + message);
    
                try
                {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                                message);
                }
                catch (IOException e)
                {
                    // If sendError fails with IOException, only the status code is set and the
                    // message text is lost.
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }

                // Returning here keeps the request from reaching the JAX-WS handler.
                return;
            }
        }

        super.doPost(request, response);
    }

    /**
     * Resolves the path through FileUtils.getFixedPath and accepts it only if it names an existing
     * directory, so a plain file fails.
     */
    public boolean validatePath(String sendPath)
    {
        File sendFile = FileUtils.getFixedPath(sendPath);
        return sendFile.isDirectory() && sendFile.exists();
    }

    /**
     * Chooses the error log file, configures rotation, direction and date stamp, and installs it
     * as the process-wide default error log. The path comes from an explicit hms.ws.error.log
     * setting; failing that, from logs/wserror.txt under the installation directory; failing that,
     * from wserror.txt beside the log.hmsonline file; with none of these it throws.
     */
    private void initErrorLog(OnlineProfile onlineProfile, String wsError) throws ServletException, IOException
    {
        Log errorLog;

        // if "hms.ws.error.log" setting is not null, used it and ignore following steps
        if (wsError == null)
        {
            String errorLogFilename = null;

            // "system.online.installation.directory" setting is exists, used it and move on
            String onlinePath = (String) SystemProfile.getProfileSetting("system.online.installation.directory");
            if (onlinePath != null)
            {
                // For example, an installation directory of /opt/hms gives
                // /opt/hms/logs/wserror.txt where the separator is /.
                errorLogFilename = onlinePath + File.separator + "logs" + File.separator + "wserror.txt";
            }

            if (errorLogFilename == null)
            {
                // find the wserror log in same direction of the log, if log.hmsonline is set
                String onlineHMS = (String) SystemProfile.getProfileSetting("log.hmsonline");
                if (onlineHMS != null)
                {
                    File temp = FileUtils.getFixedPath(onlineHMS);

                    // For example, if log.hmsonline resolves to /var/log/hms/online.txt, the error
                    // log becomes /var/log/hms/wserror.txt.
                    errorLogFilename = temp.getParent() + File.separator + "wserror.txt";
                }
            }

            if (errorLogFilename == null)
            {
                throw new ServletException("The web service log [wserror.txt] failed to be configured and initialised.");
            }

            errorLog = Log.createLog(errorLogFilename);

            File temp = FileUtils.getFixedPath(errorLogFilename);

            // Only a derived path is written back, so the next start takes the explicit-setting
            // branch.
            onlineProfile.setProfileSetting("hms.ws.error.log", temp.getAbsolutePath());
            onlineProfile.save();

            System.out.println("Enabled WebService error log : " + temp.getAbsolutePath());
        }
        else
        {
            System.out.println("Enabled WebService error log : " + wsError);

            // An explicit setting is used as given, without getFixedPath and without being saved
            // again.
            errorLog = Log.createLog(wsError);
        }

        // Set log rotation
        int backupSize = Utils.getIntValue((String) onlineProfile.getProfileSetting("hms.ws.error.backupsize"), 1000000);
        int backupCount = Utils.getIntValue((String) onlineProfile.getProfileSetting("hms.ws.error.backupcount"), 3);

        errorLog.setBackup(new Log.SizeBackup(backupSize, backupCount));
        String direction = (String) onlineProfile.getProfileSetting("hms.ws.error.logdirection");

        if (direction != null && direction.equalsIgnoreCase("up"))
        {
            errorLog.setLogDirection(Log.Direction.UP);
        }
        else
        {
            errorLog.setLogDirection(Log.Direction.DOWN);
        }
        
        // Enabled log recoding datestamp
        errorLog.setDateFormat(nz.co.aldazo.hms2.Log.DEFAULT_BLOCK_DATE_FORMAT);
        
        // The listener is detached from the old default log before the switch and attached to the
        // new one afterwards, so it does not stay on the log being replaced.
        LogEventListener listener = LogEventHandler.getInstance();
        
        // Removes the listener from the current default error log
        Log.getDefaultErrorLog().removeLogEventListener(listener);

        // From here on, every Log.getDefaultErrorLog() call, including those at the end of init
        // and in doPost, writes to this file.
        Log.setDefaultErrorLog(errorLog);
        
        // Adds the LogEventListener to the new default error log
        errorLog.addLogEventListener(listener);
    }

}
