package net.zalnoren.gra.response;

import java.security.cert.X509Certificate;

import net.zalnoren.ResponseImpl;

public class GetPendingCertificateResponse extends ResponseImpl {

	private X509Certificate[] certificateChain;

	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	public void setCertificateChain(X509Certificate[] certificateChain) {
		this.certificateChain = certificateChain;
	}
}
