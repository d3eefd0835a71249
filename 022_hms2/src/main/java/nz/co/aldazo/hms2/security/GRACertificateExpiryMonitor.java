package nz.co.aldazo.hms2.security;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import net.zalnoren.gra.client.GraConnectionClient;
import net.zalnoren.gra.response.GetCaInfoResponse;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;

/**
 * Watches the GRA certificates of the users and tells its listeners of those that expire within the warning
 * days (system setting "certificate.warningdays", default 30), and whether the GRA holds their issuer as a third
 * party CA (one the GRA does not run, so it does not renew them).
 */
public class GRACertificateExpiryMonitor {

	public static final String WARNING_DAYS = "certificate.warningdays";

	private static final List<CertificateExpiringListener> listeners = new ArrayList<CertificateExpiringListener>();

	public static void addCertificateExpiringListener(CertificateExpiringListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Checks the signature and cipher certificates of the user (opened with the user's passphrase).
	 */
	public static void checkCertificates(UserProfile userProfile) throws nz.co.aldazo.hms2.exception.SecurityException {
		int warningDays = Utils.getIntValue(SystemProfile.getProfileSetting(WARNING_DAYS), 30);
		GRAKeyManager keys = userProfile.getGRAKeyManager();
		char[] passphrase = userProfile.getPassphrase();
		check(keys, "signature", (X509Certificate) keys.getVerificationCertificate(passphrase), warningDays);
		check(keys, "cipher", (X509Certificate) keys.getEncryptionCertificate(passphrase), warningDays);
	}

	private static void check(GRAKeyManager keys, String type, X509Certificate certificate, int warningDays)
			throws nz.co.aldazo.hms2.exception.SecurityException {
		long days = (certificate.getNotAfter().getTime() - System.currentTimeMillis()) / (24L * 60 * 60 * 1000);
		if (days > warningDays) {
			return;
		}
		CertificateExpiringEvent event = new CertificateExpiringEvent(keys, type, (int) days, isThirdParty(certificate));
		List<CertificateExpiringListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<CertificateExpiringListener>(listeners);
		}
		for (CertificateExpiringListener listener : copy) {
			listener.onCertificateExpiring(event);
		}
	}

	private static boolean isThirdParty(X509Certificate certificate) throws nz.co.aldazo.hms2.exception.SecurityException {
		String issuer = certificate.getIssuerX500Principal().getName();
		GraConnectionClient client = null;
		try {
			client = GRACertificateManager.getGRAInstance().client();
			return GetCaInfoResponse.THIRD_PARTY.equals(client.getCAInfoResponse(issuer).getType());
		} catch (Exception e) {
			throw new nz.co.aldazo.hms2.exception.SecurityException("The GRA gave no information on the CA " + issuer + ": " + e.getMessage(), e);
		} finally {
			if (client != null) {
				client.stop();
			}
		}
	}
}
