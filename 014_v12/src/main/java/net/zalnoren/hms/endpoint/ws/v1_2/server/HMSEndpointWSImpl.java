/*
 * Exposes a version 1.2 SOAP message exchange endpoint that accepts send requests, relays them
 * through a per-request EndpointMessageHandler, and answers version queries. The web method send
 * first checks the schema validation results left in the message context, then sets up an optional
 * debug buffer and delegates to the internal send, which resolves the sender's UserProfile in
 * setupProfile. setupProfile uses HTTP header credentials from authenticate, or else the active
 * profiles held in the servlet context, plus an alias lookup over a shared ConnectionClient.
 * Failures are mapped to ApplicationFault codes, and for some failures a negative acknowledgement
 * is built and attached to the fault. Per-request state is kept in three ThreadLocals that the web
 * method clears in its finally block.
 */
package net.zalnoren.hms.endpoint.ws.v1_2.server;

import com.sun.jersey.core.util.Base64;
import com.sun.xml.ws.developer.SchemaValidation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.servlet.ServletContext;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import net.zalnoren.common.lang.exception.ExceptionUtils;
import net.zalnoren.hms.endpoint.ws.ConversionToProxyError;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointRequestMessage;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointResponseMessage;
import net.zalnoren.hms.endpoint.ws.InvalidMessageError;
import net.zalnoren.hms.endpoint.ws.InvalidRequestHeaderException;
import net.zalnoren.hms.endpoint.ws.ServiceUnavailableError;
import net.zalnoren.hms.endpoint.ws.UnableToSendError;
import net.zalnoren.hms.endpoint.ws.UnexpectedSoftwareError;
import net.zalnoren.hms.endpoint.ws.WSError;
import net.zalnoren.hms.endpoint.ws.v1_2.Address;
import net.zalnoren.hms.endpoint.ws.v1_2.ApplicationErrorCode;
import net.zalnoren.hms.endpoint.ws.v1_2.ApplicationFault;
import net.zalnoren.hms.endpoint.ws.v1_2.ApplicationFaultMessage;
import net.zalnoren.hms.endpoint.ws.v1_2.EmptyType;
import net.zalnoren.hms.endpoint.ws.v1_2.EndpointMessageConverter;
import net.zalnoren.hms.endpoint.ws.v1_2.EndpointMessageHandler;
import net.zalnoren.hms.endpoint.ws.v1_2.GetVersionResponseMessage;
import net.zalnoren.hms.endpoint.ws.v1_2.Header;
import net.zalnoren.hms.endpoint.ws.v1_2.MessageExchangeWS;
import net.zalnoren.hms.endpoint.ws.v1_2.SchemaValidationHandler;
import net.zalnoren.hms.endpoint.ws.v1_2.SendRequestMessage;
import net.zalnoren.hms.endpoint.ws.v1_2.SendResponseMessage;
import net.zalnoren.hms.endpoint.ws.v1_2.WSInterconnectServlet;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.FileSizeRestrictionException;
import nz.co.aldazo.hms2.exception.ZalnoRenAddressException;
import nz.co.aldazo.hms2.exception.InvalidEDIAccountException;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.exception.MessageParsingException;
import nz.co.aldazo.hms2.exception.MessageValidationException;
import nz.co.aldazo.hms2.exception.RestrictedFileException;
import nz.co.aldazo.hms2.exception.SecurityCipherException;
import nz.co.aldazo.hms2.exception.SecuritySignatureException;
import nz.co.aldazo.hms2.exception.ServerException;
import nz.co.aldazo.hms2.exception.UnknownMailboxException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.DefaultMessageStore;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.processor.MessageProcessor;
import nz.co.aldazo.hms2.security.GRAKeyManager;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXParseException;

/**
 * Container-managed endpoint implementation, so one instance may serve several requests at once on
 * different threads; for that reason per-request state lives in the ThreadLocal fields rather than
 * in plain fields.
 */
@WebService(
        name = "MessageExchangeWS",
        targetNamespace = "http://www.zalnoren.net/schemas/2009/hms/messageExchange/1.2/wsdl",
        endpointInterface = "net.zalnoren.hms.endpoint.ws.v1_2.MessageExchangeWS"
)
@SchemaValidation(handler = SchemaValidationHandler.class)
public class HMSEndpointWSImpl extends AbstractHMSEndPointWS implements MessageExchangeWS {
    
    /**
     * Injected by the container; gives the current request's MessageContext, from which the code
     * reads HTTP headers, schema validation results and the ServletContext.
     */
    @Resource 
    private WebServiceContext wsContext;
    
    private final OnlineProfile onlineProfile = OnlineProfile.getInstance();
    /**
     * Reassigned on every setupProfile call from the servlet context attribute, and used as the
     * fallback sender profiles when the request carries no header credentials.
     */
    private UserProfile[] lookupProfiles;
    /**
     * Static, so every instance shares one client; setupProfile opens and closes it around each
     * alias lookup, and the same client is handed to every message handler.
     */
    private static ConnectionClient connectionClient =  new ConnectionClient(true);
    /**
     * Debug output is produced only when this setting is non-null and debugEnabled is true; either
     * one alone leaves the per-request buffer uncreated.
     */
    private final String wsDebugFile;
    private final boolean debugEnabled;

    /**
     * The handler created for the current request; createNegativeAcknowledgement reads its message
     * proxy and processor after a failure.
     */
    private final ThreadLocal<EndpointMessageHandler> messageHandlerThreadLocal = new ThreadLocal<EndpointMessageHandler>();
    /**
     * The sender profile resolved for the current request; it stays unset if setupProfile fails,
     * which makes createNegativeAcknowledgement return null.
     */
    private final ThreadLocal<UserProfile> userProfileHandlerThreadLocal = new ThreadLocal<UserProfile>();
    /**
     * The debug text collected for the current request; logAction appends to it and
     * persistDebugLogAction writes it out.
     */
    private final ThreadLocal<StringBuffer> debugLogBufferThreadLocal = new ThreadLocal<StringBuffer>();
 
    /**
     * Reads the debug settings once per instance, passing false as the fallback value for the
     * enabled flag.
     */
    public HMSEndpointWSImpl() throws UnexpectedSoftwareError{
        super();
        wsDebugFile = onlineProfile.getProfileSetting("hms.ws.debug.log");
        debugEnabled = Utils.getBooleanValue(onlineProfile.getProfileSetting("hms.ws.debug.log.enabled"), false);
    }
    
    /**
     * Turns a parse error recorded by the configured SchemaValidationHandler into an
     * ApplicationFault with VALIDATIONFAIL; returns quietly when there is no message context or
     * neither key holds an exception.
     */
    private void schemaValidator() throws ApplicationFault{
        String errorMessage = null;
        SAXParseException exception = null;
        MessageContext messageContext = wsContext.getMessageContext();
        if(messageContext!=null){
            SAXParseException errorException = (SAXParseException)messageContext.get("SchemaValidationError");
            SAXParseException fatalErrorException = (SAXParseException)messageContext.get("SchemaValidationFatalError");
            // A plain error takes precedence over a fatal one when both are present.
            if(errorException != null) {
                errorMessage = errorException.getMessage();
                exception = errorException;
            }else if(fatalErrorException != null){
                errorMessage = fatalErrorException.getMessage();
                exception = fatalErrorException;
            }
            // Both must be set, so a recorded exception whose getMessage() is null does not raise
            // a fault.
            if(errorMessage!=null && exception!=null){
                ApplicationFaultMessage faultMessage = new ApplicationFaultMessage();
                faultMessage.setAppErrorCode(ApplicationErrorCode.VALIDATIONFAIL);
                faultMessage.setDetails(ExceptionUtils.getAllMessages(exception));
                throw new ApplicationFault("Schema Validation Fail [" + errorMessage + "]",faultMessage);
            }
        }
    }
    
    /**
     * Returns null, so the caller falls back to the active startup profiles, when there is no
     * context, no headers, no username or no password; otherwise it returns the verified,
     * activated profile or throws.
     */
    private UserProfile authenticate() throws InvalidMessageError{
        MessageContext messageContext = wsContext.getMessageContext();
        if(messageContext == null) { return null; }
        @SuppressWarnings("unchecked")
        Map<String,ArrayList<String>> headers = (Map<String,ArrayList<String>>)messageContext.get(MessageContext.HTTP_REQUEST_HEADERS);
        if(headers == null) { 
            logAction("No HTTP request header found. Use startup logon user(s) instead.");
            return null; 
        }
        // Builds a dump of every header, with multiple values joined by commas, for the debug
        // buffer only.
        StringBuilder requestString = new StringBuilder();
        requestString.append("HTTP Request: ").append(System.getProperty("line.separator"));
        for(Iterator<Map.Entry<String, ArrayList<String>>> iter = headers.entrySet().iterator(); iter.hasNext();){                                
            Map.Entry<String, ArrayList<String>> entry = iter.next();
            String name = entry.getKey();
            ArrayList<String> values = entry.getValue();
            String valueString = StringUtils.join(values, ",");           
            // keep credentials out of the debug log
            if("password".equalsIgnoreCase(name) || "hashedPassword".equalsIgnoreCase(name)){
                valueString = "****";
            }
            requestString.append("Http header [name='").append(name).append("';value='").append(valueString).append("']");
            requestString.append(System.getProperty("line.separator"));   
        }  
        logAction(requestString.toString());
        //check username
        ArrayList<String> usernames =  headers.get("username");
        if(usernames==null || usernames.size() == 0 ){ 
            logAction("No username found from HTTP request header. Use startup logon user(s) instead.");
            return null; 
        }
        // Only the first value of a repeated header is used.
        String username = usernames.get(0); 
        //check password
        ArrayList<String> passwords =  headers.get("password");
        String password = null;
        if(passwords!= null && passwords.size() > 0 ) { password = passwords.get(0); }
        ArrayList<String> hashedPasswords =  headers.get("hashedPassword");
        String hashedPassword = null;
        if(hashedPasswords!=null && hashedPasswords.size() > 0 ){ hashedPassword = hashedPasswords.get(0); }
        // Either header is enough; when both are present, the plain password wins (see below).
        if(StringUtils.isBlank(password) && StringUtils.isBlank(hashedPassword) ){
            logAction("No password found from HTTP request header. Use startup logon user(s) instead.");
            return null; 
        }
        //authentication
        try{                                  
            byte[] passphrase;
            if(StringUtils.isNotBlank(password)){
                // The password header carries the Base64 of the passphrase, while hashedPassword
                // carries the Base64 of a hashed form that PropertiesUtils.unhash turns back into
                // the passphrase bytes.
                passphrase = Base64.decode(password);
            } else {
                byte[] decodedPassword =  Base64.decode(hashedPassword); 
                passphrase = PropertiesUtils.unhash(decodedPassword);
            }
            //check useraccount
            UserProfile userProfile = SystemProfile.getUserProfileByMailbox(username);
            if(userProfile==null){
                throw new InvalidEDIAccountException("user account '" + username + "' is not configured in this HMS Client installation.");
            }
            //check keystore
            GRAKeyManager keyManager = userProfile.getGRAKeyManager();
            if(!keyManager.isCipherKeystoreExists()){
                throw new SecurityCipherException("There is no cipher keystore for user account '" + username + "'");
            }
            if(!keyManager.isSignatureKeystoreExists()) {
                throw new SecuritySignatureException("There is no signature keystore for user account '" + username + "'");
            }
            //check password
            char[] keystorePassphrase = new String(passphrase).toCharArray();
            if(!keyManager.isValidSignaturePassphrase(keystorePassphrase)){
                throw new InvalidPassphraseException("password is not valid for user account '" + username +"'");
            } else {
                // On success the passphrase is stored on the profile and the profile is marked
                // active, so later processing can use the keystores.
                userProfile.setPassphrase(keystorePassphrase);
                userProfile.setActive(true);
            }
            logAction("Successfully authenticated the request with user credential in HTTP header.");
            return userProfile;
        } catch(Exception exception) {
            throw new InvalidMessageError(WSError.getWSError(WSError.HMS_ENDPOINT_WSSERVER_VALID_ERROR_6) + "Failed to authenticate the request", exception);
        }
    }
    
    /**
     * SOAP entry point for send; it maps each failure type from the internal send to an
     * ApplicationFault code: VALIDATIONFAIL, TEMPORARYFAIL or UNEXPECTED.
     */
    @Override
    @WebMethod
    public SendResponseMessage send(SendRequestMessage sendRequest) throws ApplicationFault {
        //validate schema with customized schema validation handler
        schemaValidator();
        StringBuffer debugLogBuffer = null;
        // Without a buffer, logAction drops its messages for this request.
        if(wsDebugFile!=null && debugEnabled){
           debugLogBuffer = new StringBuffer();
           debugLogBufferThreadLocal.set(debugLogBuffer);
        }
        logAction("Received a SOAP SendRequestMessage with header: " + System.getProperty("line.separator") 
                + sendRequest.getHeader());
        SendResponseMessage sendResponse = null;
        try {
            // Delegates to the internal send; a normal return carries only an empty payload.
            sendResponse = (SendResponseMessage)sendMessage(sendRequest);
            logAction(" - Returning a SOAP SendResponseMessage");
            return sendResponse;  //return the proxy messageexchange response message
        } catch (InvalidMessageError ex) {
            logError(ex, ApplicationErrorCode.VALIDATIONFAIL.value(), sendRequest.getHeader());
            ApplicationFaultMessage faultMessage = new ApplicationFaultMessage();
            faultMessage.setAppErrorCode(ApplicationErrorCode.VALIDATIONFAIL);
            faultMessage.setDetails(ExceptionUtils.getAllMessages(ex));
            Throwable cause = ex.getCause();
            if(cause != null) {
                // indexOfType walks the whole throwable chain, matching subclasses too, and
                // returns -1 when no match is found; these two checks search from the cause, while
                // the next checks search from ex.
                if(org.apache.commons.lang.exception.ExceptionUtils.indexOfType(cause, FileSizeRestrictionException.class) != -1 ){
                    throw new ApplicationFault("Message size limit was exceeded and could not be delivered",faultMessage);
                }
                if(org.apache.commons.lang.exception.ExceptionUtils.indexOfType(cause, RestrictedFileException.class) != -1) {
                    throw new ApplicationFault("Message name or filename extension is restricted and could not be delivered",faultMessage);
                }
                // No nack is attempted when the request header was invalid or could not be
                // converted to a proxy.
                if(org.apache.commons.lang.exception.ExceptionUtils.indexOfType(ex, InvalidRequestHeaderException.class) == -1 && 
                    org.apache.commons.lang.exception.ExceptionUtils.indexOfType(ex, ConversionToProxyError.class) == -1) {
                    // A parsing failure anywhere in the chain also suppresses the nack, but it
                    // still gets the validation text below.
                    if(org.apache.commons.lang.exception.ExceptionUtils.indexOfType(ex, MessageParsingException.class) == -1){
                        SendRequestMessage nackMessage =(SendRequestMessage)createNegativeAcknowledgement(sendRequest, ex);
                        if(nackMessage != null){
                                faultMessage.setNack(nackMessage);
                        }
                    }
                    // These tests look only at the direct cause, unlike the chain searches above;
                    // for example, a direct UnknownMailboxException cause with no header error
                    // gives a nack attempt plus the "recipient did not exist" text, and any other
                    // cause falls through to "Invalid message".
                    if(cause instanceof MessageParsingException || cause instanceof MessageValidationException) {
                        throw new ApplicationFault("The message did not pass validation and could not be delivered",faultMessage);
                    } else if(cause instanceof InvalidEDIAccountException || cause instanceof UnknownMailboxException) {
                        throw new ApplicationFault("The message recipient did not exist in the ZalnoRen Messaging System",faultMessage);
                    } else if(cause instanceof ZalnoRenAddressException) {
                        throw new ApplicationFault("The message sender or recipient was addressed incorrectly",faultMessage);
                    }
                }
            }
            throw new ApplicationFault("Invalid message",faultMessage);
        } catch (UnableToSendError ex) {
            logError(ex, ApplicationErrorCode.TEMPORARYFAIL.value(), sendRequest.getHeader());
            ApplicationFaultMessage faultMessage = new ApplicationFaultMessage();
            faultMessage.setAppErrorCode(ApplicationErrorCode.TEMPORARYFAIL);
            faultMessage.setDetails(ExceptionUtils.getAllMessages(ex));
            throw new ApplicationFault("The message could not be relayed; please try again later",faultMessage);
        } catch (UnexpectedSoftwareError ex) {
            logError(ex, ApplicationErrorCode.UNEXPECTED.value(), sendRequest.getHeader());
            ApplicationFaultMessage faultMessage = new ApplicationFaultMessage();
            faultMessage.setAppErrorCode(ApplicationErrorCode.UNEXPECTED);
            faultMessage.setDetails(ExceptionUtils.getAllMessages(ex));
            // A nack is built for unexpected errors unless a ServiceUnavailableError appears in
            // the chain.
            if(org.apache.commons.lang.exception.ExceptionUtils.indexOfType(ex, ServiceUnavailableError.class) == -1){
                SendRequestMessage nackMessage =(SendRequestMessage)createNegativeAcknowledgement(sendRequest, ex);
                if(nackMessage != null){
                        faultMessage.setNack(nackMessage);
                }
            }
            throw new ApplicationFault("An unexpected unrecoverable error occurred while trying to relay the message",faultMessage);
        } finally{
            persistDebugLogAction();
            messageHandlerThreadLocal.remove();
            userProfileHandlerThreadLocal.remove();
            debugLogBufferThreadLocal.remove();
        }
    } 
   
    /**
     * Answers with a fixed application name and interface version plus the product version from
     * SystemProfile; no schema check or authentication is done.
     */
    @Override
    @WebMethod
    public GetVersionResponseMessage getVersion(EmptyType getVersionRequest) {
        GetVersionResponseMessage getVersionResponse = new GetVersionResponseMessage();
        getVersionResponse.setApplication("HMS");
        getVersionResponse.setApplicationVersion(SystemProfile.getProductFullVersion());
        getVersionResponse.setInterfaceVersion("1.2");
        return getVersionResponse;
    }

    /**
     * Internal pipeline: it resolves the sender profile, wires a new handler to a message store
     * for that profile, the shared client and the debug buffer, and then hands the request over.
     */
    @Override
    public IHMSEndpointResponseMessage send(IHMSEndpointRequestMessage requestMessage) throws InvalidMessageError, UnableToSendError, UnexpectedSoftwareError {
        // Null when debugging is off for this request; it is passed on to the handler unchanged.
        StringBuffer debugLogBuffer = debugLogBufferThreadLocal.get();
        //prepare request proxy message
        SendRequestMessage sendRequestMessage = (SendRequestMessage)requestMessage;
        UserProfile userProfile = setupProfile(sendRequestMessage);
        // Stored before any handler work so that createNegativeAcknowledgement can find the
        // profile if a later step fails.
        userProfileHandlerThreadLocal.set(userProfile);
        DefaultMessageStore messageStore = new DefaultMessageStore(userProfile);
        EndpointMessageHandler messageHandler  = new EndpointMessageHandler();
        messageHandler.setDefaultMessageStore(messageStore);
        messageHandler.setIHMSEndpointMessageConverter(new EndpointMessageConverter());
        messageHandler.setConnectionClient(connectionClient);
        messageHandler.setDebugEnabled(debugEnabled);       
        messageHandler.setDebugLogBuffer(debugLogBuffer);
        // Stored before handleRequestMessage runs, so that after a failure inside it the nack
        // builder can still read the handler's proxy and processor.
        messageHandlerThreadLocal.set(messageHandler);
        messageHandler.handleRequestMessage(userProfile,sendRequestMessage);
        EmptyType emptyType = new EmptyType();
        SendResponseMessage responseMessage = new SendResponseMessage();
        responseMessage.setReturn(emptyType);
        return responseMessage;
    }

    /**
     * Builds a negative acknowledgement for a failed request; each missing piece or failed step
     * logs an UNEXPECTED error and returns null, and the caller attaches a nack only when the
     * result is non-null.
     */
    private IHMSEndpointRequestMessage createNegativeAcknowledgement(IHMSEndpointRequestMessage requestMessage, Exception exception) {
        logAction("Start Creating Negative Acknowledgement");
        UserProfile userProfile = userProfileHandlerThreadLocal.get();
        // Null when setupProfile threw before the profile could be stored.
        if(userProfile==null){
            UnexpectedSoftwareError error = new UnexpectedSoftwareError("The userProfile is null and yet to be initialised. Negative Acknowledgement is not created.");
            logError(error, ApplicationErrorCode.UNEXPECTED.value(), ((SendRequestMessage)requestMessage).getHeader());
            return null;
        }
        EndpointMessageHandler messageHandler = messageHandlerThreadLocal.get();
        MessageProxy messageProxy = messageHandler.getMessageProxy();
        if(messageProxy==null){
            UnexpectedSoftwareError error = new UnexpectedSoftwareError("The messageProxy is null. The messageHandler fails to return valid messageProxy.");
            logError(error, ApplicationErrorCode.UNEXPECTED.value(), ((SendRequestMessage)requestMessage).getHeader());
            return null;
        }
        IHMSEndpointRequestMessage ackMessage = null;
        AcknowledgementProxy acknowledgement = null;
        MessageProcessor messageProcessor = messageHandler.getMessageProcessor();
        if(messageProcessor==null){
            UnexpectedSoftwareError error = new UnexpectedSoftwareError("The messageProcessor is null and fails to be initialised. Negative Acknowledgement fails to be created.");
            logError(error, ApplicationErrorCode.UNEXPECTED.value(), ((SendRequestMessage)requestMessage).getHeader());
            return null;
        }
        try {
           // The processor builds the raw nack from the original proxy and the exception; if it
           // returns null, no error is logged and the method returns null at the end.
           acknowledgement = messageProcessor.createRawOutgoingNegativeAcknowledgement(messageProxy, exception);
           if(acknowledgement!=null){
               acknowledgement.setAcknowledgementType(2);
               messageProcessor.process(acknowledgement, 0);
           } 
        } catch (Exception ex) {
            UnexpectedSoftwareError error = new UnexpectedSoftwareError("The messageProcessor fails to create Negative Acknowledgement.", ex);
            logError(error, ApplicationErrorCode.UNEXPECTED.value(), ((SendRequestMessage)requestMessage).getHeader());
            return null;
        }
        // Conversion is kept in its own try block so that a conversion failure is logged with its
        // own message.
        try {
            if(acknowledgement!=null){
                ackMessage = messageHandler.getIHMSEndpointMessageConverter().convertToHMSEndPointRequestMessage(userProfile, acknowledgement);
                String ackBusinessTxId = ((SendRequestMessage)ackMessage).getHeader().getBusinessTransactionId();
                String requestBusinessTxId = ((SendRequestMessage)requestMessage).getHeader().getBusinessTransactionId();
                // Copies the request's business transaction id only when the nack has none; for
                // example, a request with "TX1" and a nack with a blank id yields a nack with
                // "TX1", while a nack that already has an id keeps it.
                if(StringUtils.isBlank(ackBusinessTxId) && StringUtils.isNotBlank(requestBusinessTxId)){
                    ((SendRequestMessage)ackMessage).getHeader().setBusinessTransactionId(requestBusinessTxId);
                }
            }  
        } catch (Exception ex) {
            UnexpectedSoftwareError error = new UnexpectedSoftwareError("The acknowledgementProxy fails to be converted to acknowledgementMessage.", ex);
            logError(error, ApplicationErrorCode.UNEXPECTED.value(), ((SendRequestMessage)requestMessage).getHeader());
            ackMessage = null;
        }
        logAction(" - ackMessage created :" +  (ackMessage == null ? "false"  : " true"));
        return ackMessage;
    }
        
    /**
     * Setup user profile
     * @param sendRequestMessage the incoming request message
     * @return the user profile of the request's sender
     * @throws InvalidMessageError
     * @throws UnableToSendError
     * @throws UnexpectedSoftwareError 
     */
    protected UserProfile setupProfile(SendRequestMessage sendRequestMessage ) throws  InvalidMessageError, UnableToSendError, UnexpectedSoftwareError {
        String senderAlias = null;
        // Called outside the try block below, so its InvalidMessageError propagates without the
        // server error code prefix; credential failures are reported before any header checks.
        UserProfile userProfile = authenticate();
        try {
            //retrieve sender information
            Header header  = sendRequestMessage.getHeader();
            if(header == null){
                throw new InvalidMessageError("The request message's header is null.");
            }
            Address sender = header.getSender();
            if(sender == null){
                throw new InvalidMessageError("The request sender's address is null.");
            }
            // The universal id and its type are used only when both are non-blank, joined by '^'
            // (for example "ABC123" and "L" give "ABC123^L"); otherwise the namespaceId alone is
            // the alias.
            if(sender.getUniversalId()!= null 
                    && sender.getUniversalIdType() != null 
                    && sender.getUniversalId().trim().length() != 0 
                    && sender.getUniversalIdType().trim().length() != 0){
                senderAlias = sender.getUniversalId() + '^' + sender.getUniversalIdType();
            } else {
                senderAlias = sender.getNamespaceId();
            }
            if(StringUtils.isBlank(senderAlias)){
                throw new InvalidMessageError("The request sender address's namespaceId or universalIdentifier must have value.");
            }
            logAction("Start User Profile setup");
            if(wsContext == null){
                throw new ServerException("Initialization failed. The Web Service context is not initialized.");
            }
            // The servlet context provides the active profiles shared by the application.
            MessageContext mc = wsContext.getMessageContext();
            ServletContext servletContext = (ServletContext) mc.get(MessageContext.SERVLET_CONTEXT);
            lookupProfiles = (UserProfile[])servletContext.getAttribute("ACTIVEUSERPROFILE");
            // With no active profiles, only a request carrying valid header credentials can
            // proceed; this guarantees the array is non-empty whenever userProfile is null below.
            if(lookupProfiles == null || lookupProfiles.length == 0) {
                //no active profiles: an authenticated user profile is required
                if(userProfile == null){
                    throw new ServerException("Initialization failed. The system profile and user profile are not properly configured.");
                } 
            }
        } catch (InvalidMessageError ime) {
            throw new InvalidMessageError(WSError.getServerErrorCode(ime) + ime.getMessage(), ime);
        } catch (ServerException se) {
            throw new UnexpectedSoftwareError(WSError.getServerErrorCode(se) + se.getMessage(), se);
        }
        //lookup senderAlias from LDAP
        try {
                // The shared client is opened per lookup and closed in the finally block below,
                // even when the lookup or matching fails.
                connectionClient.openConnection();
                logAction(" - open connection for looking up alias.[" + senderAlias + "]");
                // The lookup runs as the authenticated profile when there is one, otherwise as the
                // first active profile.
                String senderEdi = connectionClient.sendAliasLookupRequest(userProfile!=null?userProfile:lookupProfiles[0], senderAlias);
                logAction(" - lookup alias [" + senderAlias + "] from ldap: " + senderEdi);
                // When the lookup finds nothing, the alias itself is treated as the sender's EDI
                // name.
                senderEdi = senderEdi!=null?senderEdi:senderAlias;
                logAction(" - lookup alias [" + senderAlias + "] result :" + senderEdi);
                // Both sides of each comparison are normalised through DotNetNaming, so mailbox
                // and sender names match in the same form.
                senderEdi = DotNetNaming.fromDotNetName(senderEdi);
                // An authenticated caller may send only as itself; the mismatch error is not
                // caught by the handlers below and propagates unchanged.
                if(userProfile!=null){
                    if(DotNetNaming.fromDotNetName(userProfile.getMessaging().getMailbox()).equals(senderEdi)){
                        return userProfile;
                    } else {
                        throw new InvalidMessageError(WSError.getWSError(WSError.HMS_ENDPOINT_WSSERVER_VALID_ERROR_6) + "The login account '" + DotNetNaming.fromDotNetName(userProfile.getMessaging().getMailbox())  
                                                                 + "' is different from the sender account '" + senderEdi + "' resolved from the request header");
                    }
                }
                // Reached only when userProfile is null; the first active profile whose mailbox
                // matches the sender is returned.
                for(UserProfile lookupProfile: lookupProfiles) {
                    if(DotNetNaming.fromDotNetName(lookupProfile.getMessaging().getMailbox()).equals(senderEdi)){
                        logAction(" - alias [" + senderAlias + "] found user profile [" + lookupProfile.getName() + "] successfully.");
                        return lookupProfile;
                    }
                }
                // Caught just below and reported as an InvalidMessageError.
                throw new LDAPLookupException("The request message's sender namespace does not exist in the list of Web Service accounts or request message's sender is not web-service configured.");
        } catch (ConnectionException ce) {
                throw new UnableToSendError(WSError.getServerErrorCode(ce) + ce.getMessage(), ce);
        } catch (LDAPLookupException ldape){
                Throwable th = ldape.getCause();
                // An IOException cause whose message contains "Response code: 403" is treated as a
                // certificate problem and reported as an unexpected error, so send attaches a nack
                // unless a ServiceUnavailableError is in the chain; any other lookup failure
                // becomes an InvalidMessageError.
                if(th !=null && th instanceof IOException && th.getMessage().contains("Response code: 403")){
                        UserProfile lookupUser = userProfile!=null?userProfile:lookupProfiles[0];
                        SecurityException se = new SecurityException("Response code 403. The recipient [" + lookupUser.getName() +"] certificate has expired or is not yet valid.");
                        throw new UnexpectedSoftwareError(WSError.getServerErrorCode(se) + se.getMessage(), se);
                } else {
                        throw new InvalidMessageError(WSError.getServerErrorCode(ldape) + ldape.getMessage(), ldape);
                }
        } finally {
                connectionClient.closeConnection();
        }
    }
    
    /**
     * Returns the current thread's handler; this is null outside a send call or after its finally
     * block has run.
     */
    public EndpointMessageHandler getEndpointMessageHandler(){
        return messageHandlerThreadLocal.get();
    }
    
    private boolean isDebugEnabled(){
        return debugEnabled;
    }
   
    /**
     * Writes the request's debug text to the servlet's debug log only when both the log and the
     * buffer exist, then empties the buffer; delete clamps its end index to the buffer length, so
     * using capacity removes everything.
     */
    private void persistDebugLogAction(){
        StringBuffer debugLogBuffer = debugLogBufferThreadLocal.get();
        if(WSInterconnectServlet.getDebugLog()!=null && debugLogBuffer!=null){
            Log wsDebug = WSInterconnectServlet.getDebugLog();
            wsDebug.log(debugLogBuffer.toString());
            debugLogBuffer.delete(0, debugLogBuffer.capacity());
            debugLogBuffer.trimToSize();
        }
    }
    
     /**
      * Appends one line when debugging is enabled and this thread has a buffer; otherwise the
      * message is dropped, and nothing is written out until persistDebugLogAction runs.
      */
     private void logAction(String message) {
        StringBuffer debugLogBuffer =  debugLogBufferThreadLocal.get();
        if(isDebugEnabled() && debugLogBuffer!=null){
            debugLogBuffer = debugLogBuffer.append(message).append(System.getProperty("line.separator"));
        } 
    } 
     
    /**
     * Writes to the default error log whether or not debugging is on, including the header's
     * string form when a header is available.
     */
    private void logError(Exception ex, String faultCode, Header header) {
        Log log = Log.getDefaultErrorLog();
        if(header!=null){
            log.log("WebService server error code [" + faultCode + "] for message with header: " +System.getProperty("line.separator") +  header, ex);
        } else {
            log.log("WebService server error code [" + faultCode + "] for unknown message header", ex);
        } 
    }
    
}
