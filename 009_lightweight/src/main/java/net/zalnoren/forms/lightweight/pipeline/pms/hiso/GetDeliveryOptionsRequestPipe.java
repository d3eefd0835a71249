package net.zalnoren.forms.lightweight.pipeline.pms.hiso;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import net.zalnoren.forms.lightweight.pipeline.pms.HISOConstant;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.pipeline.PipeConfigurationException;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;
import net.zalnoren.forms.lightweight.pipeline.WebServicePipe;

import org.dom4j.DocumentException;
import org.jaxen.JaxenException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the PMS getDeliveryOptions SOAP request for the session the subclass names.
 */
public abstract class GetDeliveryOptionsRequestPipe extends WebServicePipe {

	private static final long serialVersionUID = 1L;

	abstract String extractSessionId(QuantumMessage message) throws PipeConfigurationException, DocumentException, IOException,
	        JaxenException;

	public QuantumMessage doExecute(QuantumMessage message) throws PipeExecutionException {
		try {
			String sessionKey = extractSessionId(message);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().newDocument();
			Element envelope = doc.createElementNS(SOAP_NAMESPACE, "soapenv:Envelope");
			doc.appendChild(envelope);
			Element body = doc.createElementNS(SOAP_NAMESPACE, "soapenv:Body");
			envelope.appendChild(body);
			Element operation = doc.createElementNS(HISOConstant.HISO_NAMESPACE_WS_FS, "getDeliveryOptions");
			body.appendChild(operation);
			Element key = doc.createElementNS(HISOConstant.HISO_NAMESPACE_WS_FS, "sessionKey");
			key.appendChild(doc.createTextNode(sessionKey));
			operation.appendChild(key);
			message.setContent(getFactory().createXMLContent(doc));
			setSOAPAction(message.getContext(), "getDeliveryOptions");
			return message;
		} catch (PipeConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new PipeExecutionException("Cannot build the getDeliveryOptions request", e);
		}
	}
}
