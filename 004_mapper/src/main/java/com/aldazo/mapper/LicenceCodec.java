/*
 * Checks a licence kept hex-encoded under the "License" resource key: readLicenseBytes decodes 192
 * bytes, verifyLicenseHost decrypts them in 16-value blocks into LicenceData and compares the
 * stored host name with the local one, and checkLicense then tests the licence code, date window
 * and version limits. Private helpers validate a 20-letter "Checksum" key and a trial date,
 * sharing the letter arithmetic of toIndex and toLetter.
 */
package com.aldazo.mapper;

import com.aldazo.symphonia3.AesCipher;
import com.aldazo.utils.BinaryEncoder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

final class LicenceCodec 
{
	public static final int KEY_LENGTH = 32;
    public static final int BLOCK_LENGTH = 16;
    public static final int ROUNDS = 3;
    
    public static final int TYPE_SYM = 0;
    public static final int TYPE_MAP = 1;
    
    public static final int FLAG_MAP = (int) 0x01;
    public static final int FLAG_SYM = (int) 0x02;
    public static final int RESULT_DATE = (int) 0x03;

    // Bits of LicenceData.flags:
    //		0:	issue product mapping
    //		1:	issue symbologies
    //		2:	date check for product mapping
    //		5:	date check for symbologies
    
    public static final int FLAG_DATE_CHECK = (int) 0x04;
    public static final int FLAG_HOST_CHECK = (int) 0x05;
    
    public final static int INVALID = -1;
    public static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    
    /**
     * Returns 2 for symbology rights, 1 for product mapping, or INVALID; symbology is tried first,
     * so a licence granting both reports 2. Only the "map" code passes the type test, since
     * getLicenseType gives TYPE_MAP, which equals the local MAP.
     */
    public static synchronized int checkLicense(ResourceBundle rb, int versionMajor, int versionMinor, StringBuffer valid)
    {
	    	final int SYM = 2;
	    	final int MAP = 1;
	    	
		LicenceData data = new LicenceData();
		if(decodeLicense(rb, data, valid))
		{	
			int rc = getLicenseType(data);
			if(rc != MAP) 
			{
				return INVALID;
			}
			
			if((data.flags & FLAG_SYM) != 0)
			{
				try
				{
				    	// licenceType serves as the day window; an unparsable date raises
				    	// ParseException, which is swallowed so the mapping check still runs.
				    	boolean hasExpired = isDateExpired(new String(data.currentDate), data.licenceType);
				    	
					// Bit 0x20 turns on the symbology date check, and the upgrade version must
					// cover the requested one. Example: flags 0x22 with an expired date fail,
					// while 0x02 ignores the date.
					if((0 == (data.flags & 0x20) || !hasExpired)
						&& compareVersion(data.upgradeMajor, data.upgradeMinor, versionMajor, versionMinor))
					{
						return SYM;
					}
				}
				catch (ParseException ex){};	
			}
			
			if((data.flags & FLAG_MAP) != 0)
			{
				try
				{
				    	boolean hasExpired = isDateExpired(new String(data.currentDate), data.licenceType);
				    	
					if((0 == (data.flags & FLAG_DATE_CHECK) || !hasExpired)
						&& compareVersion(data.issueMajor, data.issueMinor, versionMajor, versionMinor))
					{
						return MAP;
					}
				}
				catch (ParseException ex){};	
			}
			
			return INVALID;
		}

		return INVALID;
	}
	
	/**
	 * 12 blocks of 16 values, 192 in all, the amount verifyLicenseHost decrypts.
	 */
	private static boolean decodeLicense(ResourceBundle rb, LicenceData data, StringBuffer valid)
	{
		boolean rtn = false;
		
		int[] bytes = new int[BLOCK_LENGTH * 12];
		if(readLicenseBytes(rb, bytes))
		{
			rtn = verifyLicenseHost(bytes, data, valid);
		}
		return rtn;
	}	

	/**
	 * Returns false when HEX decoding fails; otherwise the first bytes.length decoded bytes are
	 * copied sign-extended, each between -128 and 127.
	 */
	public static boolean readLicenseBytes(ResourceBundle rb, int[] bytes)
	{
		byte[][] tmpbytes = new byte[1][];
		String tmps;
		// get license information from resource bundle
		tmps = rb.getString("License");
		if (tmps == null)
		{
			return false;
		}
		
		// decode HEX format license information
		if(BinaryEncoder.decode(BinaryEncoder.BE_HEX, tmps, tmpbytes))
		{
			for(int i = 0; i < bytes.length; i ++)
			{
				bytes[i] = (int)tmpbytes[0][i];
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * When a date is recorded, the stored host name must match the local one; on a mismatch the
	 * reason is appended to valid and false is returned.
	 */
	public static boolean verifyLicenseHost(int[] bytes, LicenceData data, StringBuffer valid)
    	{
			// initialize decryption cipher
            AesCipher cipher = new AesCipher();

    	    byte[] key = new byte[KEY_LENGTH];
    	    
    	    short[] shorts = new short[bytes.length];
    	    short[] outs = new short[bytes.length];
			for(int i = 0; i < bytes.length; i ++)
			{
				shorts[i] = (short) bytes[i];
			}
			
            cipher.loadKey(key, KEY_LENGTH);
            cipher.setKey(key, KEY_LENGTH, ROUNDS);
            
            decryptBlocks(shorts, outs, cipher);
            
            // The licence data starts after the leading bytes of the decrypted stream.
            final int SKIP_BYTES = 10;
            // Of the 192 decrypted values, 10 are skipped and the next 172 decoded; the last 10 go
            // unused.
            short[] temps = new short[172];
            System.arraycopy(outs, SKIP_BYTES, temps, 0, temps.length);

            data.decode(temps);
            
            	// A zero first byte in currentDate skips the host comparison.
            	if(data.currentDate[0] != 0)
            	{
	        		String hostall = getHostName2();
		            	
	        		// Only as many leading characters as hostName holds are compared, ignoring
	        		// case. Example: a 20-character local name against a 16-slot array keeps its
	        		// first 16.
	        		int len = (hostall.length() > data.hostName.length) ? data.hostName.length : hostall.length();
	        		hostall = hostall.substring(0, len);
	    									
	    			String HOST = new String(data.hostName);
	    			
            		// The stored name ends at its first NUL; without one InvalidKeyException is
            		// thrown.
            		len = HOST.indexOf(0);
	    			
	    			if(-1 == len)
	    			{
	    				throw new InvalidKeyException("License file is not valid");
	    			}
            		
	    			HOST = HOST.substring(0, len);
	    		
	    			if (!HOST.equalsIgnoreCase(hostall))
			        {
			            valid.append("Invalid host machine '" + hostall + "'");
			            return false;
			        }
            	}
			
			return true;
    }
	// date is in format dd-MM-yyyy
	public static boolean isDateExpired(String date, int days) throws ParseException
	{
		// Expired when the date, moved back one day, lies after now or before now minus days; days
		// of zero turns the check off.
		boolean hasExpired = false;
		
		if(days == 0) return hasExpired;
		
		Calendar currentTime = Calendar.getInstance();
		
		Calendar thirtyDaysAgo = Calendar.getInstance();
		
		thirtyDaysAgo.add(Calendar.DAY_OF_MONTH, -days);
		
		Calendar expireDate = Calendar.getInstance();
		
		// Format for inputting the date.
		DateFormat format2 = new SimpleDateFormat("dd-MM-yyyy");
		
		expireDate.setTime(format2.parse(date));
		
		expireDate.add(Calendar.DAY_OF_MONTH, -1);
		
		// Check expire data
		if(expireDate.after(currentTime) || expireDate.before(thirtyDaysAgo)) 
		{
			hasExpired = true;
		}	    
			
		return hasExpired;
	}
    
 	/**
 	 * shorts.length must be a multiple of BLOCK_LENGTH, since each pass copies a full block; 192
 	 * values take 12 passes, each decrypted in tmps and copied to the same offset of outs.
 	 */
 	public static void decryptBlocks(short[] shorts, short[] outs, AesCipher cipher)
 	{
        short[] tmps = new short[BLOCK_LENGTH];
 		for(int i = 0; i < shorts.length; i += BLOCK_LENGTH)
 		{
 			System.arraycopy(shorts, i, tmps, 0, BLOCK_LENGTH);
 			
 			cipher.decrypt(tmps, tmps);

 			System.arraycopy(tmps, 0, outs, i, BLOCK_LENGTH);
 		}
 	}

 	/**
 	 * Mirror of decryptBlocks using encrypt, with the same length rule.
 	 */
 	public static void encryptBlocks(short[] shorts, short[] outs, AesCipher cipher)
 	{
        short[] tmps = new short[BLOCK_LENGTH];
 		for(int i = 0; i < shorts.length; i += BLOCK_LENGTH)
 		{
 			System.arraycopy(shorts, i, tmps, 0, BLOCK_LENGTH);
 			
 			cipher.encrypt(tmps, tmps);

 			System.arraycopy(tmps, 0, outs, i, BLOCK_LENGTH);
 		}
 	}

 	/**
 	 * The whole code array becomes the String, so any character beyond the three letters matches
 	 * neither code and gives INVALID.
 	 */
 	public static int getLicenseType(LicenceData licence)
 	{
 		int rtn = INVALID;
 		
 		String code = new String(licence.code);
 		
 		if (code.equals("sym"))
        {
            rtn = TYPE_SYM;
        }
        else if (code.equals("map"))
        {
            rtn = TYPE_MAP;
        }
    
 		return rtn;
 	}

    /**
     * Example: supported 3.2 allows 3.1 and 3.2, while supported 2.9 rejects 3.0.
     */
    public static boolean compareVersion(int supportedMajor, int supportedMinor, int versionMajor, int versionMinor)
    {
    	return (supportedMajor > versionMajor || (supportedMajor == versionMajor && supportedMinor >= versionMinor));
    }

	public static String getHostName2()
	{
		String hostName = null;
		
        InetAddress ip;
        
        try 
        {
    			ip = java.net.InetAddress.getLocalHost();
            hostName = ip.getHostName();
        } 
        catch (UnknownHostException e) 
        {
        		hostName = null;
        }
        
        return hostName;
	}
	
    /**
     * Day number of 372 per year, 31 per zero-based month and the day minus one, so every month
     * gets 31 slots; day 1 of month index 0 in year Y gives 372·Y.
     */
    private static boolean matchesDate(long val, Calendar cal)
    {
        long dVal = 372L * (long)cal.get(Calendar.YEAR);
        dVal += 31L * (long)cal.get(Calendar.MONTH);
        dVal += (long)cal.get(Calendar.DAY_OF_MONTH) - 1;
        return val == dVal;
    }

    private static int toIndex(char c)
    {
        return c - 65;
    }

    /**
     * One addition of 26 and a modulo fold the index into 0..25. Example: -3 gives 23, 'X'; 27
     * gives 1, 'B'.
     */
    private static char toLetter(int i)
    {
        if (i < 0)
            i += 26;
        i %= 26;
        return "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(i);
    }

    /**
     * 'A' gives 1, 'B' gives 2, 'C' gives 3 when the trial date passes isDateInvalid and 4 when it
     * fails, or INVALID when the date is absent or Val is zero; a rejected key or any other letter
     * gives 0.
     */
    private static int getChecksumTypeA(ResourceBundle rb) throws ParseException
    {
        switch (validateKeyA(rb.getString("Checksum")))
        {
        case 65: // 'A'
            return 1;

        case 66: // 'B'
            return 2;

        case 67: // 'C'
            String sDate = rb.getString("Date");
            long dateVal = Long.valueOf(rb.getString("Val")).longValue();
            if(sDate != null && dateVal != 0L)
            {
                if(isDateInvalid(sDate, dateVal))
                    return 4;
                else
                    return 3;
            }
            return INVALID;
        }
        return 0;
    }

    private static int getChecksumTypeB(ResourceBundle rb) throws ParseException
    {
        switch (validateKeyB(rb.getString("Checksum")))
        {
        case 65: // 'A'
            return 1;

        case 66: // 'B'
            return 2;

        case 67: // 'C'
            String sDate = rb.getString("Date");
            long dateVal = Long.valueOf(rb.getString("Val")).longValue();
            if(sDate != null && dateVal != 0L)
            {
                if(isDateInvalid(sDate, dateVal))
                    return 4;
                else
                    return 3;
            }
            return INVALID;
        }
        return 0;
    }

    /**
     * Returns NUL for keys under 20 characters or failing a check. Five positions, each offset by
     * chars[10], must give fixed letters, chars[7] must be the letter of the sum at positions 2,
     * 5, 12 and 18, and the XOR of the first 20 indices must equal that of 'X'; the result is the
     * letter of the XOR at positions 1, 5, 7, 9, 10 and 17.
     */
    private static char validateKeyA(String key)
    {
        char chars[] = new char[key.length()];
        key.getChars(0, chars.length, chars, 0);
        if(chars.length < 20)
            return '\0';
        if(toLetter((toIndex(chars[1]) - toIndex('X')) + toIndex(chars[10])) != 'S' || toLetter((toIndex(chars[3]) - toIndex('B')) + toIndex(chars[10])) != 'C' || toLetter((toIndex(chars[6]) - toIndex('J')) + toIndex(chars[10])) != 'O' || toLetter((toIndex(chars[8]) - toIndex('G')) + toIndex(chars[10])) != 'R' || toLetter((toIndex(chars[15]) - toIndex('Q')) + toIndex(chars[10])) != 'K')
            return '\0';
        if(chars[7] != toLetter(((toIndex(chars[5]) + toIndex(chars[2])) + toIndex(chars[12])) + toIndex(chars[18])))
            return '\0';
        int x = 0;
        for(int i = 0; i < 20; i++)
            x ^= toIndex(chars[i]);

        if(x != toIndex('X'))
            return '\0';
        else
            return toLetter(((((toIndex(chars[1]) ^ toIndex(chars[5])) ^ toIndex(chars[7])) ^ toIndex(chars[9])) ^ toIndex(chars[10])) ^ toIndex(chars[17]));
    }

    /**
     * Same checks as validateKeyA, expecting other fixed letters.
     */
    private static char validateKeyB(String key)
    {
        char chars[] = new char[key.length()];
        key.getChars(0, chars.length, chars, 0);
        if(chars.length < 20)
            return '\0';
        if(toLetter((toIndex(chars[1]) - toIndex('X')) + toIndex(chars[10])) != 'M' || toLetter((toIndex(chars[3]) - toIndex('B')) + toIndex(chars[10])) != 'M' || toLetter((toIndex(chars[6]) - toIndex('J')) + toIndex(chars[10])) != 'P' || toLetter((toIndex(chars[8]) - toIndex('G')) + toIndex(chars[10])) != 'A' || toLetter((toIndex(chars[15]) - toIndex('Q')) + toIndex(chars[10])) != 'E')
            return '\0';
        if(chars[7] != toLetter(((toIndex(chars[5]) + toIndex(chars[2])) + toIndex(chars[12])) + toIndex(chars[18])))
            return '\0';
        int x = 0;
        for(int i = 0; i < 20; i++)
            x ^= toIndex(chars[i]);

        if(x != toIndex('X'))
            return '\0';
        else
            return toLetter(((((toIndex(chars[1]) ^ toIndex(chars[5])) ^ toIndex(chars[7])) ^ toIndex(chars[9])) ^ toIndex(chars[10])) ^ toIndex(chars[17]));
    }

    /**
     * Parses MM-dd-yyyy, unlike isDateExpired. Invalid when later than now, earlier than 60 days
     * ago (field 5 is Calendar.DATE), or when var is not its matchesDate day number.
     */
    private static boolean isDateInvalid(String date, long var) throws ParseException
    {
        boolean invalid = false;
        Calendar cal_now = Calendar.getInstance();
        Calendar cal_trialdate = Calendar.getInstance();
        cal_trialdate.add(5, -60);
        Calendar cal_setdate = Calendar.getInstance();
        DateFormat format = new SimpleDateFormat("MM-dd-yyyy");
        Date pd = format.parse(date);
        cal_setdate.setTime(pd);
        if(cal_setdate.after(cal_now) || cal_setdate.before(cal_trialdate))
            invalid = true;
        if(!matchesDate(var, cal_setdate))
            invalid = true;
        return invalid;
    }
}
