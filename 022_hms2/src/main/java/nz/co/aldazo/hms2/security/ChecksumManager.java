package nz.co.aldazo.hms2.security;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

import nz.co.aldazo.hms2.FileUtils;

/**
 * Checksums of message files.
 */
public class ChecksumManager {

	/**
	 * The SHA-256 checksum (hex) of the content of the file.
	 */
	public static String compute(String path) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return new String(Hex.encodeHex(digest.digest(FileUtils.read(new File(path)))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
