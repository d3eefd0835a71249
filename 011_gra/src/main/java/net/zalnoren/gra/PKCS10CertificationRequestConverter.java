/*
 * XStream single-value converter that writes a PKCS#10 certification request as Base64 text of its
 * DER encoding and reads it back, so the object can travel as one text value. fromString and
 * toString are inverses, and any failure in either is reported as a ConversionException.
 */
package net.zalnoren.gra;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

public class PKCS10CertificationRequestConverter extends AbstractSingleValueConverter {
	
	/**
	 * isAssignableFrom also accepts subclasses of PKCS10CertificationRequest.
	 */
	public boolean canConvert(Class type) {
        return PKCS10CertificationRequest.class.isAssignableFrom(type);
    }

    public Object fromString(String str) {
        try {
        	// The Base64 text is decoded to DER bytes, and one ASN.1 object is read from them;
        	// only that first object is read.
        	try (ASN1InputStream inputStream = new ASN1InputStream(Base64.decode(str.getBytes("UTF-8")))) {
    			ASN1Primitive derobj = inputStream.readObject();
    			// If the top-level object is not a DLSequence, the cast throws ClassCastException,
    			// which the outer catch turns into a ConversionException like any decode error.
    			DLSequence seq = (DLSequence) derobj;
    			return new PKCS10CertificationRequest(seq);
    		}
        } catch (Exception e) {
            throw new ConversionException("Cannot create PKCS10CertificationRequest: " + str, e);
        }
    }

    public String toString(Object obj) {
        try {
        	byte[] value = ((PKCS10CertificationRequest)obj).getEncoded();
        	// Base64 output is ASCII only, so decoding it as UTF-8 yields the same characters.
        	return new String(Base64.encode(value), "UTF-8");
        } catch (Exception e) {
            throw new ConversionException("Cannot create baseb4 encoded PKCS10CertificationRequest: " + obj, e);
        }
    }
}
