package nz.co.zalnoren.hmsonline.web;

import java.io.IOException;
import java.security.GeneralSecurityException;

import nz.co.zalnoren.hmsonline.misc.NameValuePair;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.hpac.HealthPacAgent;
import nz.co.zalnoren.hmsonline.web.jms.Hms6Agent;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;
import nz.co.aldazo.hms2.security.UserAuthenticator;

abstract class Command {
    protected abstract ZalnorenOnlineMessage execute(ZalnorenOnlineMessage request);

    /**
     * Authenticates a user to a HMS. Requires the HMS ediAccountName, Username
     * and Passphrase credentials. Returns a UserProfile object refering to the
     * user that was identified. Throws InvalidPassphraseException if the user
     * was identified but Passphrase was incorrect. Throws
     * UnknownUsernameException if this HMS does not recognise the given
     * Username.
     *
     * @param ediAccountName
     * @param username
     * @param passphrase
     * @return UserProfile A UserProfile for the logged in user.
     * @exception UnknownUsernameException The user identification was
     *            unsuccesful.
     * @exception InvalidPassphraseException The user was known but the
     *            passphrase was incorrect.
     */
    public UserProfile authenticate(String ediAccountName, String username,
            String passphrase) throws UnknownUsernameException,
            InvalidPassphraseException {
        UserAuthenticator authenticator = new UserAuthenticator();
        return authenticator.authenticate(ediAccountName, username, passphrase);
    }

    /**
     * Creates a DeliveryAgent to deliver the message to the final recipient
     * and opens its connection.
     *
     * @throws ConfigurationException if the agent can not be initialized
     * @throws DeliveryException if the connection can not be opened
     */
    protected DeliveryAgent createDeliveryAgent(ZalnorenOnlineMessage request,
            UserProfile userProfile, String sessionId) throws ConfigurationException, DeliveryException {
        DeliveryAgent agent;
        String recipient = request.getZalnorenMessage().getRecipient();

        if ("HEALTHPAC".equalsIgnoreCase(recipient)) {
            try {
                agent = new HealthPacAgent();
            } catch (GeneralSecurityException ex) {
                throw new ConfigurationException("GeneralSecurityException when initializing HealthPacAgent.", ex);
            } catch (IOException ex) {
                throw new ConfigurationException("IOException when initializing HealthPacAgent.", ex);
            }
        } else {
            agent = new Hms6Agent();
        }

        //try to establish a connection to the chosen service.
        agent.openConnection(userProfile, sessionId);
        return agent;
    }

    protected String findAgentType(ZalnorenOnlineMessage onlineMessage) throws ConfigurationException {
        ZalnorenMessage message = onlineMessage.getZalnorenMessage();
        String agentType;
        String recipient = message.getRecipient();

        if ("HEALTHPAC".equalsIgnoreCase(recipient)) {
            agentType = "HealthPacAgent";
        } else {
            agentType = "Hms6Agent";
        }

        return agentType;
    }

    protected ZalnorenOnlineMessage createSoapNSErrorResponse(
            boolean causedByServer, String faultString, Exception ex) {
        ZalnorenOnlineMessage errorResponse = new ZalnorenOnlineMessage();
        SoapFaultMessage faultmessage = new SoapFaultMessage();
        if (causedByServer) {
            faultmessage.setServerFaultCode();
        } else {
            faultmessage.setClientFaultCode();
        }
        faultmessage.setFaultString(faultString);

        if (ex != null) {
            faultmessage.getDetails().add(new NameValuePair(ex.getClass().getName(), getWrappedExceptionMessage(ex)));
        }
        errorResponse.setFaultFromLocal(faultmessage);
        return errorResponse;
    }

    //wrap exception message for exception chaining scenario.
    private String getWrappedExceptionMessage(Throwable exception) {
        if (exception == null) {
            return "";
        }
        if (exception.getCause() == null) {
            return exception.getMessage();
        }
        StringBuffer message = new StringBuffer();
        int i = 0;
        while (exception.getCause() != null) {
            message.append("[" + i + "] " + exception.getMessage());
            message.append("\r\n");
            exception = exception.getCause();
            i++;
        }
        message.append("[" + i + "] " + exception.getMessage());
        message.append("\r\n");
        return message.toString();
    }
}
