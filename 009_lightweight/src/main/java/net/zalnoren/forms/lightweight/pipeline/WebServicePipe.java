package net.zalnoren.forms.lightweight.pipeline;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.engine.configuration.XMLFileLoader;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.xml.DOMUtils;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.xerces.parsers.StandardParserConfiguration;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.parser.XMLParserConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The WebServicePipe holds methods and resources that web service pipes need in common.
 */

public abstract  class WebServicePipe extends ConditionalPipe
{
	/**
	 * The namespace for SOAP.
	 */
	protected static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * The schema for SOAP.
	 */
	protected static final String SOAP_SCHEMA = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * The name of the template file that contains the base definition of a SOAP fault.
	 */
	protected static final String TEMPLATE_SOAP_FAULT = "soapFault.xml";
	private XMLContentFactory factory;
	private XMLParserConfiguration xmlParserConfiguration;
	private XMLContent soapFaultTemplateXMLContent;
	private XMLContentFactory soapFaultFactory;
	
	/**
	 * Returns the {@link XMLParserConfiguration}.
	 * 
	 * <p>If none was set, a <code>StandardParserConfiguration</code> is created with
	 * an empty <code>XMLGrammarPoolImpl</code> set as a property.</p>
	 * 
	 * @return an instance of a class that implements {@link XMLParserConfiguration}.
	 */

	public XMLParserConfiguration getXmlParserConfiguration() 
	{
		if (xmlParserConfiguration == null) 
		{
			XMLGrammarPoolImpl xMLGrammarPoolImpl = new XMLGrammarPoolImpl();
			xmlParserConfiguration = new StandardParserConfiguration();
			xmlParserConfiguration.setProperty(messages[14], xMLGrammarPoolImpl);
		}
		return xmlParserConfiguration;
	}
	
	/**
	 * Sets the {@link XMLParserConfiguration}.
	 * 
	 * @param xmlParserConfiguration the configuration to use.
	 */
	
	public void setXmlParserConfiguration(XMLParserConfiguration xmlParserConfiguration) 
	{
		this.xmlParserConfiguration = xmlParserConfiguration;
	}
	
	/**
	 * Gets the {@link XMLContentFactory} used to create an {@link XMLContent}.
	 * 
	 * @return The {@link XMLContentFactory} used to create an {@link XMLContent}.
	 * @throws ConfigurationException
	 */

	public XMLContentFactory getFactory() throws ConfigurationException 
	{
		if (factory == null) 
		{
			factory = new DefaultXMLContentFactory();
		}
		return factory;
	}

	/**
	 * Determines whether the <code>XMLContent</code> represents a SOAP Fault or not by looking for a Fault element.
	 * 
	 * @param xmlContent the <code>XMLContent</code> to check.
	 * @return true if the Content contains a SOAP Fault.
	 * @throws FormsException
	 */

	public static boolean isSOAPFault(XMLContent xmlContent) throws FormsException 
	{
		Element element = DOMUtils.getActualElement(DOMUtils.getElementsByTagNameNS(
				xmlContent.getDocument().getDocumentElement(), 
				messages[3], 
				messages[4]), messages[9]);
		if (element != null) 
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the {@link XMLContentFactory} used when adding a SOAP Fault to the content.
	 * @return The {@link XMLContentFactory} used when adding a SOAP Fault to the content.
	 * @throws ConfigurationException
	 */

	public XMLContentFactory getSoapFaultFactory() throws ConfigurationException 
	{
		if (soapFaultFactory == null) 
		{
			soapFaultFactory = new DefaultXMLContentFactory();
		}
		return soapFaultFactory;
	}

	/**
	 * Returns a new {@link XMLContent} that contains a SOAP Fault from the template definition file.
	 * 
	 * @return A new {@link XMLContent} that contains a SOAP Fault from the template definition file.
	 * @throws IOException
	 * @throws FormsException
	 * @throws ConfigurationException
	 */

	private XMLContent createSoapFaultContent() throws IOException, FormsException, ConfigurationException 
	{
		XMLContentFactory xMLContentFactory = getSoapFaultFactory();
		if (soapFaultTemplateXMLContent == null) 
		{
			File xF = XMLFileLoader.getFile(messages[0]);
			FileInputStream fIS = new FileInputStream(xF);
			try 
			{
				soapFaultTemplateXMLContent = xMLContentFactory.createXMLContent(fIS);
			} 
			finally 
			{
				try
				{
					fIS.close();
				}
				catch (IOException e)
				{
					// closing failures are ignored
				}
			}
		}
		Document doc = (Document) soapFaultTemplateXMLContent.getDocument().cloneNode(true);
		return xMLContentFactory.createXMLContent(doc);
	}
	
	/**
	 * Sets the SOAP Action on the Content's Context.
	 * 
	 * @param context the Content's Context.
	 * @param serviceTypeName the name of the Service. This is set as the value of the SOAP Action.
	 * @throws IllegalArgumentException
	 */

	protected void setSOAPAction(Map context, String serviceTypeName) 
	{
		
			if (StringUtils.isBlank(serviceTypeName))
			{
				throw new IllegalArgumentException(messages[8]);
			}
			
			if (context == null)
			{
				throw new IllegalArgumentException(messages[12]);
			}
			
			MultiValuedMap valuedMap = (MultiValuedMap) context.get(messages[6]);
			if (valuedMap == null) 
			{
				valuedMap = new ArrayListValuedHashMap();
				context.put(messages[6], valuedMap);
			}
			
			valuedMap.put(messages[11], serviceTypeName);
			valuedMap.put(messages[13], messages[10]);
	}

	/**
	 * Sets the SOAP Action on the Content's Context.
	 * 
	 * @param context the Content's Context.
	 * @throws IllegalArgumentException
	 */

	protected void setSOAPAction(Map context) 
	{
		if (context == null)
		{
			throw new IllegalArgumentException(messages[1]);
		}
		
		MultiValuedMap valuedMap = (MultiValuedMap) context.get(messages[7]);
		if (valuedMap == null) 
		{
			valuedMap = new ArrayListValuedHashMap();
			context.put(messages[7], valuedMap);
		}
		valuedMap.put(messages[5], messages[2]);
	}

	private static final String[] messages;
	static
	{
		// Two encoded blocks, each a run of chunks: the first chunk length is fixed,
		// every following chunk is preceded by a char holding its length.
		String[] decoded = new String[15];
		int count = 0;
		String[] encodedBlocks = { "", "" };
		int[] firstChunkLengths = { 13, 12 };
		for (int block = 0; block < encodedBlocks.length; block++)
		{
			String encoded = encodedBlocks[block];
			int encodedLength = encoded.length();
			int chunkLength = firstChunkLengths[block];
			int offset = -1;
			while (true)
			{
				offset++;
				char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
				for (int index = 0; index < chars.length; index++)
				{
					int key;
					switch (index % 7)
					{
						case 0:
							key = 84;
							break;
						case 1:
							key = 34;
							break;
						case 2:
							key = 15;
							break;
						case 3:
							key = 114;
							break;
						case 4:
							key = 59;
							break;
						case 5:
							key = 48;
							break;
						default:
							key = 38;
							break;
					}
					chars[index] = (char) (chars[index] ^ key);
				}
				decoded[count++] = new String(chars).intern();
				if ((offset += chunkLength) < encodedLength)
				{
					chunkLength = encoded.charAt(offset);
					continue;
				}
				break;
			}
		}
		messages = decoded;
	}
}
