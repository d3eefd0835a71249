/*
 * Sends a SOAP request held in a QuantumMessage through the submission gateway and turns the reply
 * back into a QuantumMessage. send first settles the submission type. It takes the context's
 * interfaceType, or asks InterfaceSelector when that value is blank or "generic", and records the
 * result in the context under submissionType. That type picks the marshaler that rewrites the
 * request. The requestPath context entry picks the WebServicesHandler service and mode, and the
 * type again picks the marshaler that reads the response. Any failure leaves send as a
 * TransportException.
 */
package net.zalnoren.forms.lightweight.component.http;

import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.InterfaceSelector;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.QuantumMessageUtils;
import net.zalnoren.forms.lightweight.SoapRequestMessageReader;
import net.zalnoren.forms.lightweight.component.TransportComponent;
import net.zalnoren.forms.lightweight.component.TransportException;
import net.zalnoren.forms.lightweight.log.SessionLogger;

import nz.co.zalnoren.hmsonline.web.WebServicesHandler;

import org.apache.commons.collections4.MultiValuedMap;

public class SubmissionGatewayTransportComponent extends TransportComponent {
    /**
     * Context keys, header name, request paths, submission types and error texts used by send,
     * read by index. Several strings appear twice, so check an index against the table before
     * changing it.
     */
    private static final String[] lookupKeys;

    static {
        lookupKeys = new String[] {
            "generic", "/SubmissionGatewayRPC", "/HisoSubmissionGatewayRPC", "Submission Gateway failed: ",
            "/AduroSubmissionGateway", "", "generic", "Unknown submission type ",
            "hiso", "Unknown submission type ", "hiso", "aduro",
            "/SubmissionGateway", "aduro", "/HisoSubmissionGateway", "The request names no submission type",
            "requestHeaders", "SOAPAction", "interfaceType", "/AduroSubmissionGatewayRPC",
            "requestPath", "submissionType",
        };
    }

    private SessionLogger sessionLogger;
    /**
     * Created by its getter on first use when none was set.
     */
    private SubmissionGatewayMarshaler submissionGatewayMarshaler;
    /**
     * Has no default, so it must be set before a hiso or aduro request arrives; otherwise send
     * fails with a TransportException.
     */
    private GenericSubmissionGatewayMarshaler genericSubmissionGatewayMarshaler;

    @Override
    public QuantumMessage send(QuantumMessage quantumMessage)
            throws TransportException {
        try {
            SOAPMessage requestMessage = new SoapRequestMessageReader().fromQuantumMessage(quantumMessage);
            Map context = quantumMessage.getContext();
            String submissionType = (String) context.get(SubmissionGatewayTransportComponent.lookupKeys[18]);
            // A blank interfaceType or the value "generic" defers to InterfaceSelector, so
            // "generic" is kept only when the selector itself returns it.
            if (StringUtils.isBlank(submissionType)
                    || SubmissionGatewayTransportComponent.lookupKeys[6].equals(submissionType)) {
                submissionType = new InterfaceSelector().getSubmissionType(context, requestMessage, this.sessionLogger);
            }
            if (!StringUtils.isNotBlank(submissionType)) {
                throw new TransportException(SubmissionGatewayTransportComponent.lookupKeys[15]);
            }
            context.put(SubmissionGatewayTransportComponent.lookupKeys[21], submissionType);
            if (submissionType.equals(SubmissionGatewayTransportComponent.lookupKeys[8])
                    || submissionType.equals(SubmissionGatewayTransportComponent.lookupKeys[11])) {
                // The logger is pushed into the generic marshaler on each hiso or aduro call
                // because that marshaler is supplied from outside rather than built here.
                this.getGenericSubmissionGatewayMarshaler().setSessionLogger(this.sessionLogger);
                requestMessage = this.getGenericSubmissionGatewayMarshaler().fromQuantumMessage(quantumMessage, requestMessage);
            } else if (submissionType.equals(SubmissionGatewayTransportComponent.lookupKeys[0])) {
                requestMessage = this.getSubmissionGatewayMarshaler().fromQuantumMessage(quantumMessage, requestMessage);
            } else {
                throw new TransportException(SubmissionGatewayTransportComponent.lookupKeys[9] + submissionType);
            }

            // Reads the SOAPAction header from the requestHeaders context entry and hands it to
            // the chosen service.
            String headerLastValue = QuantumMessageUtils.getHeaderLastValue(
                    (MultiValuedMap) context.get(SubmissionGatewayTransportComponent.lookupKeys[16]),
                    SubmissionGatewayTransportComponent.lookupKeys[17]);
            String serviceName = (String) context.get(SubmissionGatewayTransportComponent.lookupKeys[20]);
            SOAPMessage responseMessage;
            // Paths match ignoring case. The last argument is 1 for the document paths and 2 for
            // the RPC paths, so /AduroSubmissionGatewayRPC reaches the generic service with 2. An
            // unmatched path gets the noServiceAvailable reply instead of an exception.
            if (serviceName.equalsIgnoreCase(SubmissionGatewayTransportComponent.lookupKeys[12])) {
                responseMessage = WebServicesHandler.handleSubmissionGatewayService(requestMessage, headerLastValue, 1);
            } else if (serviceName.equalsIgnoreCase(SubmissionGatewayTransportComponent.lookupKeys[1])) {
                responseMessage = WebServicesHandler.handleSubmissionGatewayService(requestMessage, headerLastValue, 2);
            } else if (serviceName.equalsIgnoreCase(SubmissionGatewayTransportComponent.lookupKeys[14])
                    || serviceName.equalsIgnoreCase(SubmissionGatewayTransportComponent.lookupKeys[4])) {
                responseMessage = WebServicesHandler.handleGenericSubmissionGatewayService(requestMessage, headerLastValue, 1);
            } else if (serviceName.equalsIgnoreCase(SubmissionGatewayTransportComponent.lookupKeys[2])
                    || serviceName.equalsIgnoreCase(SubmissionGatewayTransportComponent.lookupKeys[19])) {
                responseMessage = WebServicesHandler.handleGenericSubmissionGatewayService(requestMessage, headerLastValue, 2);
            } else {
                responseMessage = WebServicesHandler.noServiceAvailable(serviceName);
            }

            // The response marshaler follows the submission type, not the path. For example, a
            // hiso request sent to /SubmissionGateway goes to handleSubmissionGatewayService with
            // 1, yet its reply is still read by the generic marshaler.
            if (submissionType.equals(SubmissionGatewayTransportComponent.lookupKeys[10])
                    || submissionType.equals(SubmissionGatewayTransportComponent.lookupKeys[13])
                    || submissionType.equals(SubmissionGatewayTransportComponent.lookupKeys[5])) {
                return this.getGenericSubmissionGatewayMarshaler().toQuantumMessage(responseMessage);
            }
            if (submissionType.equals(SubmissionGatewayTransportComponent.lookupKeys[0])) {
                return this.getSubmissionGatewayMarshaler().toQuantumMessage(responseMessage);
            }
            throw new TransportException(SubmissionGatewayTransportComponent.lookupKeys[7] + submissionType);
        }
        catch (Exception exception) {
            // Every exception, including the TransportExceptions thrown above, is wrapped again.
            // Callers therefore see the message prefixed with "Submission Gateway failed: " and
            // the original exception as the cause.
            throw new TransportException(SubmissionGatewayTransportComponent.lookupKeys[3] + exception.getMessage(), exception);
        }
    }

    /**
     * Returns the last value under the key, or null when the map is null or the key has no values.
     * The map's values must be Lists: for ["a","b"] the size is 2, the index 1 and the result "b".
     */
    public static String getHeaderLastValue(MultiValuedMap multiValuedMap, String string) {
        if (multiValuedMap == null) return null;
        List list = (List) multiValuedMap.get(string);
        if (list == null || list.isEmpty()) return null;
        int n = list.size();
        int n2 = n - 1;
        return (String) list.get(n2);
    }

    public SubmissionGatewayMarshaler getSubmissionGatewayMarshaler() {
        if (this.submissionGatewayMarshaler == null) {
            SubmissionGatewayMarshaler submissionGatewayMarshaler2;
            this.submissionGatewayMarshaler = submissionGatewayMarshaler2 = new SubmissionGatewayMarshaler();
        }
        return this.submissionGatewayMarshaler;
    }

    public void setSubmissionGatewayMarshaler(SubmissionGatewayMarshaler submissionGatewayMarshaler) {
        this.submissionGatewayMarshaler = submissionGatewayMarshaler;
    }

    public GenericSubmissionGatewayMarshaler getGenericSubmissionGatewayMarshaler() {
        return this.genericSubmissionGatewayMarshaler;
    }

    public void setGenericSubmissionGatewayMarshaler(GenericSubmissionGatewayMarshaler genericSubmissionGatewayMarshaler) {
        this.genericSubmissionGatewayMarshaler = genericSubmissionGatewayMarshaler;
    }

    public SessionLogger getSessionLogger() {
        return this.sessionLogger;
    }

    /**
     * This logger reaches InterfaceSelector and the generic marshaler during send.
     */
    public void setSessionLogger(SessionLogger sessionLogger) {
        this.sessionLogger = sessionLogger;
    }
}
