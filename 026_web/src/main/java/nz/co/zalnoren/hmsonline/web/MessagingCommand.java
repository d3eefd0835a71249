package nz.co.zalnoren.hmsonline.web;

import nz.co.zalnoren.hmsonline.session.Session;
import nz.co.zalnoren.hmsonline.session.SessionManager;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenUser;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class  for commands for processing messaging requests such as
 * "send" and "receive".
 * It allows transparency using previous user session if a session exists.
 *
 */
public abstract class MessagingCommand extends Command {

    private static final Log LOG = LogFactory.getLog(RealtimeSendCommand.class);

    /**
     * Executes the command based on the parameters passed from HMS Online
     * Message and returns back the result encapsuated in a HMS Online Message.
     * @param request Message describing the command to be executed with its parameters.
     * @return the result in a HMS Online Message
     */
    @Override
    public ZalnorenOnlineMessage execute(ZalnorenOnlineMessage request) {
        Parameters.checkNullPointer(request, ZalnorenOnlineMessage.class, "request");
        boolean isFirstUserSession = true;
        String sessionId = request.getHttpParameters().getSessionId();

        if (sessionId == null) {
            sessionId = getSessionIdForSessionLessUser(request);
        }

        //when not logged-on, login first for invoking hms service.
        if (sessionId == null) {
            ZalnorenUser userElem = request.getZalnorenUser();
            if (userElem != null) {
                //first issue a OpenConnectionCommand...
                OpenConnectionCommand openCmd = new OpenConnectionCommand();
                ZalnorenOnlineMessage openResponse = openCmd.execute(request);
                if (openResponse.hasError()) {
                    return openResponse;
                }
                ZalnorenMessage zalnorenMessage = openResponse.getZalnorenMessage();
                if (zalnorenMessage != null) {
                    String messageBody = zalnorenMessage.getMessageBody();
                    if (messageBody != null && !messageBody.equals(DeliveryAgent.CONNECTION_OPENED)) {
                        //This is an error response.
                        return openResponse;
                    }
                }
                //now the user session has been established.
                HttpParameters openComnParameters = openResponse.getHttpParameters();
                sessionId = openComnParameters.getSessionId();
                Session session = SessionManager.getInstance().getSession(sessionId);
                UserProfile userProfile = (UserProfile) session.get("userProfile");
                String ediAccountName = DotNetNaming.fromDotNetName(userProfile.getMessaging().getMailbox());
                //this sessionId is a brand new session.
                isFirstUserSession = SessionManager.getInstance().putUserSessionID(ediAccountName, sessionId);
            }
        }

        if (sessionId == null) {
            return createSoapNSErrorResponse(false, "Failed to process the message. reason: No user session found.", null);
        }

        Session session = SessionManager.getInstance().getSession(sessionId);
        if (session == null) {
            return createSoapNSErrorResponse(false, "Failed to process the message. reason: your session is expired. please issue openConnection command first.", null);
        }
        UserProfile userProfile = (UserProfile) session.get("userProfile");
        if (userProfile == null) {
            return createSoapNSErrorResponse(false, "Failed to process the message. reason: No user profile found.", null);
        }

        //add sessionID and sender mailbox to the request attributes.
        request.getAttributes().put("sessionID", sessionId);
        String mailbox = userProfile.getMessaging().getMailbox();
        if (mailbox != null && mailbox.length() > 0) {
            mailbox = DotNetNaming.fromDotNetName(mailbox);
            request.getAttributes().put("sender", mailbox);
        }
        //get the real work done...
        ZalnorenOnlineMessage response = doByAgent(request, userProfile, sessionId);

        if (!isFirstUserSession && sessionId != null) {
            try {
                CloseConnectionCommand.destroySession(sessionId);
            } catch (UnableToDestroyException ex) {
                LOG.error("Session can not be destroyed: " + sessionId, ex);
            }
        }
        return response;
    }

    /*
     * Find the session ID assigned for the requested user to a previous logon.
     */
    private String getSessionIdForSessionLessUser(ZalnorenOnlineMessage request) {
        //first try to find the user session by name in request
        ZalnorenUser userElem = request.getZalnorenUser();
        if (userElem == null) {
            return null;
        }
        String ediAccountName = userElem.getEDIAccountName();
        if (ediAccountName != null && ediAccountName.length() > 0) {
            ediAccountName = DotNetNaming.fromDotNetName(ediAccountName);
            return getUserSessionID(ediAccountName);
        }

        String username = userElem.getUserName();
        if (username != null && username.length() > 0) {
            //search for user in systemprofile.
            UserProfile userProfile = SystemProfile.getUserProfileByName(username);
            if (userProfile != null) {
                ediAccountName = DotNetNaming.fromDotNetName(userProfile.getMessaging().getMailbox());
                return getUserSessionID(ediAccountName);
            }
        }
        return null;
    }

    private String getUserSessionID(String ediAccountName) {
        return SessionManager.getInstance().getUserSessionID(ediAccountName);
    }

    protected abstract ZalnorenOnlineMessage doByAgent(
            ZalnorenOnlineMessage request,
            UserProfile userProfile,
            String sessionKey);
}
