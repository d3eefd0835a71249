/*
 * Builds SOAP fault messages in the SOAP 1.1 envelope namespace. Callers either pass a type code,
 * which the envelope overload maps to a Client or Server fault code, or pass the code, string,
 * actor and detail text directly. The type-code overload can also write into an existing envelope
 * instead of a new message. For an exception, the detail text lists the message of every exception
 * in its cause chain, from outermost to innermost.
 */
package nz.co.zalnoren.hmsonline.web;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

public class SOAPFaultFactory {

    /**
     * Type codes for the int-based overloads; they are not SOAP fault codes themselves.
     */
    public static final int INVALID_SOAP_REQUEST = 1;
    public static final int INVALID_HL7 = 2;
    public static final int AUTHENTICATION_INVALID_USER = 3;
    public static final int AUTHENTICATION_INVALID_PASSWORD = 4;
    public static final int EXCEPTION_THROWN = 5;

    public static final int REMOTE_SERVER_SERVER = 6;
    public static final int REMOTE_SERVER_OTHER = 7;

    /**
     * Creates a new message through WebServicesHandler and fills its envelope with the envelope
     * overload.
     */
    public static SOAPMessage createSOAPFault(int type, String faultString, Exception ex) throws SOAPException {
        SOAPMessage soapMsg = WebServicesHandler.createSOAPMessage();

        SOAPEnvelope envelope = soapMsg.getSOAPPart().getEnvelope();

        createSOAPFault(envelope, type, faultString, ex);

        return soapMsg;
    }

    public static void createSOAPFault(SOAPEnvelope envelope, int type, String faultString, Exception ex)
            throws SOAPException {
        SOAPBody body = envelope.getBody();
        // The fault element is added before the type is examined, so every call adds one, even for
        // types that set nothing on it.
        SOAPFault fault = body.addFault();
        Name qname;

        // Only INVALID_SOAP_REQUEST, AUTHENTICATION_INVALID_USER and EXCEPTION_THROWN fill in the
        // fault. The two client types set code and string only; the server type also sets
        // HMS_ONLINE_ACTOR as the actor.
        switch (type) {
        case INVALID_SOAP_REQUEST:
            qname = envelope.createName(SoapFaultMessage.FAULT_CODE_CLIENT, SoapFaultMessage.FAULT_CODE_NS_PREFIX,
                    SoapFaultMessage.FAULT_CODE_NS);
            fault.setFaultCode(qname);
            fault.setFaultString(faultString);
            addDetail(envelope, fault, ex);
            break;
        case INVALID_HL7:
            break;
        case AUTHENTICATION_INVALID_USER:
            qname = envelope.createName(SoapFaultMessage.FAULT_CODE_CLIENT, SoapFaultMessage.FAULT_CODE_NS_PREFIX,
                    SoapFaultMessage.FAULT_CODE_NS);
            fault.setFaultCode(qname);
            fault.setFaultString(faultString);
            addDetail(envelope, fault, ex);
            break;
        case AUTHENTICATION_INVALID_PASSWORD:
            break;

        case EXCEPTION_THROWN:
            qname = envelope.createName(SoapFaultMessage.FAULT_CODE_SERVER, SoapFaultMessage.FAULT_CODE_NS_PREFIX,
                    SoapFaultMessage.FAULT_CODE_NS);
            fault.setFaultCode(qname);
            fault.setFaultString(faultString);
            fault.setFaultActor(SoapFaultMessage.HMS_ONLINE_ACTOR);
            addDetail(envelope, fault, ex);
            break;
        default:
        }
    }

    /**
     * Unlike the type-code overloads, this always adds a detail with one Error entry holding
     * detailMessage, and it takes the fault code's local name as given.
     */
    public static SOAPMessage createSOAPFault(String faultCode, String faultString, String faultActor, String detailMessage)
            throws SOAPException {

        SOAPMessage soapMsg = WebServicesHandler.createSOAPMessage();

        SOAPEnvelope envelope = soapMsg.getSOAPPart().getEnvelope();

        SOAPBody body = envelope.getBody();

        SOAPFault fault = body.addFault();
        Name qname = envelope.createName(faultCode, SoapFaultMessage.FAULT_CODE_NS_PREFIX,
                SoapFaultMessage.FAULT_CODE_NS);

        fault.setFaultCode(qname);
        fault.setFaultString(faultString);
        fault.setFaultActor(faultActor);

        Detail detail = fault.addDetail();
        Name entryName = envelope.createName("Error");
        DetailEntry entry = detail.addDetailEntry(entryName);
        entry.addTextNode(detailMessage);
        return soapMsg;
    }

    private static void addDetail(SOAPEnvelope envelope, SOAPFault fault, Exception ex) throws SOAPException {
        // A null exception leaves the fault without any detail element.
        if (ex == null)
            return;

        Detail detail = fault.addDetail();
        Name entryName = envelope.createName("Error");
        DetailEntry entry = detail.addDetailEntry(entryName);

        entry.addTextNode(getWrappedExceptionMessages(ex));
    }

    /**
     * Walks the cause chain one line per exception. For A caused by B caused by C, the result is
     * "[0] A's message", "[1] B's message", "[inner most] C's message".
     */
    private static String getWrappedExceptionMessages(Throwable exception) {
        CharArrayWriter charArrayWriter = new CharArrayWriter();
        PrintWriter printWriter = new PrintWriter(charArrayWriter);

        int i = 0;
        while (exception.getCause() != null) {
            printWriter.println("[" + i + "] " + exception.getMessage());
            exception = exception.getCause();
            i++;
        }

        printWriter.println("[inner most] " + exception.getMessage());

        charArrayWriter.close();
        printWriter.close();

        return new String(charArrayWriter.toCharArray());
    }
}
