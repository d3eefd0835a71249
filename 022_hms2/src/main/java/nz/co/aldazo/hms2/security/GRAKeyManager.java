package nz.co.aldazo.hms2.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.SecurityException;

/**
 * The GRA keys of a user profile, in two PKCS#12 key stores protected by the user's passphrase: the signature
 * store (signature key, verification certificate) and the cipher store (decryption key, encryption
 * certificate). They are the files "signature.p12" and "cipher.p12" of the key folder, the user profile setting
 * "gra.keys.directory" (default "&lt;profile name&gt;/keys" in the HMS home). Keys waiting for the GRA to activate
 * them are "initial-*.p12" and "reissue-*.p12" beside them; replaced stores are kept as "*.previous.p12".
 */
public class GRAKeyManager {

	public static final String KEYS_DIRECTORY = "gra.keys.directory";

	private static final String SIGNATURE = "signature";

	private static final String CIPHER = "cipher";

	private final UserProfile userProfile;

	public GRAKeyManager(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	private File directory() {
		String directory = userProfile.getProfileSetting(KEYS_DIRECTORY);
		if (directory == null || directory.trim().length() == 0) {
			directory = userProfile.getName() + File.separator + "keys";
		}
		return FileUtils.getFixedPath(directory.trim());
	}

	private File file(String name) {
		return new File(directory(), name + ".p12");
	}

	private KeyStore load(File file, char[] passphrase) throws SecurityException {
		if (!file.isFile()) {
			throw new SecurityException("The key store " + file + " does not exist.");
		}
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(file);
			try {
				store.load(in, passphrase);
			} finally {
				in.close();
			}
			return store;
		} catch (Exception e) {
			throw new SecurityException("Cannot open the key store " + file + ": " + e.getMessage(), e);
		}
	}

	private KeyStore.PrivateKeyEntry entry(String name, char[] passphrase) throws SecurityException {
		KeyStore.PrivateKeyEntry[] entries = entries(load(file(name), passphrase), passphrase);
		if (entries.length == 0) {
			throw new SecurityException("The key store " + file(name) + " holds no key.");
		}
		return entries[0];
	}

	private KeyStore.PrivateKeyEntry[] entries(KeyStore store, char[] passphrase) throws SecurityException {
		List<KeyStore.PrivateKeyEntry> list = new ArrayList<KeyStore.PrivateKeyEntry>();
		try {
			for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (store.isKeyEntry(alias)) {
					list.add((KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(passphrase)));
				}
			}
		} catch (Exception e) {
			throw new SecurityException("Cannot read the keys: " + e.getMessage(), e);
		}
		return list.toArray(new KeyStore.PrivateKeyEntry[list.size()]);
	}

	public PrivateKey getSignatureKey(char[] passphrase) throws SecurityException {
		return entry(SIGNATURE, passphrase).getPrivateKey();
	}

	public Certificate getVerificationCertificate(char[] passphrase) throws SecurityException {
		return entry(SIGNATURE, passphrase).getCertificate();
	}

	public Certificate[] getVerificationCertificateChain(char[] passphrase) throws SecurityException {
		return entry(SIGNATURE, passphrase).getCertificateChain();
	}

	public PrivateKey getDecryptionKey(char[] passphrase) throws SecurityException {
		return entry(CIPHER, passphrase).getPrivateKey();
	}

	public Certificate getEncryptionCertificate(char[] passphrase) throws SecurityException {
		return entry(CIPHER, passphrase).getCertificate();
	}

	public Certificate[] getEncryptionCertificateChain(char[] passphrase) throws SecurityException {
		return entry(CIPHER, passphrase).getCertificateChain();
	}

	/**
	 * The keys of the replaced stores: the cipher store, and the signature store too when withSignature is set.
	 */
	public KeyStore.PrivateKeyEntry[] getPreviousKeyEntries(char[] passphrase, boolean withSignature) throws SecurityException {
		List<KeyStore.PrivateKeyEntry> list = new ArrayList<KeyStore.PrivateKeyEntry>();
		String[] names = withSignature ? new String[] { CIPHER, SIGNATURE } : new String[] { CIPHER };
		for (int i = 0; i < names.length; i++) {
			File previous = file(names[i] + ".previous");
			if (previous.isFile()) {
				KeyStore.PrivateKeyEntry[] entries = entries(load(previous, passphrase), passphrase);
				for (int j = 0; j < entries.length; j++) {
					list.add(entries[j]);
				}
			}
		}
		return list.toArray(new KeyStore.PrivateKeyEntry[list.size()]);
	}

	/**
	 * Whether the passphrase opens the signature store.
	 */
	public boolean isValidSignaturePassphrase(char[] passphrase) {
		if (passphrase == null) {
			return false;
		}
		try {
			getSignatureKey(passphrase);
			return true;
		} catch (SecurityException e) {
			return false;
		}
	}

	public boolean isSignatureKeystoreExists() {
		return file(SIGNATURE).isFile();
	}

	public boolean isCipherKeystoreExists() {
		return file(CIPHER).isFile();
	}

	public boolean isImportFileExists(String name) {
		return new File(directory(), name).isFile();
	}

	public boolean isInitialSignatureExist() {
		return file("initial-" + SIGNATURE).isFile();
	}

	public boolean isInitialCipherExist() {
		return file("initial-" + CIPHER).isFile();
	}

	public boolean isReissueSignatureExist() {
		return file("reissue-" + SIGNATURE).isFile();
	}

	public boolean isReissueCipherExist() {
		return file("reissue-" + CIPHER).isFile();
	}

	/**
	 * Puts the initial keys in place once they are there (first certificates of the user).
	 */
	public void initialPendingListener() {
		install("initial-");
	}

	/**
	 * Puts the reissued keys in place once they are there; the stores they replace become the previous ones.
	 */
	public void reissuePendingListener() {
		install("reissue-");
	}

	/** Failures are written to the error log; the current keys stay. */
	private void install(String prefix) {
		String[] names = { SIGNATURE, CIPHER };
		for (int i = 0; i < names.length; i++) {
			File pending = file(prefix + names[i]);
			if (!pending.isFile()) {
				continue;
			}
			File current = file(names[i]);
			if (current.isFile()) {
				File previous = file(names[i] + ".previous");
				previous.delete();
				if (!current.renameTo(previous)) {
					Log.getDefaultErrorLog().log("Cannot keep the key store " + current + " to install " + pending);
					continue;
				}
			}
			if (!pending.renameTo(current)) {
				Log.getDefaultErrorLog().log("Cannot install the key store " + pending);
			}
		}
	}
}
