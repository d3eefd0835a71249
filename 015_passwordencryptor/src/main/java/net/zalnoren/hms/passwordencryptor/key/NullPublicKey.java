/*
 * Stands in for a public key: each of its three accessors logs an error and returns an empty
 * string or a zero-length byte array instead of key data.
 */
package net.zalnoren.hms.passwordencryptor.key;

import java.security.PublicKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Placeholder public key that logs an error whenever it is used.
 *
 */
public class NullPublicKey implements PublicKey {
	
	private static final Log LOG = LogFactory.getLog(NullPublicKey.class);

	@Override
	public String getAlgorithm() {
		LOG.error("Invalid public key.");
		return "";
	}

	@Override
	public String getFormat() {
		LOG.error("Invalid public key.");
		return "";
	}

	@Override
	public byte[] getEncoded() {
		LOG.error("Invalid public key.");
		return new byte[0];
	}

}
