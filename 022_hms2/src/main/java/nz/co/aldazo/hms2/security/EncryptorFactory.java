package nz.co.aldazo.hms2.security;

/**
 * Creates the encryptor named in a message (its encryption interface): "HMS" (or none) for the
 * {@link DefaultEncryptor}, "XSP" for the XSP encryptor, else the class name of an {@link IEncryptor}.
 */
public class EncryptorFactory {

	private static final String XSP_ENCRYPTOR = "net.zalnoren.smd.xsp.XspEncryptor";

	public IEncryptor createEncryptor(String encryptionInterface) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		String className;
		if (encryptionInterface == null || encryptionInterface.trim().length() == 0 || encryptionInterface.trim().equalsIgnoreCase("HMS")) {
			className = DefaultEncryptor.class.getName();
		} else if (encryptionInterface.trim().equalsIgnoreCase("XSP")) {
			className = XSP_ENCRYPTOR;
		} else {
			className = encryptionInterface.trim();
		}
		return (IEncryptor) Class.forName(className).newInstance();
	}
}
