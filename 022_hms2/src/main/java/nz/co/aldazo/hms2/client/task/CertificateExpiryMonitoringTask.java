package nz.co.aldazo.hms2.client.task;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.security.GRACertificateExpiryMonitor;

/**
 * Checks the GRA certificates of the active profiles, so the listeners of the
 * certificate expiry monitor warn of those that expire soon.
 */
public class CertificateExpiryMonitoringTask extends AbstractTask {

	@Override
	public void perform() {
		setCancelled(false);
		setState(0);
		for (UserProfile userProfile : getActiveUserProfiles()) {
			try {
				GRACertificateExpiryMonitor.checkCertificates(userProfile);
			} catch (Exception e) {
				getConfiguration().getErrorLog().log("HMS " + StandardClient.version + ": could not check the certificates of "
					+ userProfile.getName(), e);
			}
		}
		setState(isCancelled() ? 3 : 1);
	}

}
