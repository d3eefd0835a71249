package nz.co.aldazo.hms2.security;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * Protects the content of a message for its recipient (sign and encrypt) and opens it again (decrypt and
 * verify), with the keys of the user profile.
 */
public interface IEncryptor {

	void encrypt(MessageProxy proxy, UserProfile userProfile) throws HMSException;

	void decrypt(MessageProxy proxy, UserProfile userProfile) throws HMSException;

	void encryptOnly(MessageProxy proxy, UserProfile userProfile) throws HMSException;

	void decryptOnly(MessageProxy proxy, UserProfile userProfile) throws HMSException;

	void signOnly(MessageProxy proxy, UserProfile userProfile) throws HMSException;

	void verifySignatureOnly(MessageProxy proxy, UserProfile userProfile) throws HMSException;
}
