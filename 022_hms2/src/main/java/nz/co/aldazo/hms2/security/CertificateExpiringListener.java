package nz.co.aldazo.hms2.security;

import java.util.EventListener;

public interface CertificateExpiringListener extends EventListener {

	void onCertificateExpiring(CertificateExpiringEvent event);
}
