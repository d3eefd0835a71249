/*
 * Implements IEncryptor by delegating each operation to one of two helpers: encrypt, encryptOnly
 * and signOnly go to XspEncryption, while decrypt, decryptOnly and verifySignatureOnly go to
 * XspDecryption. The constructor gets one encrypted-container and one signed-container profile
 * service for XspVersion.V_2010 and gives the same two instances to both helpers. The static
 * getOrganisation validates an address and turns it into an XML namespace string.
 */
package net.zalnoren.smd.xsp;

import au.gov.garvolia.xsp.EncryptedContainerProfileService;
import au.gov.garvolia.xsp.SignedContainerProfileService;
import au.gov.garvolia.xsp.XspException;
import au.gov.garvolia.xsp.XspFactory;
import au.gov.garvolia.xsp.XspVersion;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.ZalnoRenAddressException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.processor.Name;
import nz.co.aldazo.hms2.security.IEncryptor;

import org.apache.commons.lang.StringUtils;

// Encrypts, decrypts, signs and verifies messages using the 2010 XSP profile services.
public class XspEncryptor implements IEncryptor {

	static final String SMD_MESSAGE_NAMESPACE = "http://ns.electronichealth.net.au/smd/xsd/Message/2010";

	static final String HPIO_NAMESPACE = "http://ns.electronichealth.net.au/id/hi/hpio/1.0/";

	/**
	 * The only universalIDType getOrganisation accepts, compared case-sensitively with equals.
	 */
	static final String HPIO_UNIVERSALIDTYPE = "ISO";

	/**
	 * getOrganisation requires universalID to be exactly this prefix followed by 16 digit
	 * characters.
	 */
	static final String HPIO_UNIVERSALID_PREFIX = "1.2.36.1.2001.1003.0.";

	/**
	 * Both helpers are created and wired once in the constructor, and every interface call reuses
	 * them.
	 */
	private XspDecryption xspDecryption;

    private XspEncryption xspEncryption;

    /**
     * Default constructor.
     *
     * @throws XspException if a new XspFactory instance could not be created.
     */
	public XspEncryptor() throws XspException {
        xspDecryption = new XspDecryption();
        xspEncryption = new XspEncryption();

        //Set the encrypted and signed container profile service instances into the encryptor and the decryptor.
        EncryptedContainerProfileService encryptedContainerProfileService =  XspFactory.getInstance().getEncryptedContainerProfileService(XspVersion.V_2010);
        SignedContainerProfileService signedContainerProfileService = XspFactory.getInstance().getSignedContainerProfileService(XspVersion.V_2010);

        // Both helpers receive the same service instances, so they encrypt and decrypt against one
        // configuration. The setters run here, before any interface method can be called.
        xspDecryption.setEncryptedContainerProfileService(encryptedContainerProfileService);
        xspDecryption. setSignedContainerProfileService(signedContainerProfileService);

        xspEncryption.setEncryptedContainerProfileService(encryptedContainerProfileService);
        xspEncryption.setSignedContainerProfileService(signedContainerProfileService);

    }
	/**
	 * @see nz.co.aldazo.hms2.security.IEncryptor#encrypt(MessageProxy, UserProfile)
	 */
	@Override
	public void encrypt(MessageProxy mproxy, UserProfile profile) throws HMSException {
	    // The helper's HMSException reaches the caller unchanged.
	    xspEncryption.encrypt(mproxy, profile);
	}

	/**
	 * @see nz.co.aldazo.hms2.security.IEncryptor#decrypt(MessageProxy, UserProfile)
	 */
	@Override
	public void decrypt(MessageProxy mproxy, UserProfile profile) throws HMSException {
	    xspDecryption.decrypt(mproxy, profile);
	}

	// convert hpio address to xml name space that the xsp can understand
	static String getOrganisation(String toZalnoRenAddr) throws ZalnoRenAddressException {
		// Parsing comes before validation, so any exception from the Name constructor propagates
		// ahead of the checks below.
		Name toZalnoRenAddrObj = new Name(toZalnoRenAddr);
		String universalID = toZalnoRenAddrObj.getUniversalID();
		String universalIDType = toZalnoRenAddrObj.getUniversalIDType();
		// The checks run in a fixed order: blank type, wrong type, blank ID, missing prefix, wrong
		// length. The first failure decides the exception message.
		if (StringUtils.isBlank(universalIDType)) {
			throw new ZalnoRenAddressException("Invalid HPI-O address '" + toZalnoRenAddr
					+ "': universalIDType is null or empty");
		} else if (!HPIO_UNIVERSALIDTYPE.equals(universalIDType)) {
			throw new ZalnoRenAddressException("Invalid HPI-O address '" + toZalnoRenAddr + "': universalIDType is not '"
					+ HPIO_UNIVERSALIDTYPE + "'");
		} else if (StringUtils.isBlank(universalID)) {
			throw new ZalnoRenAddressException("Invalid HPI-O address '" + toZalnoRenAddr + "': universalID is null or empty");
		} else if (!universalID.startsWith(HPIO_UNIVERSALID_PREFIX)) {
			throw new ZalnoRenAddressException("Invalid HPI-O address '" + toZalnoRenAddr
					+ "': universalID is not prefixed with the identifier '" + HPIO_UNIVERSALID_PREFIX
					+ "' Garvolia has registered with ISO for HPI");
		} else if (universalID.length() != HPIO_UNIVERSALID_PREFIX.length() + 16) {
			throw new ZalnoRenAddressException("Invalid HPI-O address '" + toZalnoRenAddr
					+ "': HPI-O in the universalID is not 16 digits");
		}

		// now the universalID should have been 16 digits long
		String hpio = universalID.substring(HPIO_UNIVERSALID_PREFIX.length());
		// The length check above guarantees hpio is exactly 16 characters, so this only rejects
		// non-digit characters. For example, a universalID of the prefix plus "8003620000000000"
		// passes, and the method returns HPIO_NAMESPACE followed by "8003620000000000".
		if (!StringUtils.isNumeric(hpio)) {
			throw new ZalnoRenAddressException("Invalid HPI-O address '" + toZalnoRenAddr
					+ "': HPI-O in the universalID is not digits");
		}
		return HPIO_NAMESPACE + hpio;
	}

    /**
     * @see nz.co.aldazo.hms2.security.IEncryptor#encryptOnly(MessageProxy, UserProfile)
     */
    @Override
    public void encryptOnly(MessageProxy mproxy, UserProfile profile) throws HMSException {
        xspEncryption.encryptOnly(mproxy, profile);
    }

    /**
     * Decodes message
     *
     * @param mproxy the message proxy to decode
     * @param profile the user profile
     * @throws HMSException if the message could not be decrypted
     */
    @Override
    public void decryptOnly(MessageProxy mproxy, UserProfile profile) throws HMSException {
        xspDecryption.decryptOnly(mproxy, profile);
    }

    /**
     * @see nz.co.aldazo.hms2.security.IEncryptor#signOnly(MessageProxy, UserProfile)
     */
    @Override
    public void signOnly(MessageProxy mproxy, UserProfile profile) throws HMSException {
        xspEncryption.signOnly(mproxy, profile);
    }

    /**
     * @see nz.co.aldazo.hms2.security.IEncryptor#verifySignatureOnly(MessageProxy, UserProfile)
     */
    @Override
    public void verifySignatureOnly(MessageProxy mproxy, UserProfile profile) throws HMSException {
        // The interface name verifySignatureOnly maps to the helper's verifyOnly method.
        xspDecryption.verifyOnly(mproxy, profile);
    }
}
