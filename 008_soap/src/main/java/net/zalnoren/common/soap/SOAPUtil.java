package net.zalnoren.common.soap;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * This class contains utility methods required as part of Quantum SOAP
 * messaging.
 * 
 */
public class SOAPUtil
{

	/**
	 * Provides access to the shared MessageFactory.
	 */
	private static MessageFactory messageFactory;
	public static int counter = 0;
	
	/**
	 * Self Initializing method to reliably set the MessageFactory. 
	 * This method is thread safe.
	 * @exception SOAPException Thrown if any error occurs.
	 */
	private static synchronized void initMessageFactory() throws SOAPException
	{
		// We have to perform a double test, which isn't normally recommended
		// as we might be inside a synchronize block waiting for the lock,
		// which was held by another thread (waiting for the lock)
		if(messageFactory == null)
		{ 
			messageFactory = MessageFactory.newInstance();
		}
	}
	
	/**
	 * Returns the static message factory object held on this class.
	 * @return The SAAJ SOAP MessageFactory instance.
	 * @exception SOAPException Thrown if there was a failure getting
	 * the message factory.
	 */
	public static MessageFactory getMessageFactory() throws SOAPException
	{
		if(messageFactory == null)
		{
			initMessageFactory();
		}
		
		return(messageFactory);
	}
										
	/**
	 * This method is a wrapper method for creating a new SOAPMessage object.
	 * This method will initialize the MessageFactory and set a property
	 * on the new SOAPMessage instance.
	 * @return The new SOAPMessage object.
	 * @exception SOAPException Thrown if a SOAPException is thrown by the saaj library calls.
	 */				
	public static SOAPMessage createSOAPMessage() throws SOAPException
	{
		SOAPMessage soapMessage = getMessageFactory().createMessage();
		soapMessage.setProperty(SOAPMessage.WRITE_XML_DECLARATION, "true");
		
		return(soapMessage);
	}

	/**
	 * Decodes an encoded string literal.
	 */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 90;
				break;
			case 1:
				key = 2;
				break;
			case 2:
				key = 49;
				break;
			case 3:
				key = 78;
				break;
			default:
				key = 15;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

}
