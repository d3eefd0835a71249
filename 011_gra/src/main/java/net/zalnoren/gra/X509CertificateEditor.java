/*
 * Converts between PEM text and an X.509 certificate for property binding, parsing through the
 * "BC" provider's certificate factory and writing the value back as PEM armour.
 */
package net.zalnoren.gra;

import java.beans.PropertyEditorSupport;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class X509CertificateEditor extends PropertyEditorSupport {
	
	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		if (text == null || text.trim().length() == 0) {
			setValue(null);
		}
		else {
			try {
				// The text becomes bytes in the platform default charset before parsing, and any
				// failure, including a missing "BC" provider, becomes IllegalArgumentException.
				ByteArrayInputStream bis = new ByteArrayInputStream(text.getBytes());
				X509Certificate certificate = (X509Certificate)CertificateFactory.getInstance("X.509", "BC").generateCertificate(bis);
				setValue(certificate);
			}
			catch (Exception ex) {
				throw new IllegalArgumentException("Could not generate X509Certificate: " + ex.getMessage());
			}
		}
	}

	@Override
	public String getAsText() {
		try {
			// The output has 64-character Base64 lines joined by newline, a null value gives "",
			// and an encoding error gives null.
			return (getValue() == null) ? "" : "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(((X509Certificate)getValue()).getEncoded()) + "\n-----END CERTIFICATE-----\n";
		}
		catch (CertificateEncodingException exception) {
			return null;
		}
	}
	
}
