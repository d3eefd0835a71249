package nz.co.zalnoren.hmsonline.web.sg.carrier;

import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.transformer.Transformer;

import java.util.HashMap;
import java.util.Map;

import nz.co.zalnoren.hlinkForms.transformers.AduroRemovePasswordTransformer;
import nz.co.zalnoren.hlinkForms.transformers.HISORemovePasswordTransformer;
import nz.co.zalnoren.hlinkForms.transformers.RemovePasswordTransformer;
import nz.co.zalnoren.hlinkForms.transformers.SOAPSignatureTransformer;
import nz.co.zalnoren.hlinkForms.transports.SOAPClientTransport;
import nz.co.zalnoren.hlinkForms.transports.SubmissionGatewayTransportConfig;
import nz.co.zalnoren.hmsonline.session.Session;
import nz.co.zalnoren.hmsonline.session.SessionManager;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;
import nz.co.zalnoren.hmsonline.web.ConfigurationException;
import nz.co.zalnoren.hmsonline.web.sg.bean.GenericSendBean;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;
import nz.co.zalnoren.hmsonline.web.sg.bean.SendBean;
import nz.co.zalnoren.hmsonline.web.sg.transformer.SpecialAuthoritiesRequestTransformer;
import nz.co.zalnoren.hmsonline.web.sg.transformer.SpecialAuthoritiesResponseTransformer;
import nz.co.zalnoren.hmsonline.web.sg.validator.FormsMessageValidator;
import nz.co.zalnoren.hmsonline.web.sg.validator.HL7MessageValidator;
import nz.co.zalnoren.hmsonline.web.sg.validator.MessageValidator;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ServerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A factory to return Carrier objects. The supported carriers are
 * <ul>
 * <li>Forms Carrier</li>
 * <li>Generic Forms Carrier</li>
 * </ul>
 *
 */
public final class CarrierFactory {

	/**
	 * constant value for forms application type.
	 */
	public static final String APPLICATION_TYPE_FORMS = "FORMS";
	
	/**
	 * constant value for HISO forms application type.
	 */
	public static final String APPLICATION_TYPE_HISO_FORMS = "HISOFORMS";
	
	/**
	 * constant value for Aduro forms application type.
	 */
	public static final String APPLICATION_TYPE_ADURO_FORMS = "ADUROFORMS";
	
	/**
	 * constant value for special authorities application type.
	 */
	public static final String APPLICATION_TYPE_SPECAUTH  = "SPECAUTH";
    /**
     * the log for this class.
     */
    private static final Log LOG = LogFactory.getLog(CarrierFactory.class);

    /**
     * the singleton instance for CarrierFactory.
     */
    private static CarrierFactory instance = new CarrierFactory();

    /**
     * the lock object for session.
     */
    private Object lockObject = new Object();

    /**
     * private constructor for the class.
     */
    private CarrierFactory() {
    }

    /**
     * Get the singleton instance of the class.
     * @return the instance of the class
     */
    public static CarrierFactory getInstance() {
        return instance;
    }

    /**
     * Create a new instance of a carrier object based on a given send action.
     * @param send User's choice of payload carrying messages for 
     * sending/accessing.
     * @param userProfile 
     *  the user profile. 
     * @return a new carrier instance. 
     * @throws ConfigurationException
     * 	if configuration exception occurs during creation of the carrier.
     */
    public Carrier createCarrier(Send send, UserProfile userProfile) throws ConfigurationException {
    	String applicationType = null;
    	if(send instanceof SendBean){
    		SendBean sendBean = (SendBean)send;
    		applicationType = sendBean.getMessage().getMessageType().getApplication();
    	}
    	else if(send instanceof GenericSendBean){
    		GenericSendBean sendBean = (GenericSendBean)send;
    		applicationType = sendBean.getGenericDataContainer().getApplication();
    	}
    	else{
    		throw new ConfigurationException("Unknown class type object:" + send.toString());
    	}

        Carrier carrier = getCarrierFromSession(applicationType,userProfile);
        //If carrier object does not exist in the session create a new one
        if (carrier == null) {
            carrier = doCreateCarrier(userProfile, applicationType);
            putCarrierIntoSession(carrier, applicationType, userProfile);
        }

        return carrier;
    }

    /**
     * Retrieves a carrier instance from session, if one exists.
     * @param appType the application type.
     * @param userProfile the user profile.
     * @return the carrier instance.
     */
    private Carrier getCarrierFromSession(String appType, UserProfile userProfile) {
        Carrier carrier = null;

        String ediAccount = userProfile.getMessaging().getMailbox();
        ediAccount = DotNetNaming.fromDotNetName(userProfile.getMessaging().getMailbox());

        SessionManager sessionManager = SessionManager.getInstance();
        String sessionId = sessionManager.getUserSessionID(ediAccount);

        if (sessionId != null) {
            Session session = sessionManager.getSession(sessionId);
            if (session != null) {
                carrier = (Carrier) session.get(appType);
            }
        }

        return carrier;
    }

    /**
     * Put a created carrier instance into session to store it.
     * @param carrier the carrier instance to store in session.
     * @param applicationType the application type.
     * @param userProfile the user profile.
     * @throws ConfigurationException configuration exception was occured in creation of the session. 
     */
    private void putCarrierIntoSession(
    		Carrier carrier, String applicationType, UserProfile userProfile) throws ConfigurationException {
    	SessionManager sessionManager = SessionManager.getInstance();
        String ediAccountName = DotNetNaming.fromDotNetName(userProfile.getMessaging().getMailbox());
        synchronized (lockObject) {
            String existingSessionId = sessionManager.getUserSessionID(ediAccountName);
            if (existingSessionId != null) {
                Session existingSession = sessionManager.getSession(existingSessionId);
                if (existingSession != null) {
                    existingSession.set(applicationType, carrier);
                    return;
                }
            }
        }
        Session session;
		try {
			session = sessionManager.createSession();
		} catch (ServerException ex) {
			throw new ConfigurationException("Unable to create a session.", ex);
		}
        String sessionId = session.getId();

        synchronized (lockObject) {
            boolean success = sessionManager.putUserSessionID(ediAccountName, sessionId);
            if (success) {
               session.set(applicationType, carrier);
            } else {
                //Cannot put user sessionId into session manager. Destroy session.
                try {
                    session.expire();
                } catch (UnableToDestroyException ex) {
                    LOG.info("Unable to destroy a newly created session.", ex);
                }
            }
        }
    }

    /**
     * Returns a new carrier instance based on a given carrier type.
     * @param userProfile the user profile.
     * @param appType the carrier type 
     * @return a newly created carrier.
     * @throws ConfigurationException
     * 	if configuration exception occurs during creation of the carrier.
     */
    private Carrier doCreateCarrier(UserProfile userProfile, String appType) throws ConfigurationException {
    	if(APPLICATION_TYPE_HISO_FORMS.equalsIgnoreCase(appType) || APPLICATION_TYPE_ADURO_FORMS.equalsIgnoreCase(appType)) {
    		return createGenericFormsCarrier(appType);
    	}
    	else if (APPLICATION_TYPE_FORMS.equalsIgnoreCase(appType)){
    		return createFormsCarrier();
    	}
    	else if(APPLICATION_TYPE_SPECAUTH.equalsIgnoreCase(appType)){
    		return createHealthPacSACarrier(userProfile, appType);
    	}

    	
    	throw new ConfigurationException("Unable to create carrier, unrecognised type '" + appType + "'");
    }

    /**
     * Creates and returns an instance of health pac SA carrier implementation.
     * @param userProfile the user profile.
     * @param appType the application type.
     * @return the newly created instance of carrier.
     * @throws ConfigurationException if the carrier cannot be configured.
     */
    private FormsCarrier createHealthPacSACarrier(UserProfile userProfile, String appType) throws ConfigurationException {
    	try {
            MessageValidator validator = new HL7MessageValidator(userProfile, appType);
            Transformer[] requestTransformers =  {new RemovePasswordTransformer(), 
            		new SpecialAuthoritiesRequestTransformer(userProfile)};
            Transformer[] responseTransformers = {new SpecialAuthoritiesResponseTransformer(userProfile) };
            Map params = new SubmissionGatewayTransportConfig().getTransportParameters();
            ParameterSet paramsSet = new ParameterSet(params);
            SOAPClientTransport transport = new SOAPClientTransport(paramsSet);
            return new FormsCarrier(validator, requestTransformers, transport, responseTransformers);
        } catch (com.ixtero.forms.api.configuration.ConfigurationException ex) {
            throw new ConfigurationException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Creates and returns an instance of forms carrier implementation.
     * @return the newly created instance of carrier.
     * @throws ConfigurationException if the carrier cannot be configured.
     */
    private FormsCarrier createFormsCarrier() throws ConfigurationException {
        try {
            MessageValidator validator = new FormsMessageValidator();
            Transformer[] transformers =  {new RemovePasswordTransformer(),
            		new SOAPSignatureTransformer(new ParameterSet(new HashMap()))};
            Map params = new SubmissionGatewayTransportConfig().getTransportParameters();
            ParameterSet paramsSet = new ParameterSet(params);
            SOAPClientTransport transport = new SOAPClientTransport(paramsSet);
            return new FormsCarrier(validator, transformers, transport, null);
        } catch (com.ixtero.forms.api.configuration.ConfigurationException ex) {
            throw new ConfigurationException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Creates and returns an instance of generic forms carrier implementation.
     * @param appType the application type.
     * @return the newly created instance of carrier.
     * @throws ConfigurationException if the carrier cannot be configured.
     */
    private GenericFormsCarrier createGenericFormsCarrier(String appType) throws ConfigurationException {
        try {
            MessageValidator validator = new FormsMessageValidator();
            Transformer[] transformers =  new Transformer[2];
            if(APPLICATION_TYPE_HISO_FORMS.equalsIgnoreCase(appType)){
            	transformers[0] = new HISORemovePasswordTransformer();;
            }
            else if(APPLICATION_TYPE_ADURO_FORMS.equalsIgnoreCase(appType)) {
            	transformers[0] = new AduroRemovePasswordTransformer();
            }
            transformers[1] = new SOAPSignatureTransformer(new ParameterSet(new HashMap()));
            Map params = new SubmissionGatewayTransportConfig().getTransportParameters();
            ParameterSet paramsSet = new ParameterSet(params);
            SOAPClientTransport transport = new SOAPClientTransport(paramsSet);
            return new GenericFormsCarrier(validator, transformers, transport, null);
        } catch (com.ixtero.forms.api.configuration.ConfigurationException ex) {
            throw new ConfigurationException(ex.getMessage(), ex);
        }
    }

}
