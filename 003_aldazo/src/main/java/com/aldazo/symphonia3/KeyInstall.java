/*
 * Installs a licence key from the command line. main reads a 192-byte licence file and decodes it
 * into a ScrambledHeader, stopping if the installation period has expired. It stamps the header
 * with a date one month back and the local host name, then merges expiry and limit fields from any
 * licence already present in the product's properties. The header is encrypted, checked by
 * decrypting it again, and written as a hex License entry into the properties file in the target
 * directory. args[0] gives that directory and args[1] the licence file; a third argument /s or -s
 * hides the success message, and missing paths are read from standard input.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.BinaryEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * This class handles installation of Symphonia 3 key files.  It is executed
 * via the main() routine.
 */
public final class KeyInstall
{
	private static final int PRODUCT_SYMPHONIA = 0;
	private static final int PRODUCT_MAPPER = 1;
	private static final int PRODUCT_UNUSED = 2;

	/**
	 * main starts at STATUS_SUCCESS and switches to STATUS_FAILED when any step fails or an
	 * exception is caught.
	 */
	private static final int STATUS_SUCCESS = 3;
	private static final int STATUS_FAILED = -2;
	private static final int STATUS_UNKNOWN = -1;

	/**
	 * This is where KeyInstall executes from.
	 */
	public static void main(String[] args)
		{
		String path = null, lpPath = null;
		int status = STATUS_SUCCESS;
		boolean terse = false;

		try
			{
			if (args.length >= 3 && (args[2].equalsIgnoreCase("/s") || args[2].equalsIgnoreCase("-s")))
				{
				terse = true;
				}
			if (args.length == 0 || args[0] == null || args[0].length() <= 0)
				{
				System.out.println("The directory path for saving the key is required (this can be either relative or absolute but with quote marks are required around long directory names (e.g. \"C:\\program files\\northwind\\symphonia edi\" ");
				System.out.print("Enter the path: ");
				// If standard input ends, readLine returns null and the endsWith call below throws
				// a NullPointerException, which the general handler reports as unexpected.
				path = new BufferedReader(new InputStreamReader(System.in)).readLine();
				}
			else
				{
				path = args[0];
				}

			// Strip a trailing properties file name to get its directory
			if (path.endsWith("Symphonia3.properties"))
				path = path.substring(0, path.length() - 21);
			else if (path.endsWith("Mapper.properties"))
				path = path.substring(0, path.length() - 17);

			lpPath = null;
			if (args.length <= 1 || args[1] == null || args[1].length() <= 0)
				{
				System.out.println("\nThe complete path (including file name) for the licence file is required.");
				System.out.print("Enter the path: ");
				lpPath = new BufferedReader(new InputStreamReader(System.in)).readLine();
				}
			else
				lpPath = args[1];

			int[] data = new int[192];
			int[] dataProp = new int[192];
			ScrambledHeader header = new ScrambledHeader();
			ScrambledHeader headerProp = new ScrambledHeader();

			if (readLicenseFile(lpPath, data))
				{
				LicenseChecker.decodeLicense(data, header);
				int propertiesType = LicenseChecker.getLicenseType(header);

				// Returning here skips the final status messages, so an expired key prints only
				// this line.
				if (LicenseChecker.isExpired(new String (header.codeA), header.keyB))
					{
					System.out.println("Key Installation Period has Expired");
					return;
				}

				java.text.DateFormat formatter =
						new java.text.SimpleDateFormat("dd-MM-yyyy");
				java.util.Calendar cal = java.util.Calendar.getInstance();
				// Calendar is lenient by default, so in January a month of -1 rolls back to
				// December of the previous year.
				cal.set(java.util.Calendar.MONTH, cal.get(java.util.Calendar.MONTH) - 1);

				java.util.Date date = cal.getTime();
				String dateStr = formatter.format(date);

				// Replaces codeB with the ten characters of the dd-MM-yyyy string, whatever its
				// previous length.
				header.codeB = dateStr.toCharArray();

				java.net.InetAddress addr = InetAddress.getLocalHost();
				String hostname = addr.getHostName();
				if (hostname.length() > header.textBuffer.length)
					hostname = hostname.substring(0, header.textBuffer.length);

				header.textBuffer = hostname.toCharArray();

				// Merging happens only when an earlier licence is found. The new header is the
				// first argument and is the one updated, with expiry merged before limits.
				if (loadProperties(propertiesType, dataProp))
				{
					LicenseChecker.decodeLicense(dataProp, headerProp);

					mergeExpiry(header, headerProp);
					mergeLimits(header, headerProp);
				}

				int[] sig = new int[192];
				// sig is filled only when the encrypt-decrypt round trip matches, so nothing is
				// written otherwise.
				if (verifySignature(header, sig))
					{
					if (!writeLicenseFile(path, propertiesType, sig))
						status = STATUS_FAILED;
					}
				else
					status = STATUS_FAILED;
				}
			else
				status = STATUS_FAILED;
			}
		catch (IOException exc)
			{
			System.out.println("File I/O error occurred: " + exc.getMessage());
			status = STATUS_FAILED;
			}
		catch (InvalidKeyException exc)
			{
			System.out.println(exc);
			status = STATUS_FAILED;
			}
		catch (Exception exc)
			{
			System.out.println("Unexpected Error Occured: " + exc.getMessage() + "  Please Contact Support.");
			exc.printStackTrace();
			status = STATUS_FAILED;
			}
		// Terse mode suppresses only the success message; failure is always reported.
		if (status == STATUS_SUCCESS && !terse)
			System.out.println("Licence SUCCESSFULLY Installed");
		else if (status == STATUS_FAILED)
			System.out.println("Licence Installation FAILED");
		}

	// Flag bit 2 marks an expiry date held in keyE/keyF
	private static void mergeExpiry(ScrambledHeader src, ScrambledHeader dst)
	{
		// The first argument is the one changed. It takes the second's expiry if it has none, or
		// the later of the two when both have one, comparing keyE first and then keyF: equal keyE
		// with keyF 2 against 7 copies 7.
		if (0 != (dst.flags & 2) &&
			0 == (src.flags & 2))
		{
			src.flags |= 2;
			src.keyE = dst.keyE;
			src.keyF = dst.keyF;
		}
		else if (0 != (dst.flags & 2) &&
				 0 != (src.flags & 2))
		{
			if (dst.keyE > src.keyE || (dst.keyE == src.keyE && dst.keyF > src.keyF))
			{
				src.keyE = dst.keyE;
				src.keyF = dst.keyF;
			}
		}
	}

	// Flag bit 1 marks a limit held in keyC/keyD, flag bit 4 an address-bound key
	private static void mergeLimits(ScrambledHeader src, ScrambledHeader dst)
	{
		// If the first header has a plain limit (bit 1 without bit 4) or the second has no limit,
		// the first keeps its own limit. It raises keyC/keyD to the second's larger pair only when
		// it has bit 1 and the second lacks bit 1 or is address-bound. Otherwise the second's
		// flags, limit and name replace the first's. For example, flags 1 and 5 keep the larger
		// pair, while flags 0 and 1 copy everything.
		if ((0 != (src.flags & 1) &&
			0 == (src.flags & 4)) ||
			0 == (dst.flags & 1))
		{
			if ((0 == (dst.flags & 1) ||
				 0 != (dst.flags & 4)) &&
				 0 != (src.flags & 1))
			{
				if (dst.keyC > src.keyC || (dst.keyC == src.keyC && dst.keyD > src.keyD))
				{
					src.keyC = dst.keyC;
					src.keyD = dst.keyD;
				}
			}
		}
		else
		{
			src.flags |= dst.flags;
			src.keyC = dst.keyC;
			src.keyD = dst.keyD;

			System.arraycopy(dst.nameBuffer, 0, src.nameBuffer, 0, dst.nameBuffer.length);

			// This tests the merged flags, so an address bit from either header also copies keyA
			// and codeB. That overwrites the date main stamped, and the copied codeB must fit in
			// its ten characters.
			if (0 != (src.flags & 4))
			{
				src.keyA = dst.keyA;
				System.arraycopy(dst.codeB, 0, src.codeB, 0, dst.codeB.length);
			}
		}
	}

	/**
	 * Writes the key as hex under License in the product's properties file, keeping other lines
	 * and creating the directory if needed; returns false on any write failure.
	 */
	private static boolean writeLicenseFile(String path, int type, int data[])
	{
		// Convert the bytes to hex
		StringBuffer strData = new StringBuffer();
		byte[] byteData = new byte[data.length];
		for (int x = 0; x < data.length; x++)
			byteData[x] = (byte) data[x];
		BinaryEncoder.encode(BinaryEncoder.BE_HEX, byteData, strData);
		String file = null;
		String skey = "License";

		// Any other type leaves file null, and string concatenation then names the file "null".
		if (type == PRODUCT_SYMPHONIA)
			file = "Symphonia3.properties";
		else if (type == PRODUCT_MAPPER)
			file = "Mapper.properties";

		File directory = new File(path);
		directory.mkdirs();
		path = directory.getAbsolutePath();

		if (!path.endsWith(File.separator))
			path = path + File.separator + file;
		else
			path += file;

		try
			{
			File f = new File(path);
			StringBuffer str = new StringBuffer();

			if (f.exists())
				{
				BufferedReader reader = new BufferedReader(new FileReader(path));
				String line;
				// Every line starting with License is dropped, and one new entry goes last with no
				// line end; kept lines are rewritten with CRLF endings.
				while ( (line = reader.readLine()) != null)
					if (!line.startsWith(skey))
						str.append(line + "\r\n");
				}

			str.append(skey + " = " + strData.toString());

			FileWriter writer = new FileWriter(path);
			writer.write(str.toString());
			writer.close();
			return true;
			}
		catch (Throwable exc)
			{
			System.out.println("File " + path + " could not be written");
			return false;
			}
		 }

	/**
	 * Encrypts the packed header with a fresh cipher, decrypts the result, and returns false
	 * unless every packed value comes back unchanged. On success the low bytes of the ciphertext
	 * fill newData.
	 */
	private static boolean verifySignature(ScrambledHeader header, int newData[])
	{
		AesCipher cipher = new AesCipher();
		byte inKey[] = new byte[32];
		short lastData[] = new short[newData.length];
		short dec[] = new short[newData.length];
		short enc[] = new short[newData.length];

		short header2[] = header.pack();
		cipher.loadKey(inKey, inKey.length);
		cipher.setKey(inKey, inKey.length, 3);

		LicenseChecker.encryptBlocks(header2, enc, cipher);

		LicenseChecker.decryptBlocks(enc, dec, cipher);

		for (int x = 0; x < header2.length; x++)
			if (header2[x] != dec[x])
				return false;

		for (int x = 0; x < enc.length; x++)
			newData[x] = enc[x] & 0xFF;

		return true;
	}

	/**
	 * Copies the first 192 bytes of the file into newData as values 0 to 255, so byte -1 becomes
	 * 255. A shorter file throws, a longer one has its tail ignored, and the method either returns
	 * true or throws.
	 */
	private static boolean readLicenseFile(String path, int[] newData) throws IOException
	{
		byte[] data = null;
		FileInputStream licenseFile = new FileInputStream(path);
		data = new byte[licenseFile.available()];

		licenseFile.read(data);
		licenseFile.close();

		if (data.length < 192)
			throw new IOException("License file "
					+ path + " is not a valid Symphonia license");

		for (int x = 0; x < 192; x++)
			newData[x] = data[x] & 0xFF;

		return true;
	}

	/**
	 * For PRODUCT_SYMPHONIA it tries that bundle in two letter cases. If none is found, or for any
	 * other type, it tries the Mapper bundle, then Mapper.properties through the context class
	 * loader and the MessageFactory class. It returns readLicenseBytes' result, or false when
	 * nothing is found.
	 */
	private static boolean loadProperties(int type, int[] newData)
		{
		ResourceBundle bundle = null;

		if (PRODUCT_SYMPHONIA == type)
			{
			try { bundle = ResourceBundle.getBundle("Symphonia3"); }
			catch (MissingResourceException exc)
				{
				try { bundle = ResourceBundle.getBundle("symphonia3"); }
				catch (MissingResourceException exc2)
					{ /* bundle == null */ }
				}
			}
		if (null == bundle)
			{
			// Try Mapper Key
			try { bundle = ResourceBundle.getBundle("Mapper"); }
			catch (MissingResourceException exc)
				{
				try { bundle = ResourceBundle.getBundle("mapper"); }
				catch (MissingResourceException exc2)
					{
					URL url = null;

					// Try using the class loaders
					url = Thread.currentThread().getContextClassLoader().getResource("/Mapper.properties");
					if (url == null)
						url = Thread.currentThread().getContextClassLoader().getResource("/mapper.properties");

					if (url == null)
						url = (messageFactoryClass != null
							? messageFactoryClass
							: (messageFactoryClass = loadClass("com.aldazo.symphonia3.MessageFactory"))).getResource("/Mapper.properties");

					if (url == null)
						url = (messageFactoryClass != null
							? messageFactoryClass
							: (messageFactoryClass = loadClass("com.aldazo.symphonia3.MessageFactory"))).getResource("/mapper.properties");

					if (null != url)
						try { bundle = new PropertyResourceBundle(url.openStream()); }
						catch (IOException exc3) { return false; }
					else
						return false;
					}
				}
			}

		if (null != bundle)
			try 		{
				return LicenseChecker.readLicenseBytes(bundle, newData);
				}
			catch (MissingResourceException exc)
				{ }

		return false;
		}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError; being an Error, it escapes main's
	 * catch (Exception) and ends the program.
	 */
	static Class loadClass(String className)
		{
		try
			{ return Class.forName(className); }
		catch (ClassNotFoundException exc)
			{ throw new NoClassDefFoundError(exc.getMessage()); }
		}

	static Class messageFactoryClass;
}
