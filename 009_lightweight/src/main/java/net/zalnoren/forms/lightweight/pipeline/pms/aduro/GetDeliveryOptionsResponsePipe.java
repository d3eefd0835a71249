/*
 * Builds a reply message from an incoming XML document. Unless the content is a SOAP fault,
 * doExecute collects five values from the request through the protected getters and loads a
 * response template. It writes those values into the first element of a namespaced tag in the
 * template, then puts the template in place of the message content. The URL, message id and
 * recipient account are optional, and a blank one leaves the template text as it is. The sender
 * account and password are required, so their getters throw when either is missing or blank. Every
 * failure except PipeConfigurationException reaches the caller wrapped in a
 * PipeExecutionException.
 */
package net.zalnoren.forms.lightweight.pipeline.pms.aduro;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.engine.xml.DomUtil;

import java.util.Map;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.xml.DOMUtils;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.pipeline.PipeConfigurationException;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetDeliveryOptionsResponsePipe extends PMSWebServiceResponsePipe
{

	private static final long serialVersionUID = -8119482576598027298L;

    private static final String[] lookupStrings;

	private String pmsApplicationName;

	public String getPmsApplicationName()
	{
		return pmsApplicationName;
	}

	public void setPmsApplicationName(String pmsApplicationName)
	{
		this.pmsApplicationName = pmsApplicationName;
	}
	
    @Override
    public QuantumMessage doExecute(QuantumMessage quantumMessage) throws PipeExecutionException
    {
        try
        {
        	Content content = quantumMessage.getContent();
        	if (content == null)
        		throw new NullPointerException(lookupStrings[30] + quantumMessage);
        	// Content that is not XML is rejected here too; the catch at the end wraps this
        	// NullPointerException in a PipeExecutionException.
        	if (!(content instanceof XMLContent))
        		throw new NullPointerException(lookupStrings[10] + content.toString());

        	Map context = quantumMessage.getContext();
        	if (context == null)
        		throw new NullPointerException(lookupStrings[24]);
        	
        	XMLContent xmlContent = ((XMLContent) content);
        	
        	// A fault is passed on unchanged, with no template loaded and no fields read.
        	if (isSOAPFault(xmlContent))
        		return quantumMessage;
        	
        	Document doc = xmlContent.getDocument();
        	
    		String url = getURL(doc);
    		String msgId = getMessageId(doc);
    		String recipientAccount = getRecipientAccount(doc);
    		// A null version fails both version comparisons, so each getter searches its default
    		// namespace; for the sender account that is lookupStrings[19], the same URI used below
    		// to find the template's parent element.
    		String senderAccount = getSenderAccount(doc, null);
    		String password = getSenderPassword(doc, null);
    		
    		//Now create a response
    		XMLContent xmlResponseTemplate = getResponseTemplateXMLContent(lookupStrings[7]);
    		Document responseDoc = xmlResponseTemplate.getDocument();
    		
    		//Set the fields
    		Node externalMessageEle = responseDoc.getElementsByTagNameNS(lookupStrings[19], lookupStrings[8]).item(0);
    		
    		// StringUtils.isNotBlank is false for null, so a getter that found nothing leaves the
    		// template value in place.
    		if (StringUtils.isNotBlank(url))
    		{
    			Node ele = DOMUtils.getElementsByTagName(externalMessageEle, lookupStrings[28]).item(0);
    			DomUtil.setNodeText(ele, url);
    		}

    		if (StringUtils.isNotBlank(msgId))
    		{
    			Node ele = DOMUtils.getElementsByTagName(externalMessageEle, lookupStrings[1]).item(0);
    			DomUtil.setNodeText(ele, msgId);
    		}

    		if (StringUtils.isNotBlank(recipientAccount))
    		{
    			Node ele = DOMUtils.getElementsByTagName(externalMessageEle, lookupStrings[21]).item(0);
    			DomUtil.setNodeText(ele, recipientAccount);
    		}
    		
    		// Unlike the optional fields above, the template must contain the sender and password
    		// elements, or the message fails.
    		Node ele = DOMUtils.getElementsByTagName(externalMessageEle, lookupStrings[20]).item(0);
    		if (ele == null)
    			throw new NullPointerException(lookupStrings[12]);
    		DomUtil.setNodeText(ele, senderAccount);

    		ele = DOMUtils.getElementsByTagName(externalMessageEle, lookupStrings[18]).item(0);
    		if (ele == null)
    			throw new NullPointerException(lookupStrings[3]);
    		DomUtil.setNodeText(ele, password);
    		
    		// The request document is dropped, and later pipes see only the filled-in template.
    		quantumMessage.setContent(xmlResponseTemplate);
            
            return quantumMessage;
        }
        catch (PipeConfigurationException pipeConfigurationException)
        {
            throw pipeConfigurationException;
        }
        catch (Exception e)
        {
        	throw new PipeExecutionException(lookupStrings[31], e);
        }
    }
    
    /**
     * Scans every element whose tag is lookupStrings[17] and takes the one getActualElement picks
     * by the name lookupStrings[28]. It returns null when nothing matches.
     */
    protected String getURL(Document doc)
    {
    	String result = null;
    	NodeList nl = doc.getElementsByTagName(lookupStrings[17]);
    	if (nl != null)
    	{
    		Element ele = DOMUtils.getActualElement(nl, lookupStrings[28]);
    		if (ele != null)
    			result = DOMUtils.getStringValue(ele);
    	}
    	return result;
    }

    /**
     * Uses the same name, lookupStrings[9], both to list the elements and to pick among them.
     */
    protected String getMessageId(Document doc)
    {
    	String result = null;
    	NodeList nl = doc.getElementsByTagName(lookupStrings[9]);
    	if (nl != null)
    	{
    		Element ele = DOMUtils.getActualElement(nl, lookupStrings[9]);
    		if (ele != null)
    			result = DOMUtils.getStringValue(ele);
    	}
    	return result;
    }
    
    protected String getRecipientAccount(Document doc)
    {
    	String result = null;
    	NodeList nl = doc.getElementsByTagName(lookupStrings[23]);
    	if (nl != null)
    	{
    		Element ele = DOMUtils.getActualElement(nl, lookupStrings[21]);
    		if (ele != null)
    			result = DOMUtils.getStringValue(ele);
    	}
    	return result;
    }

    /**
     * Only a version equal to lookupStrings[13] switches the namespace to lookupStrings[5].
     * Calling equals on the constant lets a null version fall through to the default,
     * lookupStrings[26]. Because it throws on a missing or blank value, the result is never blank.
     */
    protected String getSenderPassword(Document doc, String version)
    {
    	String uri = lookupStrings[26];
    	if (lookupStrings[13].equals(version))
    		uri = lookupStrings[5];
    	
    	Element ele = DOMUtils.getElementByTagNameNS(doc, uri, lookupStrings[15]);
    	if (ele == null)
    		throw new NullPointerException(lookupStrings[11] + uri + lookupStrings[2]);
    	
    	String result = DOMUtils.getStringValue(ele);
    	if (StringUtils.isBlank(result))
    		throw new NullPointerException(lookupStrings[14] + uri + lookupStrings[27]);
    	
    	return result;
    }

    /**
     * Follows the same pattern as getSenderPassword: lookupStrings[25] selects lookupStrings[29],
     * and any other version selects lookupStrings[19].
     */
    protected String getSenderAccount(Document doc, String version)
    {
    	String uri = lookupStrings[19];
    	if (lookupStrings[25].equals(version))
    		uri = lookupStrings[29];
    	
    	Element ele = DOMUtils.getElementByTagNameNS(doc, uri, lookupStrings[6]);
    	if (ele == null)
    		throw new NullPointerException(lookupStrings[22] + uri + lookupStrings[16]);
    	
    	String result = DOMUtils.getStringValue(ele);
    	if (StringUtils.isBlank(result))
    		throw new NullPointerException(lookupStrings[0] + uri + lookupStrings[4]);
    	
    	return result;
    }

    /**
     * These package-visible aliases name lookupStrings entries. They can only be assigned at the
     * end of the static block, after lookupStrings has been filled.
     */
    static final String ADURO_RESPONSE_ELEMENT_URL;
    static final String ADURO_RESPONSE_ELEMENT_SENDER;
    static final String ADURO_RESPONSE_ELEMENT_SENDERPASSWORD;
    static final String ADURO_RESPONSE_ELEMENT_RECIPIENTACCOUNT;
    static final String ADURO_RESPONSE_ELEMENT_MESSAGEID;
    
    // Decodes the lookup strings from two length-prefixed, XOR-encoded blocks
    static {
    	// i keeps counting across both blocks, so the second block's entries follow the first
    	// block's in the array.
    	final String[] sa = new String[32];
    	int i = 0;
		String s = "";
		int x = s.length();
		// Gives the length of the first chunk. Each later chunk's length is the character just
		// after the previous chunk.
		char c = 37;
		// Starting at -1 lets the z++ at the top of the loop land on index 0 for the first chunk,
		// and skip over the length character for later chunks.
		int z = -1;
		boolean secondBlock = false;
		while (true) {
			z++;
			char[] ca = s.substring(z, z + c).toCharArray();
			for (int j = 0; j < ca.length; j++) {
				int c1;
				// The key repeats every seven characters and restarts at position 0 for each
				// chunk.
				switch (j % 7) {
				case 0:
					c1 = 104;
					break;
				case 1:
					c1 = 19;
					break;
				case 2:
					c1 = 25;
					break;
				case 3:
					c1 = 71;
					break;
				case 4:
					c1 = 73;
					break;
				case 5:
					c1 = 75;
					break;
				default:
					c1 = 48;
				}
				ca[j] = (char) (ca[j] ^ c1);
			}
			// Interning makes equal decoded strings share one instance.
			sa[i++] = new String(ca).intern();
			z += c;
			// While characters remain, the next length is read and decoding continues. Otherwise
			// the loop moves to the second block or, after it, stops.
			if (z < x) {
				c = s.charAt(z);
				continue;
			}
			if (secondBlock)
				break;
			// Resets the source, its length and the position, with 36 as the first chunk length of
			// the second block.
			s = "";
			x = s.length();
			c = 36;
			z = -1;
			secondBlock = true;
		}
		lookupStrings = sa;
		ADURO_RESPONSE_ELEMENT_SENDER = lookupStrings[20];
		ADURO_RESPONSE_ELEMENT_SENDERPASSWORD = lookupStrings[18];
		ADURO_RESPONSE_ELEMENT_RECIPIENTACCOUNT = lookupStrings[21];
		ADURO_RESPONSE_ELEMENT_URL = lookupStrings[28];
		ADURO_RESPONSE_ELEMENT_MESSAGEID = lookupStrings[9];
    }

}
