/*
 * Provides XML conversion, certificate date checks, CRL download and DN normalisation. XML goes
 * through XStream instances built by createXStreamGra, which registers converters for
 * certificates, CRLs, PKCS#10 requests and compact dates, and limits reading to an allow-list of
 * types. toXML and fromXML share one lazily built instance, while the NoCache variants build a new
 * one per call. downloadCrl fetches a URL and parses the body with the BC provider.
 * toX500Principal rewrites E= keys before building an X500Principal.
 */
package net.zalnoren.gra.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import net.zalnoren.gra.PKCS10CertificationRequestConverter;
import net.zalnoren.gra.X509CRLConverter;
import net.zalnoren.gra.X509CertificateConverter;
import net.zalnoren.util.Utils;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gra utility class.
 *
 */
public class GraUtils extends Utils {
	/**
	 * Shared instance, created on the first getDefaultXStream call and reused afterwards.
	 */
	private static XStream defaultXstream;
	private static Logger log = LoggerFactory.getLogger(GraUtils.class);

	public static String toXML(Object object) {
		String xml = getDefaultXStream().toXML(object);
		return xml;
	}

	public static Object fromXML(InputStream is) {
		try {
			// The whole stream is buffered and decoded with the platform default charset before
			// parsing; the same text feeds the debug log.
			byte[] xmlString = IOUtils.toByteArray(is);
			log.debug("input xml: " + new String(xmlString));
			Object object = getDefaultXStream().fromXML(new String(xmlString));
			return object;
		} catch (IOException e) {
			throw new ConversionException("failed to read input-stream", e);
		} finally {
			// The stream is closed here whether parsing succeeds or fails, so callers must not
			// reuse it; errors on close are ignored.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static String toXMLNoCache(Object object) {
		// A fresh XStream per call shares no state with the default instance, at the cost of
		// rebuilding converters and permissions each time.
		XStream xStream = createXStreamGra();
		String xml = xStream.toXML(object);
		return xml;
	}

	public static Object fromXMLNoCache(InputStream is) {
		try {
			XStream xStream = createXStreamGra();
			byte[] xmlString = IOUtils.toByteArray(is);
			log.debug("input xml: " + new String(xmlString));
			Object object = xStream.fromXML(new String(xmlString));
			return object;
		} catch (IOException e) {
			throw new ConversionException("failed to read input-stream", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static XStream createXStreamGra() {
		XStream xStream = new XStream(new StaxDriver());
		xStream.registerConverter(new X509CertificateConverter());
		xStream.registerConverter(new X509CRLConverter());
		xStream.registerConverter(new PKCS10CertificationRequestConverter());
		// Dates are written and read only as yyyyMMddHHmmss in the JVM default time zone, so both
		// ends must use the same zone to agree on the instant.
		xStream.registerConverter(new DateConverter("yyyyMMddHHmmss",
				new String[] { "yyyyMMddHHmmss" }, TimeZone.getDefault()));
		// Permissions start from none, and each following line widens the allow-list; when
		// reading, types outside it and outside net.zalnoren are rejected.
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.addPermission(ArrayTypePermission.ARRAYS);
		xStream.allowTypes(new Class[] { String.class, Date.class,
				BigInteger.class });
		xStream.allowTypeHierarchy(Collection.class);
		xStream.allowTypeHierarchy(Map.class);
		xStream.allowTypeHierarchy(X509Certificate.class);
		xStream.allowTypeHierarchy(X509CRL.class);
		xStream.allowTypeHierarchy(PKCS10CertificationRequest.class);
		xStream.allowTypesByWildcard(new String[] { "net.zalnoren.**" });
		return xStream;
	}

	public static XStream getDefaultXStream() {
		if (defaultXstream == null) {
			defaultXstream = GraUtils.createXStreamGra();
		}
		return defaultXstream;
	}

	/**
	 * Checks that the current time lies within the certificate's validity
	 * period.
	 *
	 * @param certificate
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 */
	public static void validateCertificateDate(X509Certificate certificate)
			throws CertificateExpiredException,
			CertificateNotYetValidException {
		Date now = new Date();
		// Date.before and after are strict, so a time exactly equal to notBefore or notAfter still
		// passes.
		if (now.before(certificate.getNotBefore()))
			throw new CertificateNotYetValidException(
					"This certificate is not valid before: "
							+ certificate.getNotBefore() + ".");
		if (now.after(certificate.getNotAfter()))
			throw new CertificateExpiredException(
					"This Certificate is not valid after: "
							+ certificate.getNotAfter() + ".");
	}

	/**
	 * Checks only the end of the validity period, so a certificate that is not yet valid passes.
	 */
	public static void validateCertificateExpiry(X509Certificate certificate)
			throws CertificateExpiredException {
		Date now = new Date();
		if (now.after(certificate.getNotAfter()))
			throw new CertificateExpiredException(
					"This Certificate is not valid after: "
							+ certificate.getNotAfter() + ".");
	}

	/**
	 * Downloads and parses the CRL at the given distribution point.
	 *
	 * @param url
	 * @return the downloaded CRL
	 * @throws CrlDownloadException
	 */
	public static X509CRL downloadCrl(String url) throws CrlDownloadException {

		InputStream stream = null;
		URLConnection connect = null;
		try {
			URL location = new URL(url);
			connect = location.openConnection();
			// Only HTTP connections get a status check; other schemes, such as file, go straight
			// to reading.
			if (connect instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connect).getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new CrlDownloadException(
							"Error HTTP response from a CA’s CRL Distribution Point '"
									+ url + "'. Response code: " + code);
			}
			stream = connect.getInputStream();
			// Needs a provider registered as "BC"; if it is missing, getInstance fails and the
			// error is wrapped below.
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
			X509CRL crl = (X509CRL) cf.generateCRL(stream);
			return crl;
		} catch (CrlDownloadException exception) {
			// Rethrown as is, so the HTTP status message is not wrapped a second time.
			throw exception;
		} catch (Exception exception) {
			throw new CrlDownloadException(
					"Failed to download the CRL from a CA's CRL distibution Point '"
							+ url + "'.", exception);
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
				}
			if (connect != null)
				if (connect instanceof HttpURLConnection)
					((HttpURLConnection) connect).disconnect();

		}

	}

	public static X500Principal toX500Principal(String dn) {
		dn = dn.replaceAll("(?<![\\w.-])E=", "EMAILADDRESS=");
		return new X500Principal(dn);
	}

	public static String toX500PrincipalString(String dn) {
		// Returns the name as X500Principal renders it after the E= rewrite.
		X500Principal x = toX500Principal(dn);
		return x.toString();
	}

}
