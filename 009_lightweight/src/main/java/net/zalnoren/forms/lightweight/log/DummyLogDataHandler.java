/*
 * A log handler that does nothing with the entries it receives, but can only be built when an
 * online profile setting matches an expected value. A static table of three strings is built
 * first, and the constructor then uses its entries as the setting name, the error message and the
 * expected value.
 */
package net.zalnoren.forms.lightweight.log;

import net.zalnoren.common.queue.LogData;
import net.zalnoren.common.queue.LogDataHandler;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;

public class DummyLogDataHandler implements LogDataHandler {

	private static final String[] configStrings;

	static {
		// Decode the length-prefixed, XOR-masked string table.
		String[] s = new String[3];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '!';
		int index = -1;
		while (true) {
			index++;
			// Each chunk is unmasked by XOR with a key that cycles by character position mod 7,
			// and the character after each chunk gives the next chunk's length.
			char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
			int pos = 0;
			do {
				int key;
				switch (pos % 7) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 33;
					break;
				case 2:
					key = 107;
					break;
				case 3:
					key = 2;
					break;
				case 4:
					key = 73;
					break;
				case 5:
					key = 90;
					break;
				default:
					key = 24;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			} while (pos < chars.length);
			s[count++] = new String(chars).intern();
			if ((index += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(index);
				continue;
			}
			break;
		}
		configStrings = s;
	}

	public DummyLogDataHandler() {
		OnlineProfile profile = OnlineProfile.getInstance();
		// A null or different setting value fails the equals check, so construction throws.
		String value = profile.getProfileSetting(configStrings[0]);
		try {
			if (!configStrings[2].equals(value))
				throw new RuntimeException(configStrings[1]);
		} catch (RuntimeException e) {
			throw e;
		}
	}

	/**
	 * Every entry is dropped and 0 is returned, whatever is passed in.
	 */
	public int log(LogData logData) throws Exception {
		return 0;
	}

}
