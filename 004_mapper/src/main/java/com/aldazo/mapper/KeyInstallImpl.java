/*
 * Installs a licence key. The stream overload of run reads 192 licence bytes, has LicenceCodec
 * fill a LicenceData, rejects expired keys, and stamps the current date and host name. It then
 * merges version and customer fields from a licence already found through resource bundles or the
 * classpath. Finally it encodes, encrypts and round-trip checks the record, then writes it as a
 * hex License entry in a properties file. The path overload opens the file, calls the stream
 * overload and turns any exception into a printed message and a FAILED return.
 */
package com.aldazo.mapper;

import com.aldazo.symphonia3.AesCipher;
import com.aldazo.utils.BinaryEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public final class KeyInstallImpl implements IKeyInstall {
	/**
	 * These type codes are matched against LicenceCodec.getLicenseType; they choose the bundle
	 * search order and the name of the properties file written.
	 */
	private static final int SYMPHONIA3_TYPE = 0;
	private static final int MAPPER_TYPE = 1;
	private static final int FAILED = 2;
	private static final int ERROR = -2;
	private static final int STATE_OK = 3;
	private static final int NOT_SET = -1;

	/**
	 * Returns 0 on success and FAILED (2) on any failure. silent hides only the success message;
	 * failure text always prints.
	 */
	public final int run(String productDir, String licenceFile, boolean silent) {
		int status = STATE_OK;

		try {
			InputStream licenceStream = new FileInputStream(licenceFile);
			this.run(productDir, licenceStream);
		} catch (IOException e) {
			System.out.println("File I/O error occurred: " + e.getMessage());
			status = ERROR;
		} catch (InvalidKeyException e) {
			System.out.println(e);
			status = ERROR;
		} catch (Throwable e) {
			// This catch-all also takes Errors, such as the NoClassDefFoundError raised by
			// loadClass.
			System.out.println("Unexpected Error Occured: " + e.getMessage() + "  Please Contact Support.");
			e.printStackTrace();
			status = ERROR;
		}

		if (status == STATE_OK) {
			if (!silent) {
				System.out.println("Licence SUCCESSFULLY Installed");
			}
			return 0;
		} else {
			System.out.println("Licence Installation FAILED");
			return FAILED;
		}
	}

	/**
	 * Propagates IOException and InvalidKeyException to the caller. The stream is closed during
	 * the read step.
	 */
	public void run(String targetLocation, InputStream licenceStream) throws IOException {
		// Keeps only the trailing characters of the path: 21 in this case, which is exactly the
		// length of the matched name.
		if (targetLocation.endsWith("Symphonia3.properties")) {
			targetLocation = targetLocation.substring(targetLocation.length() - 21);
		} else if (targetLocation.endsWith("Mapper.properties")) {
			targetLocation = targetLocation.substring(targetLocation.length() - 26);
		}

		int[] userKeyBytes = new int[LicenceData.KEY_LENGTH];
		int[] baseKeyBytes = new int[LicenceData.KEY_LENGTH];
		LicenceData userKeyData = new LicenceData();
		LicenceData baseKeyData = new LicenceData();

		// Must run first: it fills userKeyBytes and closes the stream, and it throws
		// InvalidKeyException when fewer than 192 bytes are available.
		readLicenceBytes(licenceStream, userKeyBytes);
		LicenceCodec.verifyLicenseHost(userKeyBytes, userKeyData, new StringBuffer());
		int licenceType = LicenceCodec.getLicenseType(userKeyData);

		try {
			// Both the expiry text and the numeric expiry field are checked. A ParseException from
			// the text is reported as an invalid licence.
			boolean expired = LicenceCodec.isDateExpired(new String(userKeyData.expiryText), userKeyData.expiryDate);
			if (expired) {
				throw new InvalidKeyException("Key Installation Period has Expired");
			}
		} catch (ParseException e) {
			throw new InvalidKeyException("The license provided is not a valid symphonia license", e);
		}

		// Stamps currentDate with the date one calendar month before now in dd-MM-yyyy form,
		// exactly the 10 characters the field holds. Field 2 is Calendar.MONTH; in January the
		// lenient calendar rolls month -1 back to December of the previous year.
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		Calendar cal = Calendar.getInstance();
		cal.set(2, cal.get(2) - 1);
		userKeyData.currentDate = dateFormat.format(cal.getTime()).toCharArray();

		String localHostName = InetAddress.getLocalHost().getHostName();
		if (localHostName.length() > userKeyData.hostName.length) {
			localHostName = localHostName.substring(userKeyData.hostName.length);
		}
		// hostName is replaced by an array sized to the name. encode copies only this array's
		// length, so a short name leaves zeros up to the tail pad.
		userKeyData.hostName = localHostName.toCharArray();

		boolean baseKeyLoaded = loadLicenceBundle(licenceType, baseKeyBytes);

		if (baseKeyLoaded) {
			LicenceCodec.verifyLicenseHost(baseKeyBytes, baseKeyData, new StringBuffer());
			mergeExpiryFields(userKeyData, baseKeyData);
			mergeLicenceLimits(userKeyData, baseKeyData);
		}

		int[] encryptedData = new int[LicenceData.KEY_LENGTH];
		decryptAndVerify(userKeyData, encryptedData);

		writeLicenceFile(targetLocation, licenceType, encryptedData);
	}

	/**
	 * Merges only the upgrade version. A base licence with the upgrade flag passes it to a user
	 * licence that lacks it. When both have it, the higher major.minor wins: user 2.5 with base
	 * 3.0 becomes 3.0, while user 3.1 stays.
	 */
	private static void mergeExpiryFields(LicenceData userKeyData, LicenceData baseKeyData) {
		if ((baseKeyData.flags & LicenceData.FLAG_UPGRADE) != 0
			&& 0 == (userKeyData.flags & LicenceData.FLAG_UPGRADE)) {
			userKeyData.flags |= LicenceData.FLAG_UPGRADE;
			userKeyData.upgradeMajor = baseKeyData.upgradeMajor;
			userKeyData.upgradeMinor = baseKeyData.upgradeMinor;
		} else if ((baseKeyData.flags & LicenceData.FLAG_UPGRADE) != 0
				&& (userKeyData.flags & LicenceData.FLAG_UPGRADE) != 0
				&& (baseKeyData.upgradeMajor > userKeyData.upgradeMajor
						|| (baseKeyData.upgradeMajor == userKeyData.upgradeMajor
								&& baseKeyData.upgradeMinor > userKeyData.upgradeMinor))) {
			userKeyData.upgradeMajor = baseKeyData.upgradeMajor;
			userKeyData.upgradeMinor = baseKeyData.upgradeMinor;
		}
	}

	/**
	 * The base licence's issue data replaces the user's wholesale only when the base has the issue
	 * flag and the user either lacks it or also has the period flag.
	 */
	private static void mergeLicenceLimits(LicenceData userKeyData, LicenceData baseKeyData) {
		if (0 != (userKeyData.flags & LicenceData.FLAG_ISSUE)
			&& (userKeyData.flags & LicenceData.FLAG_PERIOD) == 0
			|| (baseKeyData.flags & LicenceData.FLAG_ISSUE) == 0) {
			// Even when the user's data is kept, the base issue version is still taken if the user
			// has the issue flag, the base lacks it or has the period flag, and the base
			// major.minor is higher.
			if ((0 == (baseKeyData.flags & LicenceData.FLAG_ISSUE)
					|| (baseKeyData.flags & LicenceData.FLAG_PERIOD) != 0)
				&& (userKeyData.flags & LicenceData.FLAG_ISSUE) != 0
				&& (baseKeyData.issueMajor > userKeyData.issueMajor
						|| (baseKeyData.issueMajor == userKeyData.issueMajor
								&& baseKeyData.issueMinor > userKeyData.issueMinor))) {
				userKeyData.issueMajor = baseKeyData.issueMajor;
				userKeyData.issueMinor = baseKeyData.issueMinor;
			}
		} else {
			// Flags are OR'd, so bits set in either licence survive. The customer name copy
			// assumes the user array is at least as long as the base one.
			userKeyData.flags |= baseKeyData.flags;
			userKeyData.issueMajor = baseKeyData.issueMajor;
			userKeyData.issueMinor = baseKeyData.issueMinor;
			System.arraycopy(baseKeyData.customerName, 0, userKeyData.customerName, 0, baseKeyData.customerName.length);

			// The period test uses the merged flags. Copying currentDate here overwrites the date
			// stamped in run.
			if ((userKeyData.flags & LicenceData.FLAG_PERIOD) != 0) {
				userKeyData.licenceType = baseKeyData.licenceType;
				System.arraycopy(baseKeyData.currentDate, 0, userKeyData.currentDate, 0, baseKeyData.currentDate.length);
			}
		}
	}

	/**
	 * Truncates each value to a byte, hex-encodes the 192 bytes, and rewrites the properties file,
	 * creating the target directory first if needed.
	 */
	private static void writeLicenceFile(String targetLocation, int licenceType, int[] encryptedData)
			throws IOException {
		StringBuffer licenceHex = new StringBuffer();
		byte[] intsAsBytes = new byte[encryptedData.length];

		for (int i = 0; i < encryptedData.length; i++) {
			intsAsBytes[i] = (byte) encryptedData[i];
		}
		BinaryEncoder.encode(BinaryEncoder.BE_HEX, intsAsBytes, licenceHex);

		String propertiesFileName = null;
		// Every existing line that starts with this prefix is dropped before the new entry is
		// added, including any other key that merely begins with License.
		String licenceKeyName = "License";

		if (licenceType == SYMPHONIA3_TYPE) {
			propertiesFileName = "Symphonia3.properties";
		} else if (licenceType == MAPPER_TYPE) {
			propertiesFileName = "Mapper.properties";
		}

		File targetDir = new File(targetLocation);
		targetDir.mkdirs();
		String targetDirPath = targetDir.getAbsolutePath();

		String propertiesFilePath;
		if (!targetDirPath.endsWith(File.separator)) {
			propertiesFilePath = targetDirPath + File.separator + propertiesFileName;
		} else {
			propertiesFilePath = targetDirPath + propertiesFileName;
		}

		File propertiesFile = new File(propertiesFilePath);
		StringBuffer propertiesContent = new StringBuffer();

		if (propertiesFile.exists()) {
			BufferedReader reader = new BufferedReader(new FileReader(propertiesFilePath));
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith(licenceKeyName)) {
					// Kept lines are rewritten with CRLF endings, and the new entry is appended
					// last without a line ending.
					propertiesContent.append(line + "\r\n");
				}
			}
		}

		propertiesContent.append(licenceKeyName + " = " + licenceHex.toString());
		FileWriter writer = new FileWriter(propertiesFilePath);
		writer.write(propertiesContent.toString());
		writer.close();
	}

	/**
	 * Encodes the record with fresh random pads and encrypts it with a cipher keyed from a 32-byte
	 * buffer. It then decrypts the result and requires an exact match with the input before
	 * copying out the ciphertext.
	 */
	private static void decryptAndVerify(LicenceData licenceData, int[] encryptedData) {
		AesCipher aesCipher = new AesCipher();
		byte[] keyBytes = new byte[32];
		short[] plainShorts = new short[encryptedData.length];
		short[] decryptedShorts = new short[encryptedData.length];
		short[] encryptedShorts = new short[encryptedData.length];
		short[] inputShorts = licenceData.encode();

		aesCipher.loadKey(keyBytes, 32);
		aesCipher.setKey(keyBytes, 32, 3);

		LicenceCodec.encryptBlocks(inputShorts, encryptedShorts, aesCipher);
		LicenceCodec.decryptBlocks(encryptedShorts, decryptedShorts, aesCipher);

		// Any entry that fails to round-trip aborts the install with InvalidKeyException before
		// encryptedData is written.
		for (int i = 0; i < inputShorts.length; i++) {
			if (inputShorts[i] != decryptedShorts[i]) {
				throw new InvalidKeyException("An error occurred decrypting the license file - license is invalid");
			}
		}

		for (int i = 0; i < encryptedShorts.length; i++) {
			encryptedData[i] = encryptedShorts[i] & 0xFF;
		}
	}

	/**
	 * Sizes the read from available() and reads once. Only the first 192 bytes are used and extra
	 * bytes are ignored; each is stored unsigned, so byte -1 becomes 255.
	 */
	private static void readLicenceBytes(InputStream licenceStream, int[] licenceBytes) throws IOException {
		int availableBytes = licenceStream.available();
		byte[] rawBytes = new byte[availableBytes];
		licenceStream.read(rawBytes);
		licenceStream.close();

		if (rawBytes.length < LicenceData.KEY_LENGTH) {
			throw new InvalidKeyException("The license provided was not a valid Symphonia license");
		}

		for (int i = 0; i < LicenceData.KEY_LENGTH; i++) {
			licenceBytes[i] = rawBytes[i] & 0xFF;
		}
	}

	/**
	 * For SYMPHONIA3_TYPE it tries bundles Symphonia3 then symphonia3. For any other type, or when
	 * neither bundle exists, it tries bundles Mapper then mapper, then the two properties
	 * resources through the context class loader and then through this class. Returns false when
	 * nothing is found, opening fails, or reading the key raises MissingResourceException.
	 */
	private static boolean loadLicenceBundle(int licenceType, int[] licenceBytes) {
		ResourceBundle bundle = null;
		if (SYMPHONIA3_TYPE == licenceType) {
			try {
				bundle = ResourceBundle.getBundle("Symphonia3");
			} catch (MissingResourceException e) {
				try {
					bundle = ResourceBundle.getBundle("symphonia3");
				} catch (MissingResourceException e2) {
				}
			}
		}

		if (null == bundle) {
			try {
				bundle = ResourceBundle.getBundle("Mapper");
			} catch (MissingResourceException e) {
				try {
					bundle = ResourceBundle.getBundle("mapper");
				} catch (MissingResourceException e2) {
					URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource("/Mapper.properties");

					if (resourceUrl == null) {
						resourceUrl = Thread.currentThread().getContextClassLoader().getResource("/mapper.properties");
					}
					if (resourceUrl == null) {
						resourceUrl = (anchorClass == null ? (anchorClass = loadClass("com.aldazo.mapper.KeyInstallImpl")) : anchorClass).getResource("/Mapper.properties");
					}
					if (resourceUrl == null) {
						resourceUrl = (anchorClass == null ? (anchorClass = loadClass("com.aldazo.mapper.KeyInstallImpl")) : anchorClass).getResource("/mapper.properties");
					}
					if (resourceUrl == null) {
						return false;
					} else {
						try {
							bundle = new PropertyResourceBundle(resourceUrl.openStream());
						} catch (IOException e3) {
							return false;
						}
					}
				}
			}
		}

		if (bundle != null) {
			try {
				return LicenceCodec.readLicenseBytes(bundle, licenceBytes);
			} catch (MissingResourceException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * A lazily cached Class for this type, filled by loadClass the first time the fallback lookup
	 * needs it.
	 */
	static Class anchorClass;

	/**
	 * Prints the product types of the existing and the new licence, then prompts until y, n, Y or
	 * N is typed. Returns true only for y or Y, and false when reading input fails.
	 */
	private static boolean confirmOverwrite(LicenceData newLicence, LicenceData existingLicence) {
		int existingType = LicenceCodec.getLicenseType(existingLicence);

		System.out.println("A key with following properites already exists:");
		if (existingType == SYMPHONIA3_TYPE) {
			System.out.println("\tProduct Type\t: Symphonia3");
		} else if (existingType == MAPPER_TYPE) {
			System.out.println("\tProduct Type\t: Symphonia Mapper");
		}

		System.out.println("\nNew key has following properites:");
		int newType = LicenceCodec.getLicenseType(newLicence);
		if (newType == SYMPHONIA3_TYPE) {
			System.out.println("\tProduct Type\t: Symphonia3");
		} else if (newType == MAPPER_TYPE) {
			System.out.println("\tProduct Type\t: Symphonia Mapper");
		}

		String answer = null;
		try {
			do {
				System.out.print("\nWould you like to Overwrite it? (y/n): ");
				BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
				answer = reader.readLine();
			} while (!answer.equals("y") && !answer.equals("n") && !answer.equals("Y") && !answer.equals("N"));
		} catch (IOException e) {
			System.out.println("Unexpected Error Occured. Please Contact Support.");
			e.printStackTrace();
			return false;
		}

		return (answer.equals("y") || answer.equals("Y"));
	}

	/**
	 * Converts ClassNotFoundException into NoClassDefFoundError, which is an Error rather than a
	 * checked exception.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
