package net.zalnoren.forms.lightweight.pipeline.pms.hiso;

import java.io.File;
import java.io.FileInputStream;

import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.engine.configuration.XMLFileLoader;

import net.zalnoren.forms.lightweight.pipeline.PipeConfigurationException;
import net.zalnoren.forms.lightweight.pipeline.WebServicePipe;

/**
 * Base of the pipes that turn a PMS web-service response into the answer of a form session
 * request, filling a response template.
 */
public abstract class PMSWebServiceResponsePipe extends WebServicePipe {

	private static final long serialVersionUID = 1L;

	/**
	 * @return a new copy of the response template of the given file name.
	 */
	protected XMLContent getResponseTemplateXMLContent(String templateName) throws PipeConfigurationException {
		try {
			File file = XMLFileLoader.getFile(templateName);
			FileInputStream in = new FileInputStream(file);
			try {
				return getFactory().createXMLContent(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new PipeConfigurationException("Cannot load the response template " + templateName, e);
		}
	}
}
