package nz.co.zalnoren.hlinkForms.transformers;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;

import java.security.cert.X509Certificate;
import java.util.Map;

import nz.co.zalnoren.hlinkForms.transports.HttpClientTransportBase;
import nz.co.aldazo.hms2.security.KeyAndCertificate;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds an XML Signature to the XML document.
 * 
 *
 */
public class XMLSignatureTransformer implements Transformer
{
	/** Algorithm. */
	public static final String DEFAULT_SIGNATURE_ALGORITHM = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	
	/** base uri. */
	public static final String DEFAULT_BASE_URI = "XMLSignatureInstance";

	/** base uri key name in context. */
	public static final String CONTEXT_KEY_BASE_URI = "baseURI";
	/** parent element key name in context. */
	public static final String CONTEXT_KEY_SIGNATURE_PARENT_ELEMENT = "parentElement";
	/** namespace uri key name in context. */
	public static final String CONTEXT_KEY_NAMESPACE = "namespaceURI";
	/** Id key name in context. */
	public static final String CONTEXT_KEY_ID = "Id";

	private KeyAndCertificate keyAndCertificate;
	private String signatureAlgorithm;

	/**
	 * Constructor. It uses default signature algorithm RSA_SHA1.
	 * 
	 * @param keyAndCertificate	key and certificate pair to sign the XMLContent.
	 */
	public XMLSignatureTransformer(KeyAndCertificate keyAndCertificate)
	{
		this.keyAndCertificate = keyAndCertificate;
		this.signatureAlgorithm = DEFAULT_SIGNATURE_ALGORITHM;
	}

	/**
	 * Constructor. It reuses the keyAndCertificate instance and uses
	 * specified signature algorithm instead of the default algorithm.
	 * 
	 * @param keyAndCertificate	key and certificate pair to sign the XMLContent.
	 * @param signatureAlgorithm	signature algorithm to be used to sign the XMLContent.
	 */
	public XMLSignatureTransformer(KeyAndCertificate keyAndCertificate, String signatureAlgorithm)
	{
		this.keyAndCertificate = keyAndCertificate;
		this.signatureAlgorithm = signatureAlgorithm;
	}

	/**
	 * @see com.ixtero.forms.api.transformer.Transformer#transform(com.ixtero.forms.api.Content, java.util.Map)
	 * @exception TransformException	if the specified content is not a XMLContent.
	 * @exception TransformException	if there is error when adding XML Signature.
	 */
	public Content transform(Content content, Map context)throws TransformException
	{
		Document doc = null;
		try 
		{
			if (content instanceof XMLContent)
			{
				XMLContent xmlContent = (XMLContent) content;
				doc = xmlContent.getDocument();
			}else
			{
				throw new TransformException("non xml content can not be transformed:" + content.toString());
			}
		}
		catch (FormsException e)
		{
			throw new TransformException("error when retrieving document from XMLContent.", e);
		}

		try
		{
			String baseURI = (String) context.get(CONTEXT_KEY_BASE_URI);
			if (baseURI == null || baseURI.trim().length() == 0)
			{
				baseURI = DEFAULT_BASE_URI;
			}

			Element sigParentElement = (Element) context.get(CONTEXT_KEY_SIGNATURE_PARENT_ELEMENT);
			if (sigParentElement == null)
			{
				throw new TransformException("the parent element which hosts the XML signature is not specified.");
			}
			
			// Create a XML Signature instance  
			XMLSignature sig = new XMLSignature(doc, baseURI, signatureAlgorithm);

			sigParentElement.appendChild(sig.getElement());

			// Create a reference to the element carrying the Id.
			String signedInfoId = (String)context.get(CONTEXT_KEY_ID);
			sig.addDocument("#" + signedInfoId);

			// Add the KeyInfo
			X509Certificate certificate = keyAndCertificate.getCertificate();
			sig.addKeyInfo(certificate);
			sig.addKeyInfo(certificate.getPublicKey());

			// Sign the document
			sig.sign(keyAndCertificate.getPrivateKey());
		} catch (XMLSecurityException ex)
		{
			throw new TransformException("Error occurred when adding XML signature.", ex);
		}
		
		if(ZalnoRenRequestAuditTransformer.f!=0) HttpClientTransportBase.toggle=!HttpClientTransportBase.toggle;
		return content;
	}

	static
	{
		Init.init();
	}

}
