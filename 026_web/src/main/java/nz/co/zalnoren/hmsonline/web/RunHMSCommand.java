/*
 * Handles a request to launch the HMS application and answers with a message saying it was
 * started. It checks that the request carries a user element, authenticates the EDI account name,
 * user name and password, then builds an OS-specific command line and runs it. Each failure
 * returns early through createSoapNSErrorResponse, so the process starts only after authentication
 * succeeds. The success reply is built only when the launch call throws nothing. The profile
 * returned by authentication supplies the reply's recipient mailbox.
 */
package nz.co.zalnoren.hmsonline.web;

import java.io.File;

import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.zalnoren.hmsonline.util.SystemUtils;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenUser;
import nz.co.zalnoren.hmsonline.web.bean.Response;
import nz.co.zalnoren.hmsonline.web.bean.Sender;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InvalidConfigurationException;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunHMSCommand extends Command {
    private static final Log LOG = LogFactory.getLog(RunHMSCommand.class);

    /**
     * OS codes used only inside getHMSFullPath; 0 there means the OS name was unavailable.
     */
    private static final int OS_WIN = 1;
    private static final int OS_UNIX = 2;
    private static final int OS_LINUX = 3;
    private static final int OS_MAC = 4;

    @Override
    public ZalnorenOnlineMessage execute(ZalnorenOnlineMessage request) {

        Parameters.checkNullPointer(request, ZalnorenOnlineMessage.class, "request");

        // Authenticate user
        UserProfile userProfile = null;

        ZalnorenUser userElem = request.getZalnorenUser();
        // Without a user element there are no credentials to read, so this returns before
        // authentication is tried.
        if (userElem == null) {
            return createSoapNSErrorResponse(false, "ZalnorenUser is absent.", null);
        }

        String username = request.getZalnorenUser().getUserName();
        String ediAccountName = request.getZalnorenUser().getEDIAccountName();
        String passphrase = request.getZalnorenUser().getPassword();

        // Each of the three authentication exceptions gets its own log line and error text; all
        // pass false as the first argument, while the launch failure below passes true.
        try {
            userProfile = authenticate(ediAccountName, username, passphrase);
        } catch (UnknownUsernameException exception) {
            LOG.info(
                    "[RealtimeSend] Failed to execute (Request URI: "
                            + "; Reason: unknown username)");
            return createSoapNSErrorResponse(false, "authenticate user failed. reason: unknown username.", exception);
        } catch (InvalidPassphraseException exception) {
            LOG.info(
                    "[RealtimeSend] Failed to execute (Request URI: "
                            + "; Reason: incorrect passphrase)");
            return createSoapNSErrorResponse(false, "Authenticate user failed. reason: incorrect passphrase.",
                    exception);
        } catch (InvalidConfigurationException exception) {
            LOG.info(
                    "[RealtimeSend] Failed to execute (Request URI: "
                            + "; Reason: user improperly configured)");
            return createSoapNSErrorResponse(false, "Authentication user failed. reason: user improperly configured.",
                    exception);
        }

        // Run HMS
        try {
            // The EDI account name, not the user name, becomes the command's -username value.
            String runHMS = getHMSFullPath(ediAccountName, passphrase);
            SystemUtils.execute(runHMS, "Error occurred when running HMS.", false);
        } catch (Exception ex) {
            return createSoapNSErrorResponse(true, "Error occurred when running HMS.", ex);
        }

        return buildPostiveResponse(request, userProfile);
    }

    /**
     * Builds the command line that runs the HMS application for the current OS.
     * 
     * @param userName
     * @param passphrase
     * @return the HMS command line with the run-now arguments
     * @throws DeliveryException if the HMS application cannot be found
     */
    private String getHMSFullPath(String userName, String passphrase) throws DeliveryException {
        // If os.name is null, osType stays 0, no case matches, hms stays null and the check below
        // throws.
        int osType = 0;

        String os = System.getProperty("os.name");
        if (os != null) {
            os = os.toLowerCase();
            // The order of these tests decides the match: "Windows 10" lowercases to "windows 10",
            // which contains "win", so it is OS_WIN. Any name matching none of the three, such as
            // "sunos", falls through to OS_UNIX.
            if (os.indexOf("win") != -1) {
                osType = OS_WIN;
            } else if (os.indexOf("linux") != -1) {
                osType = OS_LINUX;
            } else if (os.indexOf("mac") != -1) {
                osType = OS_MAC;
            } else {
                osType = OS_UNIX;
            }
        }

        String hms = null;
        switch (osType) {
        case OS_WIN:
            // The Windows location comes from the exe.path profile setting; a missing or empty
            // setting falls back to the absolute form of the current directory.
            hms = SystemProfile.getProfileSetting("exe.path");
            if (hms == null || hms.length() == 0) {
                hms = FileUtils.getFixedPath(".").getAbsolutePath();
            }

            // This avoids a doubled separator: "C:\HMS\" and "C:\HMS" both end up as
            // "C:\HMS\HMS.exe" on Windows.
            if (hms.endsWith("/") || hms.endsWith("\\")) {
                hms += "HMS.exe";
            } else {
                hms += File.separator + "HMS.exe";
            }
            break;

        case OS_UNIX:
            // Non-Windows systems look in the HMS home directory, each OS with its own file name.
            hms = Environment.getHmsHome() + File.separator + "HMS.sh";
            break;
        case OS_LINUX:
            hms = Environment.getHmsHome() + File.separator + "HMS.bin";
            break;
        case OS_MAC:
            hms = Environment.getHmsHome() + File.separator + "HMS.app";
            break;
        }

        // Only a path that exists on disk is returned.
        if (hms == null || !FileUtils.getFixedPath(hms).exists()) {
            throw new DeliveryException("Can not found ZalnoRen HMS application HMS.");
        }

        // For example, "/opt/hms/HMS.bin", account "acct" and passphrase "pw" give
        // "/opt/hms/HMS.bin -username acct -passphrase pw -runnow".
        return hms + " -username " + userName + " -passphrase " + passphrase + " -runnow";
    }

    /**
     * Builds the success reply. The sender is the fixed HMSONLINE account and the recipient is the
     * authenticated user's messaging mailbox.
     */
    private ZalnorenOnlineMessage buildPostiveResponse(ZalnorenOnlineMessage request, UserProfile userProfile) {

        ZalnorenOnlineMessage response = new ZalnorenOnlineMessage();

        ZalnorenMessage messageElem = new ZalnorenMessage();
        response.setZalnorenMessage(messageElem);

        Sender sender = new Sender();
        sender.setEDIAccount("HMSONLINE");
        messageElem.setSender(sender);

        messageElem.setRecipient(userProfile.getMessaging().getMailbox());
        // The ID is "runHMS" plus the current epoch milliseconds, e.g. "runHMS1700000000000".
        messageElem.setMessageID("runHMS" + System.currentTimeMillis());

        Response responseElement = new Response();

        // The response echoes the request's message ID when the request has a message element;
        // otherwise that ID is left unset.
        ZalnorenMessage reqMessage = request.getZalnorenMessage();
        if (reqMessage != null) {
            responseElement.setMessageID(reqMessage.getMessageID());
        }

        responseElement.setResponseCode("200");

        messageElem.setResponse(responseElement);

        messageElem.setMessageBody("Zalnoren HMS is invoked");

        return response;
    }
}
