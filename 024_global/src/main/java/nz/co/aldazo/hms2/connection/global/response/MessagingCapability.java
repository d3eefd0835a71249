package nz.co.aldazo.hms2.connection.global.response;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import net.zalnoren.common.lang.Base64;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/*
 * 	Information of messaging address and capability.
 */
public class MessagingCapability implements Serializable {
	private static final long serialVersionUID = -9145155281976690608L;
	
	/** Service category. */
    private String serviceCategory;
    /** Interface for message transportation.
     *  @see MessagingConstant.MessagingType
     */
    private MessagingConstant.MessagingType messagingInterface;
    /** Messaging address. */
    private String messagingAddress;
    /** Type of encryption interface used.
     * 	@see MessagingConstant.EncryptionType
     */
    private MessagingConstant.EncryptionType encryptionInterface;
    /** Encryption certificate. */
    private transient X509Certificate encryptionCertificate;
    /** Base64 string value of encryption certificate. */
    private String encryptionCertificateString;
    /** Either CLIENT or SERVER. 
     * 	@see MessagingConstant.Mode
     */
    private MessagingConstant.Mode encryptionMode; 
    /** Verification mode.
     *  @see MessagingConstant.Mode
     */
    private MessagingConstant.Mode validationMode;
    
    public MessagingCapability(){}

    /**
     * Factory method for creating JMS based capability.
     * @param messagingAddress messaging address for the service.
     * @param serviceCategory service category
     * @param encryptionCertificate encryption certificate
     * @return The JMS based MessagingCapability.
     */
    public static MessagingCapability makeJMSInstance(String messagingAddress, String serviceCategory,
    		X509Certificate encryptionCertificate) throws CertificateEncodingException
    {
    	Validate.notNull(serviceCategory, "serviceCategory should not be null.");
        
    	MessagingCapability mc=new MessagingCapability(); 
    	mc.setMessagingAddress(messagingAddress);
        mc.setServiceCategory(serviceCategory);
        mc.setMessagingInterface(MessagingConstant.MessagingType.JMS);
        mc.setEncryptionCertificate(encryptionCertificate);
        mc.setEncryptionMode(MessagingConstant.Mode.CLIENT);
        mc.setValidationMode(MessagingConstant.Mode.CLIENT);
        mc.setEncryptionInterface(MessagingConstant.EncryptionType.HMS);
        
        return mc;
    }
    
    /**
     * Factory method for creating SMD based capability.
     * @param messagingAddress messaging address for the service
     * @param serviceCategory service category.
     * @param encryptionCertificate encryption certificate
     * @param encryptionMode encryption mode
     * @param validationMode validation mode
     */
    public static MessagingCapability makeSMDInstance(String messagingAddress, String serviceCategory,
    		X509Certificate encryptionCertificate, MessagingConstant.Mode encryptionMode, MessagingConstant.Mode validationMode)
    {
    	Validate.notNull(serviceCategory, "serviceCategory should not be null.");
        
    	MessagingCapability mc = new MessagingCapability();
    	mc.setMessagingAddress(messagingAddress);
        mc.setServiceCategory(serviceCategory);
        mc.setMessagingInterface(MessagingConstant.MessagingType.HTTP);
        try
		{
			mc.setEncryptionCertificate(encryptionCertificate);
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}
        mc.setEncryptionMode(encryptionMode);
        mc.setValidationMode(validationMode);
        mc.setEncryptionInterface(MessagingConstant.EncryptionType.XSP);
        
        return mc;
    }
    
    /**
     * Factory method for creating SMD based capability in CLIENT encryption and validation mode.
     * @param messagingAddress messaging address for the service
     * @param serviceCategory service category.
     * @param encryptionCertificate encryption certificate
     */
    public static MessagingCapability makeSMDInstance(String messagingAddress, String serviceCategory,
    		X509Certificate encryptionCertificate)
    {
    	Validate.notNull(encryptionCertificate, "encryptionCertificate should not be null for CLIENT " +
    			"encryption mode.");    
    	
    	return makeSMDInstance(messagingAddress, serviceCategory, encryptionCertificate,
    			MessagingConstant.Mode.CLIENT, MessagingConstant.Mode.CLIENT);
    	
    }
    
    /**
     * Gets verification mode.
     * @return verification mode.
     */
    public MessagingConstant.Mode getValidationMode()
    {
        return validationMode;
    }
    
    /**
     * Sets verification mode.
     * @param validationMode verification mode to be set.
     */
    public void setValidationMode(MessagingConstant.Mode validationMode)
    {
        this.validationMode = validationMode;
    }
    
    /**
     * Gets service category.
     * @return Service category.
     */
    public String getServiceCategory()
    {
        return serviceCategory;
    }
    
    /**
     * Sets service category.
     * @param serviceCategory service category to be set.
     */
    public void setServiceCategory(String serviceCategory)
    {
        this.serviceCategory = serviceCategory;
    }
    
    /**
     * Gets interface used for message transportation.
     * @return interface for message transportation.
     */
    public MessagingConstant.MessagingType getMessagingInterface()
    {
        return messagingInterface;
    }
    
    /**
     * Sets interface used for message transportation.
     * @param messagingInterface messaging interface to be set.
     */
    public void setMessagingInterface(MessagingConstant.MessagingType messagingInterface)
    {
        this.messagingInterface = messagingInterface;
    }
    
    /**
     * Gets encryption mode.
     * @return encryption mode.
     * @see MessagingConstant.Mode
     */
    public MessagingConstant.Mode getEncryptionMode()
    {
        return encryptionMode;
    }
    
    /**
     * Sets encryption mode.
     * @param encryptionMode encryption mode to be set.
     * @see MessagingConstant.Mode
     */
    public void setEncryptionMode(MessagingConstant.Mode encryptionMode)
    {
        this.encryptionMode = encryptionMode;
    }
    
    /**
     * Gets messaging address.
     * @return messaging address.
     */
    public String getMessagingAddress()
    {
        return messagingAddress;
    }
    
    /**
     * Sets messaging address.
     * @param messagingAddress messaging address to be set.
     */
    public void setMessagingAddress(String messagingAddress)
    {
        this.messagingAddress = messagingAddress;
    }
    
    /**
     * Sets interface for encryption.
     * @param encryptionInterface interface for encryption to be set.
     */
     public void setEncryptionInterface(MessagingConstant.EncryptionType encryptionInterface)
     {
         this.encryptionInterface = encryptionInterface;
     }
    
    /**
     * Gets interface for encryption.
     * @return interface for encryption.
     */
     public MessagingConstant.EncryptionType getEncryptionInterface()
     {
         return encryptionInterface;
     }
    
    /**
     * Gets encryption certificate.
     * @return encryption certificate.
     */
    public X509Certificate getEncryptionCertificate()
    {
        return encryptionCertificate;
    }
    
    private Object readResolve()
    {
        setEncryptionCertificateString(encryptionCertificateString);
        return this;
    }
    
    /**
     * Sets encryption certificate.
     * @param encryptionCertificate encryption certificate to be set.
     */
    protected void setEncryptionCertificate(X509Certificate encryptionCertificate) throws CertificateEncodingException
    {
        this.encryptionCertificate = encryptionCertificate;
        if (encryptionCertificate != null)
        {
            encryptionCertificateString =
                    Base64.encode(encryptionCertificate.getEncoded());
        }
    }
    
    /**
     * Gets string value of encryption certificate.
     * @return A string of encryption certificate.
     */
    public String getEncryptionCertificateString()
    {
        return encryptionCertificateString;
    }
    
    /**
     * Sets encryption certificate by string value.  
     * @param encryptionCertificateString string value to be set.
     */
    public void setEncryptionCertificateString(String encryptionCertificateString)
    {
    	this.encryptionCertificateString = encryptionCertificateString;
    	 if (StringUtils.isNotBlank(encryptionCertificateString))
         {
             byte certBytes[] = Base64.decode(encryptionCertificateString);
             ByteArrayInputStream bis = new ByteArrayInputStream(certBytes);
             try
             {
                 encryptionCertificate = (X509Certificate) CertificateFactory.getInstance(
                         "X.509").generateCertificate(bis);
             }
             catch (CertificateException e)
             {
                 throw new IllegalArgumentException("Could not generate X509Certificate from encoded value [" +
                         encryptionCertificateString + "]: " + e.getMessage());
             }
         }
    }
        
}
