/*
 * Converts between PEM text and an X.509 CRL for property binding: setAsText parses through the
 * "BC" provider's factory, and getAsText writes the CRL back as PEM.
 */
package net.zalnoren.gra;

import java.beans.PropertyEditorSupport;
import java.io.ByteArrayInputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Base64;

public class X509CRLEditor extends PropertyEditorSupport {
	
	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		if (text == null || text.trim().length() == 0) {
			setValue(null);
		}
		else {
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(text.getBytes());
				// This needs the "BC" provider registered, and a missing provider or unparsable
				// text is rethrown below as IllegalArgumentException.
				X509CRL crl = (X509CRL)CertificateFactory.getInstance("X.509", "BC").generateCRL(bis);
				setValue(crl);
			}
			catch (Exception ex) {
				throw new IllegalArgumentException("Could not generate CRL: " + ex.getMessage());
			}
		}
	}

	@Override
	public String getAsText() {
		try {
			// Body lines hold 64 Base64 characters split by newline, a null value gives "", and an
			// encoding error gives null.
			return (getValue() == null) ? "" : "-----BEGIN X509 CRL-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(((X509CRL)getValue()).getEncoded()) + "\n-----END X509 CRL-----\n";
		}
		catch (CRLException exception) {
			return null;
		}
	}
	
}
