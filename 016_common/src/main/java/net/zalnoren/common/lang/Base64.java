package net.zalnoren.common.lang;

/**
 * Base64 text of binary data; commons-codec does the work.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
	}

	public static byte[] decode(String text) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(text);
	}
}
