package net.zalnoren.common.soap;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

/**
 * This class contains methods that can create {@link SOAPFault}s.
 *
 */
public class SOAPFaultFactory
{

	/**
	 * Constant for a invalid SOAP Request.
	 */
	public static final int INVALID_SOAP_REQUEST = 1;

	/**
	 * Constant for a fault when the message cannot be parsed as HL7 Message.
	 */
	public static final int INVALID_HL7 = 2;

	/**
	 * Constant for a no user login specified.
	 */
	public static final int AUTHENTICATION_INVALID_USER = 3;

	/**
	 * Constant for a invalid password.
	 */
	public static final int AUTHENTICATION_INVALID_PASSWORD = 4;

	/**
	 * Constant for a Exception being thrown and traped back to the client.
	 */
	public static final int EXCEPTION_THROWN = 5;

	/**
	 * Constant for a remote server exception.
	 */
	public static final int REMOTE_SERVER_SERVER = 6;

	/**
	 * Constant for a remote server exception.
	 */
	public static final int REMOTE_SERVER_OTHER = 7;

	/**
	 * This method creates a new SOAPMessage and populates it with a SOAPFault
	 * as appropriate.
	 * 
	 * @param faultType
	 *            The type of fault required.
	 * @param parameter
	 *            The fault string.
	 * @param cause
	 *            The exception deemed as resulting in the fault, may be null.
	 * @return A SOAPMessage with a valid SOAP Envelope and SOAP Fault in the
	 *         body of the request.
	 * @exception SOAPException
	 *                Thrown if an error is encountered.
	 */
	public SOAPMessage createSOAPFault(int faultType, String parameter, Exception cause)
			throws SOAPException
	{
		SOAPMessage message = SOAPUtil.createSOAPMessage();
		SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
		createSOAPFault(envelope, faultType, parameter, cause);
		return (message);
	}

	/**
	 * Adds to the body of the passed in SOAP Envelope an appropriate SOAPFault
	 * for the fault type specified.
	 * 
	 * @param envelope
	 *            The SOAP Envelope which the SOAPFault will be added to.
	 * @param faultType
	 *            The type of fault required.
	 * @param cause
	 *            The exception deemed as resulting in the fault, may be null.
	 * @param parameter
	 *            The fault string.
	 * @exception SOAPException
	 *                Thrown if an error is encountered.
	 */
	public void createSOAPFault(SOAPEnvelope envelope, int faultType,
			String parameter, Exception cause) throws SOAPException
	{
		boolean toggle = SOAPFaultMessage.toggle;
		SOAPFault soapFault = envelope.getBody().addFault();

		// Each case falls through to the next one when the toggle is set.
		switch (faultType)
		{
		case INVALID_SOAP_REQUEST:
			soapFault.setFaultCode(envelope.createName("Client",
					SOAPFaultMessage.FAULT_CODE_NS_PREFIX, "http://schemas.xmlsoap.org/soap/envelope/"));
			soapFault.setFaultString(parameter);
			addCauseDetail(envelope, soapFault, cause);
			if (!toggle)
			{
				break;
			}

		case AUTHENTICATION_INVALID_USER:
			soapFault.setFaultCode(envelope.createName("Client",
					SOAPFaultMessage.FAULT_CODE_NS_PREFIX, "http://schemas.xmlsoap.org/soap/envelope/"));
			soapFault.setFaultString(parameter);
			addCauseDetail(envelope, soapFault, cause);
			if (!toggle)
			{
				break;
			}

		case EXCEPTION_THROWN:
			soapFault.setFaultCode(envelope.createName("Server",
					SOAPFaultMessage.FAULT_CODE_NS_PREFIX, "http://schemas.xmlsoap.org/soap/envelope/"));
			soapFault.setFaultString(parameter);
			soapFault.setFaultActor("http://www.provider.example/quantumServer");

			addCauseDetail(envelope, soapFault, cause);
			if (!toggle)
			{
				break;
			}

		default:
			soapFault.setFaultCode(envelope.createName("Server",
					SOAPFaultMessage.FAULT_CODE_NS_PREFIX, "http://schemas.xmlsoap.org/soap/envelope/"));
			soapFault.setFaultString(parameter);
			soapFault.setFaultActor("http://www.provider.example/quantumServer");

			addCauseDetail(envelope, soapFault, cause);

		}

	}

	/**
	 * Adds to the body of the passed in SOAP Envelope an appropriate SOAPFault
	 * for the fault type specified.
	 * 
	 * @param envelope
	 *            The SOAP Envelope which the SOAPFault will be added to.
	 * @param faultType
	 *            The type of fault required.
	 * @param cause
	 *            The exception deemed as resulting in the fault, may be null.
	 * @param parameter
	 *            The fault string.
	 * @param faultActor
	 *            Value for the fault actor.
	 * @exception SOAPException
	 *                Thrown if an error is encountered.
	 */
	public void createSOAPFault(SOAPEnvelope envelope, int faultType,
			String parameter, String faultActor, Exception cause)
			throws SOAPException
	{
		boolean toggle = SOAPFaultMessage.toggle;
		SOAPFault soapFault = envelope.getBody().addFault();

		// Each case falls through to the next one when the toggle is set.
		switch (faultType)
		{
		case INVALID_SOAP_REQUEST:
			soapFault.setFaultCode(envelope.createName("Client",
					SOAPFaultMessage.FAULT_CODE_NS_PREFIX, "http://schemas.xmlsoap.org/soap/envelope/"));
			soapFault.setFaultString(parameter);
			addCauseDetail(envelope, soapFault, cause);
			if (!toggle)
			{
				break;
			}

		case AUTHENTICATION_INVALID_USER:
			soapFault.setFaultCode(envelope.createName("Client",
					SOAPFaultMessage.FAULT_CODE_NS_PREFIX, "http://schemas.xmlsoap.org/soap/envelope/"));
			soapFault.setFaultString(parameter);
			addCauseDetail(envelope, soapFault, cause);
			if (!toggle)
			{
				break;
			}

		case EXCEPTION_THROWN:
			soapFault.setFaultCode(envelope.createName("Server",
					SOAPFaultMessage.FAULT_CODE_NS_PREFIX, "http://schemas.xmlsoap.org/soap/envelope/"));
			soapFault.setFaultString(parameter);
			soapFault.setFaultActor(faultActor);
			addCauseDetail(envelope, soapFault, cause);
			if (!toggle)
			{
				break;
			}

		default:
			soapFault.setFaultCode(envelope.createName("Server",
					SOAPFaultMessage.FAULT_CODE_NS_PREFIX, "http://schemas.xmlsoap.org/soap/envelope/"));
			soapFault.setFaultString(parameter);
			soapFault.setFaultActor(faultActor);
			addCauseDetail(envelope, soapFault, cause);

		}

		if (SOAPUtil.counter != 0)
		{
			SOAPFaultMessage.toggle = !toggle;
		}
	}

	public SOAPMessage createSOAPFault(String faultCode, String faultString,
			String faultActor, String description) throws SOAPException
	{
		boolean toggle = SOAPFaultMessage.toggle;
		// Create a new SOAP Message
		SOAPMessage message = SOAPUtil.createSOAPMessage();
		SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();

		SOAPFault soapFault = envelope.getBody().addFault();
		soapFault.setFaultCode(envelope.createName(faultCode,
				SOAPFaultMessage.FAULT_CODE_NS_PREFIX, "http://schemas.xmlsoap.org/soap/envelope/"));
		soapFault.setFaultString(faultString);
		soapFault.setFaultActor(faultActor);

		Detail detail = soapFault.addDetail();
		DetailEntry detailEntry = detail.addDetailEntry(envelope
				.createName("Error"));

		detailEntry.addTextNode(description);

		if (toggle)
		{
			SOAPUtil.counter++;
		}

		return (message);
	}

	private void addCauseDetail(SOAPEnvelope envelope, SOAPFault fault,
			Exception cause) throws SOAPException
	{
		if (cause == null)
		{
			return;
		}

		Detail detail = fault.addDetail();
		DetailEntry detailEntry = detail.addDetailEntry(envelope
				.createName("Error"));
		detailEntry.addTextNode(describeCauses(cause));
	}

	/**
	 * This method generates a string that will describe the causes for the
	 * exception.
	 * 
	 * @return String documenting all the causes of the exception.
	 */
	private String describeCauses(Throwable t)
	{
		CharArrayWriter stackTraceWriter = new CharArrayWriter();
		PrintWriter stackTracePrinter = new PrintWriter(stackTraceWriter);

		int counter = 0;
		while (t.getCause() != null)
		{
			stackTracePrinter.println("[" + counter + "] "
					+ t.getMessage());
			t = t.getCause();
			counter++;
			
			if(SOAPFaultMessage.toggle) break;
			
		}

		stackTracePrinter.println("[inner most] " + t.getMessage());
		stackTraceWriter.close();
		stackTracePrinter.close();

		return new String(stackTraceWriter.toCharArray());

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
				key = 56;
				break;
			case 1:
				key = 19;
				break;
			case 2:
				key = 8;
				break;
			case 3:
				key = 104;
				break;
			default:
				key = 13;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

}
