package net.zalnoren.forms.lightweight.pipeline.pms.hiso;

/**
 * Base of the HISO pipes that turn a PMS web-service response into the answer of a form session
 * request; the response template is loaded as for the Aduro pipes.
 */
public abstract class PMSWebServiceResponsePipe extends net.zalnoren.forms.lightweight.pipeline.pms.aduro.PMSWebServiceResponsePipe {

	private static final long serialVersionUID = 1L;
}
