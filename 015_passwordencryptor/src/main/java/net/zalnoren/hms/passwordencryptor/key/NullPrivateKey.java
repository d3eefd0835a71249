/*
 * Stands in for a private key: each of its three accessors logs an error and returns an empty
 * string or a zero-length byte array instead of key data.
 */
package net.zalnoren.hms.passwordencryptor.key;

import java.security.PrivateKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Placeholder private key that logs an error whenever it is used.
 *
 */
public class NullPrivateKey implements PrivateKey {

	private static final Log LOG = LogFactory.getLog(NullPrivateKey.class);

	@Override
	public String getAlgorithm() {
		LOG.error("Invalid private key.");
		return "";
	}

	@Override
	public String getFormat() {
		LOG.error("Invalid private key.");
		return "";
	}

	@Override
	public byte[] getEncoded() {
		LOG.error("Invalid private key.");
		return new byte[0];
	}

}
