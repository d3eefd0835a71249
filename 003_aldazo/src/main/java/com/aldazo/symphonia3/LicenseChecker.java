/*
 * Validates a product license taken from a resource bundle and reports what use it grants for a
 * given application and map version. The hex text under License is decoded to bytes, decrypted
 * block by block with AesCipher, and unpacked into a ScrambledHeader. If the header names a host,
 * that name must match the local host name. checkLicense and checkLicenseStrict then read the
 * header's flag bits, optional expiry window and version limits to return RESULT_SECOND, TYPE_ONE
 * or -1. A separate path classifies a license kind from a checksum text, a date and a day stamp in
 * the bundle.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.BinaryEncoder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

final class LicenseChecker
{
	final static int	 			KEY_LENGTH = 32;
	final static int 				BLOCK_LENGTH = 16;
	final static int				TRIAL_TYPE = 3;
	final static int				TYPE_SYM = 0;
	final static int				TYPE_MAP = 1;
	/**
	 * TYPE_ONE and TYPE_MAP share the value 1, which checkLicenseStrict relies on when comparing
	 * against getLicenseType.
	 */
	final static int				TYPE_ONE = 1;
	final static int				RESULT_SECOND = 2;
	final static int				TYPE_DATE_VALID = 3;
	final static int				TYPE_DATE_EXPIRED = 4;
	final static int				TYPE_FLAG_FIVE = 5;
	final static int				RESULT_INVALID = -1;
	private final static String		ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	/**
	 * Flag bit 2 is tried before bit 1, so a license granting both returns RESULT_SECOND when its
	 * version limits allow. Each grant can be made to lapse with the expiry window through its own
	 * bit: 0x20 for the second grant and 4 for the first. Without that bit, expiry is ignored. A
	 * date that fails to parse skips only that grant.
	 */
	static synchronized int checkLicense(ResourceBundle license, int verApp, int verMap)
	{
		ScrambledHeader head = new ScrambledHeader();
		
		if (!loadLicense(license, head))
			return -1;
		
		if (RESULT_INVALID == getLicenseType(head))
			return -1;
		
		if ((head.flags & 2) != 0)
		{
			try
			{
				boolean expired = isExpired(new String(head.codeB), head.keyA);

				if ((0 != (head.flags & 0x20)) && expired)
					;
				else
					if (isVersionNotBefore(head.keyE, head.keyF, verApp, verMap))
						return RESULT_SECOND;
			}
			catch (ParseException pe)
			{
			}
		}
		
		if ((head.flags & 1) != 0)
		{
			try
			{
				boolean expired = isExpired(new String(head.codeB), head.keyA);

				if ((0 != (head.flags & 4)) && expired)
					;
				else
					if (isVersionNotBefore(head.keyC, head.keyD, verApp, verMap))
						return TYPE_ONE;
			}
			catch (ParseException pe)
			{
			}
		}
				
		return -1;
	}
	/**
	 * Makes the same decision as checkLicense, but accepts only headers whose tag is map
	 * (TYPE_MAP, equal to TYPE_ONE).
	 */
	static synchronized int checkLicenseStrict(ResourceBundle license, int verApp, int verMap)
	{
		ScrambledHeader head = new ScrambledHeader();
		
		if (!loadLicense(license, head))
			return -1;
		
		if (TYPE_ONE != getLicenseType(head))
			return -1;
		
		if ((head.flags & 2) != 0)
		{
			try
			{
				boolean expired = isExpired(new String(head.codeB), head.keyA);

				if ((0 != (head.flags & 0x20)) && expired)
					;
				else
					if (isVersionNotBefore(head.keyE, head.keyF, verApp, verMap))
						return RESULT_SECOND;
			}
			catch (ParseException pe)
			{
			}
		}
		
		if ((head.flags & 1) != 0)
		{
			try
			{
				boolean expired = isExpired(new String(head.codeB), head.keyA);

				if ((0 != (head.flags & 4)) && expired)
					;
				else
					if (isVersionNotBefore(head.keyC, head.keyD, verApp, verMap))
						return TYPE_ONE;
			}
			catch (ParseException pe)
			{
			}
		}
				
		return -1;
	}
	private static boolean loadLicense(ResourceBundle license, ScrambledHeader head)
	{
		// 192 values make twelve 16-value blocks for decryptBlocks.
		int[] licenseArray = new int[192];
		boolean readOk = readLicenseBytes(license, licenseArray);

		if (readOk)
			return decodeLicense(licenseArray, head);
		else
			return false;
	}
	/**
	 * Fills bytes from the hex text under License and returns false when the hex decode fails.
	 * Bytes are stored sign-extended, so they range from -128 to 127.
	 */
	static boolean readLicenseBytes(ResourceBundle license, int[] bytes )
	{
		String str = license.getString("License");

		if (null == str)
			return false;
		else
		{
			byte[][] byteRef = new byte[1][];
			boolean result = BinaryEncoder.decode(BinaryEncoder.BE_HEX, str, byteRef);

			if (result)
			{
				for (int i = 0; i < bytes.length; i++)
					bytes[i] = (byteRef[0])[i];

				return true;
			}
			else
				return false;
		}
	}
	/**
	 * Converts the values to shorts, sets up the cipher, decrypts every block, and unpacks the 172
	 * values that follow the first 10 into head. A nonzero first codeB character ties the license
	 * to a host. In that case textBuffer must hold a NUL-terminated name equal, ignoring case, to
	 * the local host name cut to the buffer's length.
	 */
	static boolean decodeLicense(int[] bytes, ScrambledHeader head )
	{
		AesCipher cipher = new AesCipher();
		byte[] key = new byte[LicenseChecker.KEY_LENGTH];
		short[] valuesIn = new short[bytes.length];
		short[] valuesOut = new short[bytes.length];

		for (int idx = 0; idx < bytes.length; idx++)
			valuesIn[idx] = (short)bytes[idx];

		cipher.loadKey(key, LicenseChecker.KEY_LENGTH);
		cipher.setKey(key, LicenseChecker.KEY_LENGTH, TRIAL_TYPE);
		
		decryptBlocks(valuesIn, valuesOut, cipher);

		// the header starts 10 values into the decrypted data
		short[] headerBytes = new short[172];
		System.arraycopy(valuesOut, 10, headerBytes, 0, headerBytes.length);
		head.unpack(headerBytes);
		
		if (0 != head.codeB[0])
		{
			String hostName = getLocalHostName();
			
			if (hostName.length() > head.textBuffer.length)
				hostName = hostName.substring(0, head.textBuffer.length);
							
			String licenseHostName = new String(head.textBuffer);
			int nullAt = licenseHostName.indexOf(0);
			
			if (-1 == nullAt)
				throw new InvalidKeyException("Specified license file is not a valid Symphonia license");
			licenseHostName = licenseHostName.substring(0, nullAt);
			
			if (!licenseHostName.equalsIgnoreCase(hostName))
				return false;
		}
		
		return true;
	}
	/**
	 * A days value of 0 turns the check off. Otherwise the dd-MM-yyyy date is moved back one day
	 * and counts as expired if it then lies after now or more than days days back. With days 30, a
	 * date 40 days back (41 after the shift) is expired, a date 10 days back is not, and a date
	 * two or more days ahead is.
	 */
	static boolean isExpired(String dateString, int days) throws ParseException
	{
		boolean expired = false;
		
		if (days == 0)
			return expired;
	
		Calendar now = Calendar.getInstance();
		Calendar before = Calendar.getInstance();
		before.add(Calendar.DATE, -days);

		Calendar expDate = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		expDate.setTime(sdf.parse(dateString));
		expDate.add(Calendar.DATE, -1);
		
		if (expDate.after(now) || expDate.before(before))
			expired = true;
						
		return expired;
	}
	/**
	 * Decrypts in place one 16-value block at a time. The input length must be a multiple of
	 * BLOCK_LENGTH, or the copy throws.
	 */
	static void decryptBlocks( short[] vIn, short[] vOut, AesCipher cipher )
	{				
		for (int ix = 0; ix < vIn.length; ix += BLOCK_LENGTH)
		{
			short[] toDecrypt = new short[BLOCK_LENGTH];
			System.arraycopy(vIn, ix, toDecrypt, 0, BLOCK_LENGTH);
			cipher.decrypt(toDecrypt, toDecrypt);
			System.arraycopy(toDecrypt, 0, vOut, ix, BLOCK_LENGTH);
		}
	}
	/**
	 * Mirrors decryptBlocks and has the same block-length rule.
	 */
	static void encryptBlocks( short[] vIn, short[] vOut, AesCipher cipher )
	{				
		for (int ix = 0; ix < vIn.length; ix += BLOCK_LENGTH)
		{
			short[] toEncrypt = new short[BLOCK_LENGTH];
			System.arraycopy(vIn, ix, toEncrypt, 0, BLOCK_LENGTH);
			cipher.encrypt(toEncrypt, toEncrypt);
			System.arraycopy(toEncrypt, 0, vOut, ix, BLOCK_LENGTH);
		}
	}
	/**
	 * The tag must read exactly sym or map. Any other text, including one extra character, gives
	 * RESULT_INVALID.
	 */
	static int getLicenseType(ScrambledHeader head)
	{
		String tag = new String(head.tagBuffer);
		
		if (tag.equals("sym"))
			return TYPE_SYM;
		else
			if (tag.equals("map"))
				return TYPE_MAP;
			else
				return RESULT_INVALID;
	}
	/**
	 * Returns true when the licensed major.minor is the same as or newer than the requested one.
	 * For example, license 3.2 allows 3.1 and 2.9 but not 3.3 or 4.0.
	 */
	static boolean isVersionNotBefore(int lMajor, int lMinor, int verApp, int verMap)
	{
		if (lMajor > verApp)
			return true;
		else
			if (lMajor == verApp && lMinor >= verMap)
				return true;
			else
				return false;	
	}
	/**
	 * Returns null when the local host can't be resolved.
	 */
	static String getLocalHostName()
	{
		String hostName;
		try
		{
			hostName = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException uhe)
		{
			hostName = null;
		}
		return hostName;
	}
	private static boolean matchesDayStamp(long dayStamp, Calendar cal)
	{
		// A day stamp packs a date as year*372 + month*31 + (day-1), where Calendar counts months
		// from 0. For example, year 10, month index 1 and day 5 give 3720 + 31 + 4 = 3755.
		return dayStamp == (cal.get(Calendar.YEAR) * 372 + cal.get(Calendar.MONTH) * 31 + (cal.get(Calendar.DAY_OF_MONTH) - 1));
	}
	private static int charToIndex(char c)
	{
		return c - 'A';
	}
	private static char indexToChar(int i)
	{
		// Wraps an index into A to Z: -3 maps to X and 29 maps to D. Only one 26 is added, so
		// inputs must be -26 or more.
		if (i < 0)
			i += 26;
		i = i % 26;
		return ALPHABET.charAt(i);
	}
	/**
	 * Maps the checksum letter of the Checksum text to a kind, and a failed checksum (0) falls to
	 * TYPE_SYM. Letter C also needs Date and Val, and a true result from isDateValid gives
	 * TYPE_DATE_EXPIRED.
	 */
	private static int getLicenseKind(ResourceBundle bundle) throws ParseException
	{
		switch (computeChecksumA(bundle.getString("Checksum")))
		{
			case 'A':
				return TYPE_ONE;

			case 'B':
				return RESULT_SECOND;

			case 'C':
			{
				String dateString = bundle.getString("Date");
				long dayStamp = Long.valueOf(bundle.getString("Val")).longValue();

				if ((null == dateString) || (dayStamp == 0))
					return -1;

				if (isDateValid(dateString, dayStamp))
					return TYPE_DATE_EXPIRED;
				else
					return TYPE_DATE_VALID;
			}

			default:
			{
				return TYPE_SYM;
			}
		}
	}
	/**
	 * Same as getLicenseKind, but checks with computeChecksumB.
	 */
	private static int getLicenseKindAlt(ResourceBundle bundle) throws ParseException
	{
		switch (computeChecksumB(bundle.getString("Checksum")))
		{
			case 'A':
				return TYPE_ONE;

			case 'B':
				return RESULT_SECOND;

			case 'C':
			{
				String dateString = bundle.getString("Date");
				long dayStamp = Long.valueOf(bundle.getString("Val")).longValue();

				if ((null == dateString) || (dayStamp == 0))
					return -1;

				if (isDateValid(dateString, dayStamp))
					return TYPE_DATE_EXPIRED;
				else
					return TYPE_DATE_VALID;
			}

			default:
			{
				return TYPE_SYM;
			}
		}
	}
	/**
	 * Needs at least 20 letters from A to Z. Five positions, each shifted by position 10, must
	 * give fixed letters. Position 7 must equal the wrapped sum of positions 2, 5, 12 and 18; for
	 * example B, C, D and E give 1+2+3+4 = 10, which is K. The XOR of the first 20 indexes must
	 * equal X's index. Only then is a letter derived from six positions returned; otherwise the
	 * result is 0.
	 */
	private static char computeChecksumA(String license)
	{
		char[] c = new char[license.length()];
		license.getChars(0, c.length, c, 0);

		if (!(c.length >= 20))
			return 0;

		if ((indexToChar(charToIndex(c[1]) - charToIndex('X') + charToIndex(c[10])) != 'S') ||
			 (indexToChar(charToIndex(c[3]) - charToIndex('B') + charToIndex(c[10])) != 'C') ||
			  (indexToChar(charToIndex(c[6]) - charToIndex('J') + charToIndex(c[10])) != 'O') ||
			   (indexToChar(charToIndex(c[8]) - charToIndex('G') + charToIndex(c[10])) != 'R') ||
			    (indexToChar(charToIndex(c[15]) - charToIndex('Q') + charToIndex(c[10])) != 'K'))
			return 0;

		if (c[7] != indexToChar(charToIndex(c[5]) + charToIndex(c[2]) + charToIndex(c[12]) + charToIndex(c[18])))
			return 0;
		
		int checksumV = 0;

		for (int i = 0; i < 20; i++)
			checksumV ^= charToIndex(c[i]);

		if (checksumV != charToIndex('X'))
			return 0;

		return indexToChar((charToIndex(c[1]) ^ charToIndex(c[5]) ^ charToIndex(c[7]) ^ charToIndex(c[9]) ^ charToIndex(c[10]) ^ charToIndex(c[17])));
	}
	/**
	 * Has the same structure as computeChecksumA but different target letters for the five shifted
	 * positions.
	 */
	private static char computeChecksumB(String license)
	{

		char[] c = new char[license.length()];
		license.getChars(0, c.length, c, 0);

		if (!(c.length >= 20))
			return 0;

		if ((indexToChar(charToIndex(c[1]) - charToIndex('X') + charToIndex(c[10])) != 'M') ||
			 (indexToChar(charToIndex(c[3]) - charToIndex('B') + charToIndex(c[10])) != 'M') ||
			  (indexToChar(charToIndex(c[6]) - charToIndex('J') + charToIndex(c[10])) != 'P') ||
			   (indexToChar(charToIndex(c[8]) - charToIndex('G') + charToIndex(c[10])) != 'A') ||
			    (indexToChar(charToIndex(c[15]) - charToIndex('Q') + charToIndex(c[10])) != 'E'))
			return 0;

		if (c[7] != indexToChar(charToIndex(c[5]) + charToIndex(c[2]) + charToIndex(c[12]) + charToIndex(c[18])))
			return 0;

		int checksumV = 0;

		for (int i = 0; i < 20; i++)
			checksumV ^= charToIndex(c[i]);

		if (checksumV != charToIndex('X'))
			return 0;

		return indexToChar((charToIndex(c[1]) ^ charToIndex(c[5]) ^ charToIndex(c[7]) ^ charToIndex(c[9]) ^ charToIndex(c[10]) ^ charToIndex(c[17])));

	}
	/**
	 * Returns true when the MM-dd-yyyy date is rejected: it lies after now, lies more than 60 days
	 * back, or its day stamp differs. Note that this format differs from isExpired's dd-MM-yyyy.
	 */
	private static boolean isDateValid(String dateString, long dayStamp) throws ParseException
	{
		boolean expired = false;

		Calendar now = Calendar.getInstance();
		Calendar before = Calendar.getInstance();
		before.add(Calendar.DATE, -60);

		Calendar expDate = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
		expDate.setTime(sdf.parse(dateString));

		if (expDate.after(now) || expDate.before(before))
			expired = true;

		if (!matchesDayStamp(dayStamp, expDate))
			expired = true;

		return expired;
	}
}
