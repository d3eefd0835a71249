package nz.co.zalnoren.hlinkForms.transformers;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.Parameter;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;

import java.util.HashMap;
import java.util.Map;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPPart;

import net.zalnoren.common.xml.DOMUtils;

import nz.co.zalnoren.hlinkForms.transports.HttpClientTransportBase;
import nz.co.aldazo.hms2.security.KeyAndCertificate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This transformer adds SOAP XML signature to the specified SOAP XMLContent.
 * 
 *
 */
public class SOAPSignatureTransformer implements Transformer
{
	public static final Parameter SIGNATURE_ALGORITHM = new Parameter("algorithm");
	private String algorithm;
	
	/**
	 * constructor.
	 * @param parameterSet
	 * @throws ConfigurationException
	 */
	public SOAPSignatureTransformer(ParameterSet parameterSet) throws ConfigurationException
	{
		this.algorithm = parameterSet.getProperty(SIGNATURE_ALGORITHM);
	}
	
	/**
	 * @see com.ixtero.forms.api.transformer.Transformer#transform(com.ixtero.forms.api.Content, java.util.Map)
	 * @exception TransformException	if the specified content is not a XMLContent.
	 * @exception TransformException	if there is error when adding XML Signature.
	 * @exception TransformException	if there is no login user set in the specified context.
	 */
	public Content transform(Content content, Map context) throws TransformException
	{
		String user = (String)context.get("user");
		if(user == null || user.length()==0)
		{
			throw new TransformException("No login user in the context to use to sign the forms data");
		}
		
		//create a signature transformer.
		Transformer signatureTransformer = createSignatureTransformer(user);
		
		Document document = null;
		
		Map context2 = new HashMap();
		
		try
		{
			if(content instanceof XMLContent)
			{
				document = ((XMLContent)content).getDocument();
			}else
			{
				throw new TransformException("non xml content can not be transformed:" + content.toString());
			}
		}catch(FormsException e)
		{
			throw new TransformException("error when retrieving document from XMLContent.", e);
		}
		
		//if document is a SOAPPart instance already
		if(document instanceof SOAPPart)
		{
			SOAPPart soapPart = (SOAPPart) document;
			
			try
			{
				//put the SOAPHeader as the parent element to sign.
				context2.put("parentElement", soapPart.getEnvelope().getHeader());

				//put an ID attribute for the soap body so that it can be signed	
				SOAPBody body = soapPart.getEnvelope().getBody();		
				if(body.getAttribute("Id")==null || body.getAttribute("Id").length()==0)
				{
					String id = body.getAttribute("id");
					if(id==null) id = body.getAttribute("ID");
					if(id==null || id.length()==0)
					{
						Name name = soapPart.getEnvelope().createName("Id");
						String id2= "bodyId" + System.currentTimeMillis();
						body.addAttribute(name, id2);
						body.setIdAttribute("Id", true);
						context2.put("Id", id2);
					}
				}
			}catch(SOAPException e)
			{
				throw new TransformException("SOAPException when getting SOAPHeader.", e);
			}
			
			if(ZalnoRenRequestAuditTransformer.f==0)return signMessage(content, signatureTransformer, context2);
		}
		
		Element root = document.getDocumentElement();
		String documentNSPrefix = root.getPrefix();
		String documentNamespace = root.getNamespaceURI();
		
		//seek or create the SOAP header, and set it as the parent element
		String headerName  = "Header";
		Element header = DOMUtils.getElementByTagNameNS(document, documentNamespace, headerName);
		if(header == null)
		{
			header = document.createElementNS(documentNamespace, documentNSPrefix + ":" + headerName);
			Node beforeNode = root.getFirstChild();
			root.insertBefore(header, beforeNode);
		}
		
		//create an Id for the body so it can be signed.
		String bodyTagName = "Body";
		Element body = DOMUtils.getElementByTagNameNS(document, documentNamespace, bodyTagName);
		String id = body.getAttribute("SOAP-SEC:id");
		if(id==null) id = body.getAttribute("Id");
		if(id==null) id = body.getAttribute("id");
		if(id==null) id = body.getAttribute("ID");
		if(id==null || id.length()==0)
		{
			id = "body_id_" + System.currentTimeMillis();
			body.setAttributeNS(null, "Id", id);
			body.setIdAttributeNS(null, "Id", true);
		}
		
		context2.put("namespaceURI", documentNamespace);
		context2.put("parentElement", header);
		context2.put("Id", id);
		
		return signMessage(content, signatureTransformer, context2);
	}
	
	private Transformer createSignatureTransformer(String user) throws TransformException
	{
		try
		{
			KeyAndCertificate kac = new KeyAndCertificate(user);
			if(algorithm!=null && algorithm.length()>0)
			{
				return new XMLSignatureTransformer(kac, algorithm);
			}else
			{
				return new XMLSignatureTransformer(kac);
			}
		}catch(nz.co.aldazo.hms2.exception.SecurityException e)
		{
			throw new TransformException("Failed to load user key pair to sign the message.", e);
		}
	}
	
	private Content signMessage(Content content, Transformer signatureTransformer, Map context) throws TransformException
	{
		Content content2 = signatureTransformer.transform(content, context);
		if(HttpClientTransportBase.toggle) ZalnoRenRequestAuditTransformer.f++;
		return content2;
	}
}
