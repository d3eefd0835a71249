package net.zalnoren.forms.lightweight.component.http;

import com.ixtero.forms.engine.content.DefaultContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import net.zalnoren.forms.lightweight.InterfaceSelector;
import net.zalnoren.forms.lightweight.NoContentException;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.component.TransportException;
import net.zalnoren.forms.lightweight.log.SessionLogger;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;

import nz.co.zalnoren.hmsonline.web.sg.bean.AduroSendBean;
import nz.co.zalnoren.hmsonline.web.sg.bean.GenericSendBean;
import nz.co.zalnoren.hmsonline.web.sg.bean.HISOSendBean;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang.StringUtils;

/**
 * Marshals a QuantumMessage to a SOAPMessage and vice versa.
 */
public class GenericSubmissionGatewayMarshaler {
	private SessionLogger sessionLogger;

	/**
	 * Converts a QuantumMessage to a SOAP message using the specified SOAP message
	 * for submission.
	 *
	 * @param quantumMessage the Quantum message to be packaged into a SOAP request
	 * @param soapMessage a SOAP message object used to create the SOAP request
	 * @return a SOAP message ready for submission
	 * @throws NoContentException A "no content" exception
	 * @throws PipeExecutionException A "pipe execution failed" exception
	 * @throws IOException An I/O error occurred
	 * @throws SOAPException A SOAP error occurred
	 */
	public SOAPMessage fromQuantumMessage(QuantumMessage quantumMessage, SOAPMessage soapMessage) throws NoContentException, PipeExecutionException, IOException, SOAPException {
		Map<String, Object> context = quantumMessage.getContext();

		String submissionEndpoint = (String) context.get(constants[6]);

		context.put(constants[8], submissionEndpoint);

		String message = (String) context.get(constants[2]);
		GenericSendBean sendBean = null;

		String submissionType = (String) context.get(constants[4]);

		// Without a configured submission type, determine it from the interface
		if (StringUtils.isBlank(submissionType)) {
			InterfaceSelector interfaceSelector = new InterfaceSelector();
			try {
				submissionType = interfaceSelector.getSubmissionType(context, soapMessage, sessionLogger);
			} catch (TransportException e) {
				throw new PipeExecutionException(constants[0]);
			}
		}

		if (StringUtils.isNotBlank(submissionType)) {
			if (submissionType.equals(constants[16])) {
				sendBean = new HISOSendBean(soapMessage);
			} else if (submissionType.equals(constants[1])) {
				sendBean = new AduroSendBean(soapMessage);
			} else {
				throw new PipeExecutionException(constants[0]);
			}
		} else {
			throw new PipeExecutionException(constants[10]);
		}

		String mailboxId = (String) context.get(constants[13]);

		UserProfile mailboxUserProfile = SystemProfile.getUserProfileByMailbox(mailboxId);
		if (mailboxUserProfile.isActive()) {
			String mailboxUserProfilePassphrase = new String(mailboxUserProfile.getPassphrase());
			sendBean.setSenderPassword(mailboxUserProfilePassphrase);
		}

		SOAPMessage soap = sendBean.toSoapMessage();

		String trackingId = (String) context.get(constants[15]);

		if (StringUtils.isNotBlank(trackingId)) {
			String cookie = constants[12] + trackingId;
			soap.getMimeHeaders().addHeader(constants[9], cookie);
		}

		return soap;
	}

	/**
	 * Converts a SOAP message to a QuantumMessage.
	 *
	 * @param soapMessage the SOAP message response from a SOAP service
	 * @return a QuantumMessage containing the SOAP message as the message body.
	 * @throws SOAPException An SOAP error occurred
	 * @throws IOException An I/O error occurred
	 */
	public QuantumMessage toQuantumMessage(SOAPMessage soapMessage) throws SOAPException, IOException {
		QuantumMessage quantumMessage = new QuantumMessage();

		ByteArrayOutputStream response = new ByteArrayOutputStream();
		soapMessage.writeTo(response);
		byte[] messageBytes = response.toByteArray();

		DefaultContent content = new DefaultContent(messageBytes);

		response.close();

		// create QuantumMessage
		quantumMessage.setContent(content);

		Map<String, Object> msgCtx = new HashMap<String, Object>();
		quantumMessage.setContext(msgCtx);

		MultiValuedMap<String, String> httpResponse = new ArrayListValuedHashMap<String, String>();
		httpResponse.put(constants[7], constants[3]);
		if (soapMessage.getSOAPBody().getFault() != null) {
			String faultString = soapMessage.getSOAPBody().getFault().getFaultString();
			msgCtx.put(constants[11], constants[14] + faultString);
		}

		msgCtx.put(constants[5], httpResponse);

		return quantumMessage;
	}

	/**
	 * Returns the session logger.
	 *
	 * @return the session logger
	 */
	public SessionLogger getSessionLogger() {
		return sessionLogger;
	}

	/**
	 * Sets the session logger.
	 *
	 * @param sessionLogger the session logger
	 */
	public void setSessionLogger(SessionLogger sessionLogger) {
		this.sessionLogger = sessionLogger;
	}

	private static final String[] constants;
	static {
		constants = new String[] {
			"Cannot determine the submission type", "aduro", "", "text/xml; charset=utf-8",
			"submissionType", "responseHeaders", "", "Content-Type",
			"", "Cookie", "No submission type", "error",
			"FORMS_DIRECTOR_SESSION_ID=", "user", "SOAP fault: ", "FORMS_DIRECTOR_SESSION_ID",
			"hiso",
		};
	}
}
