/*
 * Property editor that builds an X509CRL from text through the Bouncy Castle X.509 factory and
 * renders the held CRL back as a string. Blank text means no value.
 */
package net.zalnoren.gra;

import java.beans.PropertyEditorSupport;
import java.io.ByteArrayInputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

public class X509CRLEditor extends PropertyEditorSupport {
	
	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		// Null or whitespace-only text sets the value to null rather than failing.
		if (text == null || text.trim().length() == 0) {
			setValue(null);
		}
		else {
			try {
				// The text's bytes in the platform default charset go straight to the factory,
				// with no Base64 step, so the text must be in a form the factory parses on its
				// own.
				ByteArrayInputStream bis = new ByteArrayInputStream(text.getBytes());
				X509CRL crl = (X509CRL)CertificateFactory.getInstance("X.509", "BC").generateCRL(bis);
				setValue(crl);
			}
			catch (Exception ex) {
				// Parse errors and a missing "BC" provider both end up here; only the message is
				// kept.
				throw new IllegalArgumentException("Could not generate CRL: " + ex.getMessage());
			}
		}
	}

	@Override
	public String getAsText() {
		try {
			// Returns an empty string when no value is set and null if the encoding throws
			// CRLException.
			return (getValue() == null) ? "" : new String (((X509CRL)getValue()).getEncoded());
		}
		catch (CRLException exception) {
			return null;
		}
	}
	
}
