/*
 * Routes a pipeline message to one of three configured response pipes, based on a response type
 * read from the message context. If the context has no type, an InterfaceSelector derives one from
 * the HTTP SOAP action. doExecute requires all three pipes to be set and compares the type with
 * fixed strings from the z table: one value goes to the hiso pipe, two to the aduro pipe and one
 * to the medtech pipe. Two private helpers check whether a response, either an XMLContent DOM or a
 * DefaultContent parsed from its text, contains a given namespaced element; they differ only in
 * which namespace entry of z they use. serialize writes a DOM to a stream through a JAXP
 * Transformer.
 */
package net.zalnoren.forms.lightweight.pipeline.pms;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.engine.content.DefaultContent;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.InterfaceSelector;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;
import net.zalnoren.forms.lightweight.pipeline.WebServicePipe;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class  PMSResponseSelector extends WebServicePipe {


	private static final long serialVersionUID = 7187773745161737933L;
	/**
	 * Delegate pipes chosen by response type; they are set through the setters below, and
	 * doExecute refuses to run while any of them is null.
	 */
	WebServicePipe hisoResponsePipe;
	WebServicePipe aduroResponsePipe;
	WebServicePipe medtechResponsePipe;
	
	
	public  WebServicePipe getHisoResponsePipe() {
		return this.hisoResponsePipe;
	}

	public void setHisoResponsePipe( WebServicePipe hisoResponsePipe) 
	{
		this.hisoResponsePipe = hisoResponsePipe;
	}
	
	

	public  WebServicePipe getMedtechResponsePipe() {
		return this.medtechResponsePipe;
	}

	public void setMedtechResponsePipe( WebServicePipe medtechResponsePipe) 
	{
		this.medtechResponsePipe = medtechResponsePipe;
	}
	

	public  WebServicePipe getAduroResponsePipe() {
		return this.aduroResponsePipe;
	}

	public void setAduroResponsePipe( WebServicePipe aduroResponsePipe) 
	{
		this.aduroResponsePipe = aduroResponsePipe;
	}


	/**
	 * The return value of the chosen delegate is discarded and the same message instance is
	 * returned, so a delegate's effect reaches the caller only through changes to this message.
	 */
	@Override
	public QuantumMessage doExecute(QuantumMessage message)
			throws PipeExecutionException {
		
		 {
			// All three pipes are checked before the type is read, so a missing pipe fails the
			// call even when its type would not be chosen.
			if(getHisoResponsePipe() == null)
				throw new PipeExecutionException(z[1]);
			
			if(getAduroResponsePipe()== null)
				throw new PipeExecutionException(z[7]);
			
			if(getMedtechResponsePipe()== null)
				throw new PipeExecutionException(z[3]);
			

			// The context is a raw Map and the value is cast to String, so a non-String value
			// under this key throws ClassCastException here.
			Map context = message.getContext();
			String responsetype = (String)context.get(this.z[6]);
			// When the context gives no usable type, the type is derived from the HTTP SOAP action
			// held in the same context.
			if(StringUtils.isBlank(responsetype))
			{
				
				InterfaceSelector selector = new InterfaceSelector();
				responsetype = selector.getTypeByHttpSoapAction(context);
				
			}
		if(StringUtils.isNotBlank(responsetype))
		{
			// Exact, case-sensitive matches, and the first match wins. Two different type values
			// lead to the aduro pipe.
			if(responsetype.equals(this.z[8]))
			{
					hisoResponsePipe.doExecute(message);
					return message;
			}
			if(responsetype.equals(this.z[2]))
			{
					aduroResponsePipe.doExecute(message);
					return message;
			}if(responsetype.equals(this.z[5]))
			{
					aduroResponsePipe.doExecute(message);
					return message;
			}
			if(responsetype.equals(this.z[0]))
			{
					medtechResponsePipe.doExecute(message);
					return message;
			}
			
			
			// A non-blank type that matches none of the four values returns the message untouched,
			// without an exception.
			return message;
		}
		
		
			// Reached only when neither the context nor the SOAP action gave a non-blank type.
			throw new PipeExecutionException(this.z[4]);
			
		}
	}

	
	/**
	 * Returns true when the document contains an element named by z[14] in namespace z[16]. For
	 * XMLContent, a SOAP fault, a null document, or the absence of that element under any
	 * namespace each throw; the element existing only outside that namespace returns false.
	 * DefaultContent is parsed from its text and returns false when the element is absent. Any
	 * other content type returns false.
	 */
	private boolean validateContent(Content response) throws PipeExecutionException
	{
		
		boolean isContentValid = false;
		try {
			if (response instanceof XMLContent) {

				XMLContent xmlcontent = (XMLContent) response;
				Document descriptor = xmlcontent.getDocument();

				if (descriptor != null) {
					if (isSOAPFault(xmlcontent))
						throw new PipeExecutionException(
								this.z[17] + response);
					NodeList daNodeList = descriptor
							.getElementsByTagNameNS(
									this.z[16], 
									this.z[14]);
					Node appointmentDate = null;
					Node firstName = null;
					Node lastName = null;
					Node appointmentNumber = null;
					Node appointmentDuration = null;
					// item(0) on an empty DOM NodeList returns null, so this tests whether at
					// least one namespaced match exists.
					if (daNodeList.item(0) != null) {
						appointmentDate = descriptor
								.getElementsByTagNameNS(
										this.z[16], 
										this.z[9]).item(0);
						firstName = descriptor.getElementsByTagNameNS(
								this.z[16], 
								this.z[13]).item(0);
						lastName = descriptor.getElementsByTagNameNS(
								this.z[16], 
								this.z[20]).item(0);
						appointmentNumber = descriptor
								.getElementsByTagNameNS(
										this.z[16], 
										this.z[10]).item(0);
						appointmentDuration = descriptor
								.getElementsByTagNameNS(
										this.z[16], 
										this.z[11]).item(0);
						isContentValid = true;
						return isContentValid;

					} else {
						// getElementsByTagName matches the qualified name and ignores namespaces.
						// This separates an element in some other namespace (return false) from no
						// such element at all (throw z[18]).
						NodeList apptnmatab =(NodeList) descriptor
								.getElementsByTagName(this.z[14]);

						if(apptnmatab== null ||  apptnmatab.getLength()== 0)
							throw new PipeExecutionException(this.z[18]);
						else
							return isContentValid;

					}	
					
				}
				else
					throw new PipeExecutionException(this.z[19]);
			}
			// DefaultContent has no DOM of its own, so its string form is parsed into one here.
			if (response instanceof DefaultContent) {
				DefaultContent commentedResponse = (DefaultContent) response;
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

				// Without namespace awareness, the parsed nodes carry no namespace URI, and the
				// getElementsByTagNameNS lookups below would find nothing.
				factory.setNamespaceAware(true);
				
				Document descriptor=null;
				try{
					// Reject DOCTYPE declarations so external entities are never resolved
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder db = factory.newDocumentBuilder();
					// getBytes() uses the platform default charset, so non-ASCII text decodes
					// correctly only if it matches the document's declared encoding.
					descriptor = db.parse(new ByteArrayInputStream(commentedResponse.toString().getBytes()));
				  }catch(Exception ex)
				  {
					  // Any parser or configuration failure becomes the same exception; the
					  // original cause is not attached.
					  throw new PipeExecutionException(z[15]);
				  }

				if (descriptor != null)
				{			
					NodeList daNodeList = descriptor
							.getElementsByTagNameNS(
									this.z[16], 
									this.z[14]);
					Node appointmentDate = null;
					Node firstName = null;
					Node lastName = null;
					Node appointmentNumber = null;
					Node appointmentDuration = null;
					if (daNodeList.item(0) != null) {
						appointmentDate = descriptor
								.getElementsByTagNameNS(
										this.z[16], 
										this.z[9]).item(0);
						firstName = descriptor.getElementsByTagNameNS(
								this.z[16], 
								this.z[13]).item(0);
						lastName = descriptor.getElementsByTagNameNS(
								this.z[16], 
								this.z[20]).item(0);
						appointmentNumber = descriptor
								.getElementsByTagNameNS(
										this.z[16], 
										this.z[10]).item(0);
						appointmentDuration = descriptor
								.getElementsByTagNameNS(
										this.z[16], 
										this.z[11]).item(0);
						// Unlike the XMLContent branch, a missing element here yields false
						// instead of an exception.
						isContentValid = true;

					} else
						isContentValid = false;
					
							
				}
				else
					throw new PipeExecutionException(this.z[19]);
				}
		}
			
		catch (FormsException e) {
			// A FormsException, for example from reading the XMLContent document, is wrapped with
			// its cause.
			throw new PipeExecutionException(this.z[12],e);
		}
		return isContentValid;
	}
	
	
	
	/**
	 * Follows the same steps and outcomes as validateContent, but looks for the elements in
	 * namespace z[24] instead of z[16].
	 */
	private boolean validateAlternateContent(Content response) throws PipeExecutionException
	{
		
		boolean isContentValid = false;
		try {
			if (response instanceof XMLContent) {

				XMLContent xmlcontent = (XMLContent) response;
				Document descriptor = xmlcontent.getDocument();

				if (descriptor != null) {
					if (isSOAPFault(xmlcontent))
						throw new PipeExecutionException(
								this.z[17] + response);
					NodeList daNodeList = descriptor
							.getElementsByTagNameNS(
									this.z[24], 
									this.z[14]);
					Node appointmentDate = null;
					Node firstName = null;
					Node lastName = null;
					Node appointmentNumber = null;
					Node appointmentDuration = null;
					if (daNodeList.item(0) != null) {
						appointmentDate = descriptor
								.getElementsByTagNameNS(
										this.z[24], 
										this.z[9]).item(0);
						firstName = descriptor.getElementsByTagNameNS(
								this.z[24], 
								this.z[13]).item(0);
						lastName = descriptor.getElementsByTagNameNS(
								this.z[24], 
								this.z[20]).item(0);
						appointmentNumber = descriptor
								.getElementsByTagNameNS(
										this.z[24], 
										this.z[10]).item(0);
						appointmentDuration = descriptor
								.getElementsByTagNameNS(
										this.z[24], 
										this.z[11]).item(0);
						isContentValid = true;
						return isContentValid;

					} else {
						NodeList apptnmatab =(NodeList) descriptor
								.getElementsByTagName(this.z[14]);

						// As in validateContent, a name match outside the namespace returns false,
						// and no match at all throws.
						if(apptnmatab== null ||  apptnmatab.getLength()== 0)
							throw new PipeExecutionException(this.z[18]);
						else
							return isContentValid;

					}	
					
				}
				else
					throw new PipeExecutionException(this.z[19]);
			}
			if (response instanceof DefaultContent) {
				DefaultContent commentedResponse = (DefaultContent) response;
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

				factory.setNamespaceAware(true);
				
				Document descriptor=null;
				try{
					// Reject DOCTYPE declarations so external entities are never resolved
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder db = factory.newDocumentBuilder();
					descriptor = db.parse(new ByteArrayInputStream(commentedResponse.toString().getBytes()));
				  }catch(Exception ex)
				  {
					  throw new PipeExecutionException(z[15]);
				  }

				if (descriptor != null)
				{			
					NodeList daNodeList = descriptor
							.getElementsByTagNameNS(
									this.z[24], 
									this.z[14]);
					Node appointmentDate = null;
					Node firstName = null;
					Node lastName = null;
					Node appointmentNumber = null;
					Node appointmentDuration = null;
					// Same namespaced presence test as above, applied to the document parsed from
					// the DefaultContent text.
					if (daNodeList.item(0) != null) {
						appointmentDate = descriptor
								.getElementsByTagNameNS(
										this.z[24], 
										this.z[9]).item(0);
						firstName = descriptor.getElementsByTagNameNS(
								this.z[24], 
								this.z[13]).item(0);
						lastName = descriptor.getElementsByTagNameNS(
								this.z[24], 
								this.z[20]).item(0);
						appointmentNumber = descriptor
								.getElementsByTagNameNS(
										this.z[24], 
										this.z[10]).item(0);
						appointmentDuration = descriptor
								.getElementsByTagNameNS(
										this.z[24], 
										this.z[11]).item(0);
						isContentValid = true;

					} else
						isContentValid = false;
					
							
				}
				else
					throw new PipeExecutionException(this.z[19]);
				}
		}
			
		catch (FormsException e) {
			throw new PipeExecutionException(this.z[12],e);
		}
		return isContentValid;
	}
	
	/**
	 * A new TransformerFactory and Transformer are created on each call, so calls share no
	 * transformer state. The two output properties come from the z table.
	 */
	public void serialize(Document doc,
		    OutputStream out) throws Exception {
  
		  final TransformerFactory tf = TransformerFactory.newInstance();

		  try
		  {
		  Transformer transformer = tf.newTransformer();
		  transformer.setOutputProperty(this.z[22], this.z[21]);
		  transformer.setOutputProperty(this.z[23], "" );
		  transformer.transform(new DOMSource(doc), new StreamResult(out));
		  }catch (TransformerException e) {
		      e.printStackTrace();
		      throw new RuntimeException(e);
		    }

		    
	}

	/**
	 * Table of all message texts, element and namespace names and type keys used above; code
	 * refers to entries only by index.
	 */
	private static final String[] z;

	// Message texts are kept XOR-encoded and decoded once when the class loads
	static {
		// Each entry is decoded once at class load, and its position in this array is the index
		// the rest of the class uses.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		z = decoded;
	}

	/**
	 * Each character is XORed with one of five keys chosen by its position modulo 5; for example,
	 * positions 2 and 7 both use key 2. Because XOR is its own inverse, the same routine also
	 * encodes.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 86;
				break;
			case 1:
				key = 40;
				break;
			case 2:
				key = 2;
				break;
			case 3:
				key = 108;
				break;
			default:
				key = 119;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance; the equals checks in doExecute
		// do not depend on this.
		return new String(chars).intern();
	}
 }
