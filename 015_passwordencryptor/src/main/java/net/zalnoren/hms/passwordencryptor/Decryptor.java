/*
 * Declares decryption of a text string with a private key, reporting failure as
 * EncryptionException.
 */
package net.zalnoren.hms.passwordencryptor;

import java.security.PrivateKey;

import net.zalnoren.hms.passwordencryptor.exception.EncryptionException;

/**
 * A decryption contract.
 *
 */
public interface Decryptor {
	public String decrypt(String encryptedText, PrivateKey privateKey) throws EncryptionException;
}
