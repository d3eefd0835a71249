/*
 * Turns an inbound XSP message back into plain content. It parses the message bytes into a DOM and
 * opens the encrypted container, first with the recipient's current signature key and then with
 * each previous key. It then checks the signed container's sender organisation and signature
 * before it copies the payload and digest onto the MessageProxy. decrypt runs both stages,
 * decryptOnly stores only the decrypted XML, and verifyOnly checks signing on content that is
 * already decrypted. The two container services come in through package setters and are used
 * without null checks, so both must be set before these calls.
 */
package net.zalnoren.smd.xsp;

import au.gov.garvolia.common.utils.DomUtils;
import au.gov.garvolia.pki.certificate.CertificateUtils;
import au.gov.garvolia.xsp.CertificateVerificationException;
import au.gov.garvolia.xsp.EncryptedContainerProfileService;
import au.gov.garvolia.xsp.KeyMismatchException;
import au.gov.garvolia.xsp.SignatureValidationException;
import au.gov.garvolia.xsp.SignedContainerProfileService;
import au.gov.garvolia.xsp.XspException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500PrivateCredential;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.lang.exception.ExceptionUtils;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.EncryptionException;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.ZalnoRenAddressException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.security.GRAKeyManager;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XspDecryption {

	/**
	 * Opens encrypted containers with a private credential; both the current-key and previous-key
	 * attempts go through it.
	 */
	private EncryptedContainerProfileService encryptedContainerProfileService;

	/**
	 * Reads the signed container: its signing certificates, the signature check, the inner data
	 * document and the digest values.
	 */
	private SignedContainerProfileService signedContainerProfileService;

	/* Package accessible methods */

	/**
	 * Decrypt the message payload only
	 */
	void decryptOnly(MessageProxy messageProxy, UserProfile userProfile)
			throws HMSException {
		// Only the proxy, profile and passphrase are null-checked; the passphrase is needed
		// because every decryption attempt unlocks keys with it.
		validate(messageProxy, userProfile);

		Document doc = doDecryption(messageProxy, userProfile);
		// The decrypted document is stored back as UTF-8 XML without any signature check, so no
		// digest is set on the proxy on this path.
		messageProxy.setContent(XspEncryption.getXmlBytes(doc));
	}

	/**
	 * Verify the message payload only
	 */
	void verifyOnly(MessageProxy messageProxy, UserProfile userProfile)
			throws HMSException {
		validate(messageProxy, userProfile);

		// Content here must already be signed, unencrypted XML; verify then replaces it with the
		// extracted payload.
		Document doc = fromXmlBytes(messageProxy.getContent());
		verify(messageProxy, userProfile, doc);
	}

	void decrypt(MessageProxy messageProxy, UserProfile userProfile)
			throws HMSException {
		validate(messageProxy, userProfile);

		Document doc = doDecryption(messageProxy, userProfile);
		// Order matters: the signed container sits inside the encrypted one, so the signature can
		// only be checked after decryption.
		verify(messageProxy, userProfile, doc);
	}

	private void verify(MessageProxy messageProxy, UserProfile userProfile,
			Document doc) throws EncryptionException,
			CommunicationException,
			ConnectionException {

		/* Verify it */
		String org;
		try {
			// The expected signer organisation is derived from the sender alias, and any failure
			// to derive it becomes an EncryptionException.
			org = XspEncryptor.getOrganisation(messageProxy
					.getSenderAlias());
		} catch (Exception e) {
			throw new EncryptionException(
					"Failed to decrypt a message due to unable to retrieve senderOrganisationId from the sender address",
					e);
		}
		// The organisation and signature checks throw before the payload is taken, so content that
		// fails them never replaces the proxy content.
		verify(doc, userProfile, org);

		/* Assigned Payload */
		byte[] payload = getPayloadData(doc);
		// From this point the proxy holds the plain payload, even if the digest step below then
		// fails.
		messageProxy.setContent(payload);

		/* Assign digest to MessageProxy */
		try {
			List<byte[]> digestList = signedContainerProfileService
					.getDigestValues(doc);
			if (digestList == null || digestList.isEmpty())
				throw new EncryptionException(
						"Failed to extract the digest value from a XSP signed xml message: null or empty returned");
			// Only the first digest is kept, the same one the sending side records in
			// XspEncryption.sign.
			messageProxy.setDigest(digestList.get(0));
		} catch (XspException e) {
			throw new EncryptionException(
					"Failed to extract the digest value from a XSP signed xml message",
					e);
		}
	}

	private void validate(MessageProxy messageProxy, UserProfile userProfile) {
		Parameters.checkNullPointer(messageProxy, MessageProxy.class,
				"messageProxy");
		Parameters
				.checkNullPointer(userProfile, UserProfile.class, "userProfile");
		Parameters.checkNullPointer(userProfile.getPassphrase(), char[].class,
				"passphrase");
	}

	void setEncryptedContainerProfileService(
			EncryptedContainerProfileService encryptedContainerProfileService) {
		this.encryptedContainerProfileService = encryptedContainerProfileService;
	}

	void setSignedContainerProfileService(
			SignedContainerProfileService signedContainerProfileService) {
		this.signedContainerProfileService = signedContainerProfileService;
	}

	/**
	 * Do the actual decryption
	 */
	private Document doDecryption(MessageProxy messageProxy,
			UserProfile userProfile) throws InvalidXspDocumentException,
			nz.co.aldazo.hms2.exception.SecurityException {
		// The recipient organisation is resolved once and compared with each key's certificate
		// before that key is tried.
		Document doc = fromXmlBytes(messageProxy.getContent());

		String recipientAlias = messageProxy.getRecipientAlias();
		String recipientOrg;
		try {
			recipientOrg = XspEncryptor.getOrganisation(recipientAlias);
		} catch (ZalnoRenAddressException e) {
			throw new EncryptionException("Failed to decrypt the XSP document",
					e);
		}

		Document decryptedDoc;
		try {
			/* Try to decrypt with the current credential first */
			decryptedDoc = decryptWithCurrentCredential(recipientOrg, doc,
					userProfile);
		} catch (Exception e) {
			// Any failure of the current key, whether an organisation mismatch or a key that does
			// not open the container, falls through to the previous keys. If those also fail, this
			// exception becomes the cause of the final error.
			if (Debug.isDebugMode(this))
				Debug.debug("Failed to decrypt the XSP document with the user's "
						+ "current signature key [user='"
						+ userProfile.getMessaging().getUsername() + "']", e);
			/* Now we try with previous credentials */
			decryptedDoc = decryptWithPreviousCredentials(recipientOrg, doc,
					userProfile);
			// A null result means no previous key exists or every previous key failed.
			if (decryptedDoc == null)
				throw new EncryptionException(
						"Failed to decrypt the XSP document with the user's signature key(s) [user='"
								+ userProfile.getMessaging().getUsername()
								+ "']", e);
		}

		return decryptedDoc;
	}

	/**
	 * 
	 * @param recipientOrg
	 * @param doc
	 * @param userProfile
	 * @return
	 * @throws nz.co.aldazo.hms2.exception.SecurityException
	 * @throws KeyMismatchException
	 * @throws XspException
	 * @throws GeneralSecurityException
	 * @throws ZalnoRenAddressException
	 */
	private Document decryptWithCurrentCredential(String recipientOrg,
			Document doc, UserProfile userProfile)
			throws nz.co.aldazo.hms2.exception.SecurityException, KeyMismatchException,
			XspException, GeneralSecurityException, ZalnoRenAddressException {
		GRAKeyManager gkm = userProfile.getGRAKeyManager();
		char[] passpharase = userProfile.getPassphrase();
		// This is the certificate paired with the signature key; its organisation is checked
		// before the private key is unlocked.
		X509Certificate certificate = (X509Certificate) gkm.getVerificationCertificate(passpharase);

		/* We need to check that the certificate matches the recipient's organisation */
		String certOrg = CertificateUtils.getOrganisationId(certificate);
		// Example: a current certificate for organisation A meets a message addressed to
		// organisation B and is rejected here, which sends doDecryption on to the previous keys.
		if (!certOrg.equals(recipientOrg))
			throw new XspException(
					"The XML encrypted Payload was received by incorrect receiver organisation: "
							+ certOrg + " (expected " + recipientOrg + ")");

		PrivateKey privateKey = gkm.getSignatureKey(passpharase);
		X500PrivateCredential signerCredential = new X500PrivateCredential(
				certificate, privateKey);
		// The same signature key that signs outbound messages is used to open inbound containers.
		return this.encryptedContainerProfileService.getData(doc,
				signerCredential);
	}

	/**
	 * This method will try to decrypt the content with each of the previous credentials
	 * 
	 * @param recipientOrg
	 * @param doc
	 * @param userProfile
	 * @return
	 * @throws nz.co.aldazo.hms2.exception.SecurityException
	 */
	private Document decryptWithPreviousCredentials(String recipientOrg,
			Document doc, UserProfile userProfile)
			throws nz.co.aldazo.hms2.exception.SecurityException {
		GRAKeyManager gkm = userProfile.getGRAKeyManager();
		KeyStore.PrivateKeyEntry[] pkes = gkm.getPreviousKeyEntries(userProfile.getPassphrase(), true);

		// Keys are tried in array order, and the first one that both decrypts and passes
		// certificate verification wins; an empty array returns null at once.
		for (int i = 0; i < pkes.length; i++) {
			X509Certificate cert = (X509Certificate) pkes[i].getCertificate();

			try {
				X500PrivateCredential signerCredential = new X500PrivateCredential(
						cert, pkes[i].getPrivateKey());

				/* We need to check that the certificate matches the recipient's organisation */
				String certOrg = CertificateUtils.getOrganisationId(cert);
				if (!certOrg.equals(recipientOrg))
					throw new XspException(
							"The XML encrypted Payload was received by incorrect receiver organisation: "
									+ certOrg + " (expected " + recipientOrg
									+ ")");

				// Decryption is tried before certificate verification, so verification runs only
				// for a key that actually opened the container.
				Document decryptedDoc = this.encryptedContainerProfileService
						.getData(doc, signerCredential);

				/* Successfully decrypted */

				/* We need to verify $cert to make sure it is still valid */
				CertificateVerifier certVerifier = new CertificateVerifier(
						userProfile);
				// A previous certificate may no longer be valid; if verification throws, the
				// decrypted result is dropped and the loop moves to the next key.
				certVerifier.verify(cert);

				return decryptedDoc;
			} catch (Exception e1) {
				// Each failed key is logged with its certificate serial number so the key that was
				// tried can be identified.
				if (Debug.isDebugMode(this)) {
					Debug.debug("Failed to decrypt the XSP document with the user's "
									+ "previous signature key [user='"
									+ userProfile.getMessaging().getUsername()
									+ "'; " + "certSerialNumber= '"
									+ cert.getSerialNumber().toString() + "]",
							e1);
				}
				// try again with next key
			}
		}

		return null;
	}

	/**
	 * Utility method which parse xml bytes and convert to a DOM instance
	 * 
	 * @param xmlBytes
	 * @return
	 * @throws InvalidXspDocumentException
	 */
	private Document fromXmlBytes(byte[] xmlBytes)
			throws InvalidXspDocumentException {
		ByteArrayInputStream is = new ByteArrayInputStream(xmlBytes);
		// The reader's charset comes from the XML prolog, so a document declared in a non-UTF-8
		// encoding decodes correctly before DOM parsing.
		InputStreamReader reader = new InputStreamReader(is,
				getDeclaredCharset(xmlBytes));

		try {
			Document doc = DomUtils.parse(reader);
			DomUtils.renameNoPrefix(doc);
			return doc;
		} catch (ParserConfigurationException e) {
			throw new InvalidXspDocumentException("Failed to read a XSP payload",
					e);
		} catch (IOException e) {
			throw new InvalidXspDocumentException("Failed to read a XSP payload",
					e);
		} catch (SAXException e) {
			throw new InvalidXspDocumentException("Failed to parse a XSP payload",
					e);
		} finally {
			// Errors while closing are ignored; both streams only wrap an in-memory array.
			try {
				reader.close();
				is.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Read the encoding declared in the xml prolog (UTF-8 when none is declared)
	 */
	static Charset getDeclaredCharset(byte[] xmlBytes) {
		// The bytes are read as ISO-8859-1, which maps each byte to one character, so an ASCII
		// prolog is matched without decoding errors. The ^ anchor means the declaration must start
		// at the first byte; a leading byte-order mark or whitespace falls back to UTF-8. Example:
		// a document beginning with an XML declaration whose encoding is "ISO-8859-1" yields group
		// 1 "ISO-8859-1" and returns that charset.
		Matcher m = Pattern.compile(
				"^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z][A-Za-z0-9._-]*)[\"']")
				.matcher(new String(xmlBytes, Charset.forName("ISO-8859-1")));
		// The captured name can only hold letters, digits, dots, underscores and hyphens and
		// starts with a letter, so isSupported gets a legal name; an unsupported one such as "foo"
		// falls back to UTF-8.
		if (m.find() && Charset.isSupported(m.group(1)))
			return Charset.forName(m.group(1));
		return Charset.forName("UTF-8");
	}

	/**
	 * @param doc
	 *            - The xml document representing the XspSigned/xml document
	 * @param userProfile
	 *            - UserProfile retrieved for certificate validation
	 * @param org
	 *            - Representing the organisationId for the sender
	 * @throws EncryptionException
	 * @throws CommunicationException
	 * @throws ConnectionException
	 */
	private void verify(Document doc, UserProfile userProfile, String org)
			throws EncryptionException,
			CommunicationException,
			ConnectionException {
		try {
			// The first signing certificate must belong to the sender's organisation before the
			// signature itself is checked.
			String certOrg = CertificateUtils
					.getOrganisationId(getSigningCertificate(doc));
			if (!certOrg.equals(org))
				throw new XspException(
						"The XML Signed Payload was signed by incorrect organisation: "
								+ certOrg + " (expected " + org + ")");

			CertificateVerifier certVerifier = new CertificateVerifier(
					userProfile);
			// check is given the CertificateVerifier built from the user's profile, so certificate
			// failures come back as CertificateVerificationException and are sorted below.
			signedContainerProfileService.check(doc, certVerifier);
		} catch (XspException e) {
			throw new EncryptionException(
					"Failed to veify the message payload signature [senderOrgnanisation='"
							+ org + "']", e);
		} catch (SignatureValidationException e) {
			throw new EncryptionException(
					"Failed to veify the message payload signature [senderOrgnanisation='"
							+ org + "'] due to signature verification failure",
					e);
		} catch (CertificateVerificationException e) {
			// The cause chain is searched so that network trouble during certificate checking
			// reaches callers as CommunicationException or ConnectionException rather than as a
			// bad signature. The tests run in this order, so a chain holding both kinds reports a
			// communication error, and -1 means the type is absent.
			if (ExceptionUtils.indexOfThrowable(e,
					CommunicationException.class) != -1) {
				throw new CommunicationException(
						"Failed to veify the message payload signature [senderOrgnanisation='"
								+ org + "'] due to communication error", e);
			} else if (ExceptionUtils.indexOfThrowable(e,
					ConnectionException.class) != -1) {
				throw new ConnectionException(
						"Failed to veify the message payload signature [senderOrgnanisation='"
								+ org + "'] due to connection error", e);
			} else if (ExceptionUtils.indexOfThrowable(e,
					CertificateException.class) != -1) {
				throw new EncryptionException(
						"Failed to veify the message payload signature [senderOrgnanisation='"
								+ org + "'] due to invalid signing certificate",
						e);
			}

			// A certificate failure of any other kind becomes a general EncryptionException.
			throw new EncryptionException(
					"Failed to veify the message payload signature [senderOrgnanisation='"
							+ org + "']", e);

		} catch (GeneralSecurityException e) {
			throw new EncryptionException(
					"Failed to veify the message payload signature [senderOrgnanisation='"
							+ org + "']", e);
		}

	}

	/**
	 * Get signing certificate from a XspSighned document
	 * 
	 * @param doc
	 * @return
	 * @throws XspException
	 */
	private X509Certificate getSigningCertificate(Document doc)
			throws XspException {
		List<X509Certificate> certificateList = signedContainerProfileService
				.getSigningCertificates(doc);
		// An empty list throws here, and verify turns that into an EncryptionException; when
		// several certificates are returned, only the first is used.
		if (certificateList.isEmpty())
			throw new XspException(
					"Failed to extract signing certificate from XML Signed Payload");

		return certificateList.get(0);
	}

	/**
	 * Get payload data in bytes
	 * 
	 * @param doc
	 * @return
	 * @throws EncryptionException
	 */
	private byte[] getPayloadData(Document doc) throws EncryptionException {
		try {
			Document payloadDom = signedContainerProfileService.getData(doc);
			// A root named message in the expected namespace means the sender wrapped raw bytes
			// with createPayloadDoc, so its data child holds Base64 to decode. Any other root is
			// returned as the whole document re-serialised as XML.
			Element payloadEl = payloadDom.getDocumentElement();
			// Validate it is a message based xml
			if (payloadEl.getLocalName().equals("message")
					&& StringUtils.isNotBlank(payloadEl.getNamespaceURI())
					&& payloadEl.getNamespaceURI().equals(
							"http://ns.electronichealth.net.au/smd/xsd/Message/2010")) {
				Element dataEl = DomUtils.getChildElement(payloadEl,
						"http://ns.electronichealth.net.au/smd/xsd/Message/2010", "data");
				if (dataEl == null)
					throw new XspException(
							"The message did not contain a 'data' element");
				// Example: data text "aGk=" decodes back to the two bytes of "hi".
				return Base64.decodeBase64(dataEl.getTextContent().getBytes());
			} else {
				Debug.debug("Payload did not contain a 'http://ns.electronichealth.net.au/smd/xsd/Message/2010:message' root element.");
				// This path only logs at debug level and still succeeds.
				return DomUtils.serialiseToString(payloadDom).getBytes();
			}
		} catch (XspException e) {
			throw new EncryptionException("Invalid message payload document", e);
		} catch (TransformerException e) {
			throw new EncryptionException(
					"Failed to serialise message payload document to xml string",
					e);
		} catch (IOException e) {
			throw new EncryptionException(
					"Failed to serialise message payload document to xml string",
					e);
		}
	}
}
