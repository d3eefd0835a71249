package nz.co.aldazo.hms2.security;

/**
 * Creates the encryptor named in a message (its encryption interface): the class name of an {@link IEncryptor};
 * the XSP encryptor when none is named.
 */
public class EncryptorFactory {

	public static final String DEFAULT_ENCRYPTOR = "net.zalnoren.smd.xsp.XspEncryptor";

	public IEncryptor createEncryptor(String encryptionInterface) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		String className = encryptionInterface == null || encryptionInterface.trim().length() == 0 ? DEFAULT_ENCRYPTOR : encryptionInterface.trim();
		return (IEncryptor) Class.forName(className).newInstance();
	}
}
