package net.zalnoren.forms.lightweight.pipeline.pms.hiso;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.XMLContent;

import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;
import net.zalnoren.forms.lightweight.pipeline.WebServicePipe;

/**
 * Reads the HISO web-service request into an XML content for the pipes after it.
 */
public class HISOWebServiceRequestAuthenticationPipe extends WebServicePipe {

	private static final long serialVersionUID = 1L;

	public QuantumMessage doExecute(QuantumMessage message) throws PipeExecutionException {
		Content content = message.getContent();
		if (content == null || content instanceof XMLContent) {
			return message;
		}
		try {
			message.setContent(getFactory().createXMLContent(content.getStream()));
		} catch (Exception e) {
			throw new PipeExecutionException("Cannot read the HISO web-service request", e);
		}
		return message;
	}
}
