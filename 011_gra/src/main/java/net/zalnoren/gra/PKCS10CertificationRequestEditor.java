/*
 * Converts between bare Base64 text and a PKCS#10 certification request for property binding:
 * setAsText stores the parsed request as the editor value, and getAsText re-encodes it without PEM
 * header lines.
 */
package net.zalnoren.gra;

import java.beans.PropertyEditorSupport;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

public class PKCS10CertificationRequestEditor extends PropertyEditorSupport {
	
	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		if (text == null || text.trim().length() == 0) {
			setValue(null);
		}
		else {
			try {
				try (ASN1InputStream inputStream = new ASN1InputStream(Base64.decode(text.getBytes("UTF-8")))) {
					ASN1Primitive derobj = inputStream.readObject();
					// If the top-level object is not a sequence, this cast fails, and the catch
					// below rethrows that as IllegalArgumentException.
					ASN1Sequence seq = (ASN1Sequence) derobj;
					PKCS10CertificationRequest pkcsreq = new PKCS10CertificationRequest(seq);
					setValue(pkcsreq);
				}
			}
			catch (Exception ex) {
				throw new IllegalArgumentException("Could not generate PKCS10CertificationRequest: " + ex.getMessage());
			}
		}
	}
	
	@Override
	public String getAsText() {
		try {
			// A null value gives "", which matches blank input mapping to null, and an encoding
			// failure returns null rather than throwing.
			return (getValue() == null) ? "" : new String (Base64.encode(((PKCS10CertificationRequest)getValue()).getEncoded()), "UTF-8");
		}
		catch (Exception exception) {
			return null;
		}
	}
	
}
