/*
 * Prepares an outbound payload for XSP by parsing or wrapping the raw content into a DOM. It signs
 * that DOM with the sender's or a named signer's key, encrypts it to the recipient's encryption
 * certificate, and writes the UTF-8 XML back to the MessageProxy with its new size. signOnly and
 * encryptOnly each run one stage, while encrypt signs and then encrypts, so the encrypted
 * container holds the signed one that XspDecryption opens in reverse. Each stage checks that the
 * certificate's organisation matches the one derived from the sender or recipient alias. The
 * container services come from package setters and are used without null checks.
 */
package net.zalnoren.smd.xsp;

import au.gov.garvolia.common.utils.DomUtils;
import au.gov.garvolia.pki.certificate.CertificateUtils;
import au.gov.garvolia.xsp.EncryptedContainerProfileService;
import au.gov.garvolia.xsp.SignedContainerProfileService;
import au.gov.garvolia.xsp.XspException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500PrivateCredential;
import javax.xml.parsers.ParserConfigurationException;

import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.EncryptionException;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.security.GRAKeyManager;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XspEncryption {

	/**
	 * Builds the encrypted container around a document for one recipient certificate.
	 */
	private EncryptedContainerProfileService encryptedContainerProfileService;

	/**
	 * Builds the signed container and reads digest values back out of it.
	 */
	private SignedContainerProfileService signedContainerProfileService;

	void setEncryptedContainerProfileService(
			EncryptedContainerProfileService encryptedContainerProfileService) {
		this.encryptedContainerProfileService = encryptedContainerProfileService;
	}

	void setSignedContainerProfileService(
			SignedContainerProfileService signedContainerProfileService) {
		this.signedContainerProfileService = signedContainerProfileService;
	}

	/**
	 * Only sign the message payload
	 * 
	 * @param messageProxy
	 * @param userProfile
	 * @throws HMSException
	 */
	void signOnly(MessageProxy messageProxy, UserProfile userProfile)
			throws HMSException {

		// Besides the proxy, profile and passphrase, validate also null-checks the content bytes
		// that createPayloadDoc reads next.
		validate(messageProxy, userProfile);

		Document payload = createPayloadDoc(messageProxy.getContent());
		payload = sign(messageProxy, userProfile, payload);

		byte[] content = getXmlBytes(payload);
		messageProxy.setContent(content);
		// The size is reset to the length of the new XML bytes, not of the original content.
		messageProxy.setContentSize(content.length);
	}

	/**
	 * Only encrypt the message payload
	 * 
	 * @param messageProxy
	 * @param userProfile
	 * @throws HMSException
	 *             : {@link #validate(MessageProxy, UserProfile)}
	 */
	void encryptOnly(MessageProxy messageProxy, UserProfile userProfile)
			throws HMSException {

		validate(messageProxy, userProfile);

		Document payload = createPayloadDoc(messageProxy.getContent());
		// Without signing, no digest is recorded and the proxy's signer is left unchanged.
		payload = encrypt(userProfile, messageProxy, payload);

		byte[] content = getXmlBytes(payload);
		messageProxy.setContent(content);
		messageProxy.setContentSize(content.length);

	}

	/**
	 * Sign then encrypt the outbound Message Payload
	 * 
	 * @param messageProxy
	 * @throws HMSException
	 */
	void encrypt(MessageProxy messageProxy, UserProfile userProfile)
			throws HMSException {
		validate(messageProxy, userProfile);

		Document payload = createPayloadDoc(messageProxy.getContent());
		// Signing must come first: the signed document becomes the plaintext of the encrypted
		// container, and the recorded digest covers the unencrypted payload.
		payload = sign(messageProxy, userProfile, payload);
		payload = encrypt(userProfile, messageProxy, payload);

		byte[] content = getXmlBytes(payload);
		messageProxy.setContent(content);
		messageProxy.setContentSize(content.length);
	}

	/**
	 * Returns the content bytes once all inputs have passed their null checks.
	 */
	private byte[] validate(MessageProxy messageProxy, UserProfile userProfile) {
		Parameters.checkNullPointer(messageProxy, MessageProxy.class,
				"messageProxy");
		Parameters
				.checkNullPointer(userProfile, UserProfile.class, "userProfile");
		Parameters.checkNullPointer(userProfile.getPassphrase(), char[].class,
				"passphrase");

		byte[] content = messageProxy.getContent();
		Parameters.checkNullPointer(content, byte[].class, "content");
		return content;
	}

	/**
	 * Encrypting the payload Document
	 * 
	 * @param userProfile
	 * @param messageProxy
	 * @param payload
	 * 
	 * @return
	 */
	private Document encrypt(UserProfile userProfile,
			MessageProxy messageProxy, Document payload)
			throws EncryptionException {
		try {
			X509Certificate recipientCert = messageProxy
					.getEncryptionCertificate();
			Parameters.checkNullPointer(recipientCert, X509Certificate.class,
					"encryptionCertificate");
			// The recipient organisation is derived from the recipient alias and must match the
			// organisation named in the encryption certificate.
			String recipientOrg = XspEncryptor
					.getOrganisation(messageProxy.getRecipientAlias());

			/* Verify the certificate organisation matches the recipient's */
			String certOrg = CertificateUtils.getOrganisationId(recipientCert);
			if (!certOrg.equals(recipientOrg))
				throw new XspException(
						"The XSP signed payload document can not be encrypted by a "
								+ "certificate which belongs to a different receiver organisation: "
								+ certOrg + " (expected " + recipientOrg + ")");

			/* Verify the certificate */
			CertificateVerifier verifier = new CertificateVerifier(userProfile);
			// Expiry checking is switched on only for outbound encryption; the verifiers on the
			// inbound side are created without this call.
			verifier.setCheckCertificateExpiry(true);
			verifier.verify(recipientCert);

			/* Encrypt it using recipient encryption certificate */
			Document encryptedData = this.encryptedContainerProfileService
					.create(payload, recipientCert);

			return encryptedData;
		} catch (Exception e) {
			// Every failure above, including an organisation mismatch or a rejected certificate,
			// becomes one EncryptionException with the cause attached.
			throw new EncryptionException(
					"Failed to encrypt a GARVOLIA XSP signed document", e);
		}
	}

	/**
	 * Get payload Document as utf-8 xml byte array
	 * 
	 * @param payload
	 * @return
	 * @throws EncryptionException
	 */
	static byte[] getXmlBytes(Document payload) throws EncryptionException {
		try {
			// Only the document element is serialised, then encoded as UTF-8, which XspDecryption
			// reads back through the prolog or its UTF-8 fallback.
			String content = DomUtils.serialiseToString(payload
					.getDocumentElement());
			return content.getBytes(Charset.forName("UTF-8"));
		} catch (Exception e) {
			throw new EncryptionException(
					"Failed to serialise payload document to string", e);
		}
	}

	private X500PrivateCredential getSignerX500PrivateCredential(
			MessageProxy messageProxy, UserProfile userProfile)
			throws nz.co.aldazo.hms2.exception.SecurityException {

		/*
		 * Lookup appropriate credential.
		 */
		String sender = messageProxy.getSender();
		String signer = messageProxy.getSigner();
		if (signer == null || signer.equals(sender)) {
			GRAKeyManager gkm = userProfile.getGRAKeyManager();
			char[] passpharase = userProfile.getPassphrase();

			X509Certificate certificate = (X509Certificate) gkm.getVerificationCertificate(passpharase);

			PrivateKey privateKey = gkm.getSignatureKey(passpharase);

			/* Default signer is the sender */
			messageProxy.setSigner(DotNetNaming.toDotNetName(sender));

			return new X500PrivateCredential(certificate, privateKey);

		} else {
			// Otherwise the signer is another mailbox looked up in the system profile. A missing
			// profile or a null passphrase means its keys cannot be unlocked, so signing stops
			// with a SecurityException.
			UserProfile signerProfile = SystemProfile
					.getUserProfileByMailbox(signer);
			if (signerProfile == null)
				throw new nz.co.aldazo.hms2.exception.SecurityException(
						"The message signer [signer='" + signer
								+ "'] is not found from the system");

			/* Make sure the signer is active */
			char[] passphrase = signerProfile.getPassphrase();
			if (passphrase == null)
				throw new nz.co.aldazo.hms2.exception.SecurityException(
						"The message signer [sender='" + sender + "';signer='"
								+ signer + "'] is not active: passphrase is null");

			GRAKeyManager gkm = signerProfile.getGRAKeyManager();
			X509Certificate certificate = (X509Certificate) gkm.getVerificationCertificate(passphrase);

			PrivateKey privateKey = gkm.getSignatureKey(passphrase);

			return new X500PrivateCredential(certificate, privateKey);
		}
	}

	/**
	 * Signing using selected or the default senders credentials.
	 * 
	 * @param payload
	 * @return
	 */
	private Document sign(MessageProxy messageProxy, UserProfile userProfile,
			Document payload)
			throws nz.co.aldazo.hms2.exception.SecurityException {
		/* Need to sign the payload */
		X500PrivateCredential signerCredential = this
				.getSignerX500PrivateCredential(messageProxy, userProfile);

		try {
			/* Verify that the signer belongs to the sender's organisation */
			X509Certificate cert = signerCredential.getCertificate();
			String certOrg = CertificateUtils.getOrganisationId(cert);
			String senderOrg = XspEncryptor.getOrganisation(messageProxy
					.getSenderAlias());
			// Example: a signer whose certificate names organisation B cannot sign for a sender
			// alias in organisation A, even if that signer's profile exists.
			if (!certOrg.equals(senderOrg))
				throw new XspException(
						"The XSP payload document can not be signed by a certificate "
								+ "which belongs to a different organisation: "
								+ certOrg + " (expected " + senderOrg + ")");

			payload = this.signedContainerProfileService.create(payload,
					signerCredential);

			/* Assign digest value to MessageProxy */
			try {
				List<byte[]> digestList = this.signedContainerProfileService
						.getDigestValues(payload);
				if (digestList == null || digestList.isEmpty())
					throw new EncryptionException(
							"Failed to extract the digest value from a XSP signed xml message: null or empty returned");
				// The first digest of the new signature is kept on the proxy; XspDecryption stores
				// the same first digest on receipt.
				messageProxy.setDigest(digestList.get(0));
			} catch (XspException e) {
				throw new EncryptionException(
						"Failed to extract the digest value from a XSP signed xml message",
						e);
			}

			return payload;
		} catch (EncryptionException e) {
			// Re-throw it
			throw e;
		} catch (Exception e) {
			// An EncryptionException from the digest step is re-thrown unchanged by the catch
			// above, so only other failures are wrapped as signing errors.
			throw new EncryptionException(
					"Failed to sign a GARVOLIA XSP document", e);
		}

	}

	/**
	 * Create a payload document from the given payloadBytes
	 * 
	 * @param payloadBytes
	 * @return
	 * @throws EncryptionException
	 */
	private Document createPayloadDoc(final byte[] payloadBytes)
			throws EncryptionException {
		Parameters.checkNullPointer(payloadBytes, byte[].class, "payloadBytes");
		// Content starting with '<' is parsed as XML; otherwise it gets wrapped below
		Document doc = null;
		// Only the first byte is tested; an empty array fails the length test and is wrapped,
		// giving a data element with empty text.
		if (payloadBytes.length > 0 && payloadBytes[0] == '<') { // 0x3C
			ByteArrayInputStream is = new ByteArrayInputStream(payloadBytes);
			InputStreamReader reader = new InputStreamReader(is, XspDecryption.getDeclaredCharset(payloadBytes));
			try {
				// A parse failure leaves doc null, so content that starts with '<' but is not
				// well-formed XML is wrapped as Base64 data instead.
				doc = DomUtils.parse(reader);
			} catch (Exception e1) {

			} finally {
				try {
					reader.close();
					is.close();
				} catch (Exception e) {

				}
			}

		}

		// The wrapper is a message element with one data child holding the Base64 of the original
		// bytes, which XspDecryption.getPayloadData recognises and decodes.
		if (doc == null) {
			try {
				/* Construct payload */
				doc = DomUtils.newDocument();
				Element messageEl = doc.createElementNS(
						"http://ns.electronichealth.net.au/smd/xsd/Message/2010", "message");

				doc.appendChild(messageEl);
				Element dataEl = doc.createElementNS(
						"http://ns.electronichealth.net.au/smd/xsd/Message/2010", "data");
				messageEl.appendChild(dataEl);
				byte[] payloadDataBytes = Base64.encodeBase64(payloadBytes);
				// Example: the three bytes of "abc" become data text "YWJj".
				dataEl.setTextContent(new String(payloadDataBytes));
			} catch (ParserConfigurationException e) {
				throw new EncryptionException(
						"Failed to create a GARVOLIA XSP document", e);
			}
		}

		return doc;
	}

}
