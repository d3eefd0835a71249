package nz.co.aldazo.hms2.security;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.zalnoren.gra.CertificateReturnConstants;
import net.zalnoren.gra.CertificateTypeConstants;
import net.zalnoren.gra.client.CertificateNotFoundException;
import net.zalnoren.gra.client.GraConnectionClient;
import net.zalnoren.gra.client.GraServerRequestException;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.SecurityException;

/**
 * The certificates the GRA (certificate registration authority) holds for accounts, and their validation. The
 * system settings "gra.url", "gra.context" (default "gra") and "gra.rauser" name the GRA server and the account
 * that asks.
 */
public class GRACertificateManager {

	public static final String URL = "gra.url";

	public static final String CONTEXT = "gra.context";

	public static final String RA_USER = "gra.rauser";

	private static final GRACertificateManager instance = new GRACertificateManager();

	public static GRACertificateManager getGRAInstance() {
		return instance;
	}

	GraConnectionClient client() throws ConnectionException {
		String url = SystemProfile.getProfileSetting(URL);
		if (url == null || url.trim().length() == 0) {
			throw new ConnectionException("The system profile names no " + URL + ".", null);
		}
		try {
			GraConnectionClient client = new GraConnectionClient();
			client.setUrl(url.trim());
			client.setGraContextName(SystemProfile.getProfileSetting(CONTEXT, "gra"));
			client.setRaUserAccount(SystemProfile.getProfileSetting(RA_USER));
			return client;
		} catch (Exception e) {
			throw new ConnectionException("Cannot reach the GRA at " + url + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Asks the GRA whether the certificate is valid.
	 */
	public void validateCertificate(UserProfile userProfile, X509Certificate certificate) throws CommunicationException, CertificateException,
			SecurityException, ConnectionException {
		GraConnectionClient client = client();
		try {
			client.validateCertificate(certificate);
		} catch (CertificateException e) {
			throw e;
		} catch (net.zalnoren.gra.client.CommunicationException e) {
			throw new CommunicationException("The GRA could not validate the certificate: " + e.getMessage(), e);
		} catch (GraServerRequestException e) {
			throw new ConnectionException("Cannot reach the GRA: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new SecurityException("The GRA refused the certificate: " + e.getMessage(), e);
		} finally {
			client.stop();
		}
	}

	private List<Certificate> signatureCertificates(String account, boolean all) throws SecurityException, ConnectionException {
		GraConnectionClient client = client();
		try {
			byte[] pem = client.getCertificateResponse(account, CertificateTypeConstants.SIGNATURE,
					(all ? CertificateReturnConstants.RETURN_ALL : CertificateReturnConstants.RETURN_CURRENT).getValue());
			Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(pem));
			return new ArrayList<Certificate>(certificates);
		} catch (CertificateNotFoundException e) {
			return new ArrayList<Certificate>();
		} catch (Exception e) {
			throw new SecurityException("Cannot get the certificates of " + account + " from the GRA: " + e.getMessage(), e);
		} finally {
			client.stop();
		}
	}

	/**
	 * The current verification certificate of the account, or with other the one after it; null when there is
	 * none.
	 */
	public Certificate getVerificationCertificate(String account, boolean other) throws SecurityException, ConnectionException {
		List<Certificate> certificates = signatureCertificates(account, other);
		int index = other ? 1 : 0;
		return certificates.size() > index ? certificates.get(index) : null;
	}

	/**
	 * The older verification certificates of the account (after the current and the other one).
	 */
	public Certificate[] getPreviousVerificationCertificates(String account) throws SecurityException, ConnectionException {
		List<Certificate> certificates = signatureCertificates(account, true);
		List<Certificate> previous = certificates.size() > 2 ? certificates.subList(2, certificates.size()) : new ArrayList<Certificate>();
		return previous.toArray(new Certificate[previous.size()]);
	}
}
