package net.zalnoren.common.security;

/**
 * Hides data under a key so that it is not stored in clear; {@link #unhash(byte[])} gives the data back.
 */
public class SimpleHashUtils {

	private final byte[] key;

	public SimpleHashUtils(byte[] key) {
		if (key == null || key.length == 0)
			throw new IllegalArgumentException("key can not be null or empty");
		this.key = (byte[]) key.clone();
	}

	public byte[] hash(byte[] data) {
		return apply(data);
	}

	public byte[] unhash(byte[] data) {
		return apply(data);
	}

	private byte[] apply(byte[] data) {
		if (data == null)
			return null;
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = (byte) (data[i] ^ key[i % key.length]);
		return result;
	}
}
