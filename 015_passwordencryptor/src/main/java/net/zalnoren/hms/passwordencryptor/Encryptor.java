/*
 * Declares encryption of plain text with a public key into bytes, reporting failure as
 * EncryptionException.
 */
package net.zalnoren.hms.passwordencryptor;

import java.security.PublicKey;

import net.zalnoren.hms.passwordencryptor.exception.EncryptionException;

/**
 * An encryption contract.
 *
 */
public interface Encryptor {
	public byte[] encrypt(String plainText, PublicKey publicKey) throws EncryptionException;
}
