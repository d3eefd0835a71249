/*
 * Command-line tool that encrypts a given text with a public key file, or decrypts Base64
 * ciphertext with a private key file, and prints the result to standard output. main builds the
 * options, parseCommandLine parses them and picks the mode, and doEncryption or doDecryption load
 * the key through PKEKeyGenerator and call PKEEncryptor or PKEDecryptor. An EncryptionException
 * reaching main prints its message and the usage text to standard error.
 */
package net.zalnoren.hms.passwordencryptor;

import java.io.File;
import java.io.PrintWriter;
import java.security.PrivateKey;
import java.security.PublicKey;

import net.zalnoren.hms.passwordencryptor.exception.EncryptionException;
import net.zalnoren.hms.passwordencryptor.key.PKEKeyGenerator;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Main class which does encryption or decryption of passwords and outputs encrypted or decrypted values.
 *
 */
public class PasswordEncryptor {

	public static void main(String[] args) {
		final Options options = constructCommandLineOptions();

		try {
			parseCommandLine(args, options);
		} catch (EncryptionException exception) {
			System.err.println("Error in encrypting or decryption : " + exception.getMessage());
			outputHelp(options);
		}
	}

	private static void parseCommandLine(String[] args, Options options) throws EncryptionException {
		CommandLine cmd = parseCommandLineArguments(args, options);

		// -encrypt is checked first, so giving both flags only encrypts; giving neither prints
		// usage.
		if (cmd.hasOption("encrypt")) {
			String encryptedData = doEncryption(cmd);
			System.out.println(encryptedData);
		}
		else if (cmd.hasOption("decrypt")) {
			String decryptedData = doDecryption(cmd);
			System.out.println(decryptedData);
		}
		else {
			outputHelp(options);
		}
	}

	private static void outputHelp(Options options) {
		PrintWriter writer = new PrintWriter(System.err);
		HelpFormatter usageFormatter = new HelpFormatter();
		// Lays out usage at 80 columns, with 5 spaces before option names, 10 before descriptions,
		// and no footer.
		usageFormatter.printHelp(writer , 80 , 
				"\"%JAVA_HOME%\\bin\\java\" -cp \"hms-password-encryptor-standalone.jar\" net.zalnoren.hms.passwordencryptor.PasswordEncryptor", 
				"options:", options, 5, 10, "");

		// Closing flushes the usage text out to standard error.
		writer.close();
	}

	private static CommandLine parseCommandLineArguments(String[] args, Options options) throws EncryptionException {
		CommandLineParser parser = new BasicParser();

		try {
			return parser.parse(options, args);
		} catch (ParseException exception) {
			// Unknown options or missing option values end up here, so main reports them along
			// with the usage text.
			throw new EncryptionException("Error when parsing the command line arguments");
		}
	}

	private static Options constructCommandLineOptions() {
		Options options = new Options();

		options.addOption("encrypt", false, "Encrypt file");
		options.addOption("decrypt", false, "Decrypt file");

		// OptionBuilder keeps these settings in static state until create builds the option and
		// resets it, so each group of calls must stay directly before its own create call.
		OptionBuilder.withArgName("plainText");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Plain text to be encrypted");
		options.addOption(OptionBuilder.create("plainText"));

		OptionBuilder.withArgName("publicKeyFile");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Path to the public key");
		options.addOption(OptionBuilder.create("publicKeyFile"));
		
		OptionBuilder.withArgName("encryptedData");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Data to be decrypted");
		options.addOption(OptionBuilder.create("encryptedData"));
		
		OptionBuilder.withArgName("privateKeyFile");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Path to the private key");
		options.addOption(OptionBuilder.create("privateKeyFile"));
		
		return options;
	}

	private static String doEncryption(CommandLine cmd) throws EncryptionException {
		// getOptionValue returns null when the option is absent; new File(null) then throws
		// NullPointerException, which main does not catch.
		String plainText = cmd.getOptionValue("plainText");
		String publicKeyFilePath = cmd.getOptionValue("publicKeyFile");
		
		Encryptor encryptor = new PKEEncryptor();
		PKEKeyGenerator keyGenerator = new PKEKeyGenerator();
		PublicKey publicKey = keyGenerator.getPublicKey(new File(publicKeyFilePath));
		byte[] encryptedData = encryptor.encrypt(plainText, publicKey);

		// Base64 output is ASCII, so the default charset decodes it unchanged in any
		// ASCII-compatible charset.
		return new String(encryptedData);
	}

	private static String doDecryption(CommandLine cmd) throws EncryptionException {
		String encryptedData = cmd.getOptionValue("encryptedData");
		String privateKeyFilePath = cmd.getOptionValue("privateKeyFile");
		
		Decryptor decryptor = new PKEDecryptor();
		PKEKeyGenerator keyGenerator = new PKEKeyGenerator();
		PrivateKey privateKey = keyGenerator.getPrivateKey(new File(privateKeyFilePath));
		// Expects the Base64 string that an -encrypt run printed.
		String plainText = decryptor.decrypt(encryptedData, privateKey);

		return plainText;
	}

}
