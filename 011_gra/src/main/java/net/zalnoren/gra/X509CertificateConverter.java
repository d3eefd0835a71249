/*
 * XStream converter that stores an X509Certificate as Base64 of its DER encoding. It rebuilds the
 * certificate through the Bouncy Castle X.509 CertificateFactory, and any failure in either
 * direction becomes a ConversionException that carries the cause.
 */
package net.zalnoren.gra;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

public class X509CertificateConverter extends AbstractSingleValueConverter {

	public boolean canConvert(Class type) {
        // isAssignableFrom means subclasses of X509Certificate are handled too.
        return X509Certificate.class.isAssignableFrom(type);
    }

    public Object fromString(String str) {
        try {
        	byte[] value = Base64.decode(str.getBytes("UTF-8"));
        	ByteArrayInputStream bis = new ByteArrayInputStream(value);
        	// "BC" must name a registered provider. Otherwise getInstance throws, and, like a bad
        	// Base64 or DER input, the error is wrapped below.
        	return (X509Certificate)CertificateFactory.getInstance("X.509", "BC").generateCertificate(bis);
        } catch (Exception e) {
            // The message includes the full input string.
            throw new ConversionException("Cannot create X509Certificate: " + str, e);
        }
    }

    public String toString(Object obj) {
        try {
        	byte[] value = ((X509Certificate)obj).getEncoded();
        	// Base64 output is ASCII only, so decoding it as UTF-8 gives a faithful string.
        	return new String(Base64.encode(value), "UTF-8");
        } catch (Exception e) {
            throw new ConversionException("Cannot create base64 encoded X509Certificate: " + obj, e);
        }
    }
    
}
