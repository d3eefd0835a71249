package com.aldazo.utils;

import java.util.Base64;

/**
 * Converts binary data to and from text: hex (BE_HEX) or base64.
 * The type codes are the field type codes of encoded binary fields.
 */
public final class BinaryEncoder
{
	public static final int BE_HEX = 6;
	public static final int BE_BASE64 = 7;
	public static final int BE_BASE64_MIME = 8;

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private BinaryEncoder()
	{
	}

	public static void encode(int type, byte[] in, StringBuffer out)
	{
		if (type == BE_HEX)
		{
			for (int i = 0; i < in.length; i++)
			{
				out.append(HEX[(in[i] >> 4) & 0x0F]);
				out.append(HEX[in[i] & 0x0F]);
			}
		}
		else if (type == BE_BASE64_MIME)
			out.append(Base64.getMimeEncoder().encodeToString(in));
		else
			out.append(Base64.getEncoder().encodeToString(in));
	}

	/**
	 * Decodes <code>in</code> into <code>out[0]</code>.
	 * @return false if the text is not valid for the type
	 */
	public static boolean decode(int type, String in, byte[][] out)
	{
		String s = in.trim();
		if (type == BE_HEX)
		{
			if (s.length() % 2 != 0)
				return false;
			byte[] data = new byte[s.length() / 2];
			for (int i = 0; i < data.length; i++)
			{
				int hi = Character.digit(s.charAt(2 * i), 16);
				int lo = Character.digit(s.charAt(2 * i + 1), 16);
				if (hi < 0 || lo < 0)
					return false;
				data[i] = (byte)((hi << 4) | lo);
			}
			out[0] = data;
			return true;
		}
		try
		{
			out[0] = Base64.getMimeDecoder().decode(s);
			return true;
		}
		catch (IllegalArgumentException exc)
		{
			return false;
		}
	}
}
