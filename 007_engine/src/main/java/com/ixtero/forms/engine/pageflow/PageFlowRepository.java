/*
 * Caches and serves PageFlow configurations through ConfigurationRepository, parsing each one with
 * PageFlowLoader. At construction it also loads the engine file named by pageFlowEngineFile, using
 * the configured namespace and schema. Its default-response-handler element becomes the global
 * fallback handler, which setDefaultResponseHandler can later replace.
 */
package com.ixtero.forms.engine.pageflow;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.engine.configuration.ConfigurationLoaderUtils;
import com.ixtero.forms.engine.configuration.ConfigurationRepository;
import com.ixtero.forms.engine.configuration.XMLFileLoader;

import net.sf.ehcache.Cache;

import org.jdom.Element;
import org.jdom.Namespace;

public class PageFlowRepository
extends ConfigurationRepository
implements IPageFlowRepository
{
	/**
	 * Required construction parameters naming the engine file, its namespace and its schema.
	 */
	public static final RequiredParameter ENGINE_FILE = new RequiredParameter("pageFlowEngineFile");
	public static final RequiredParameter ENGINE_NAMESPACE = new RequiredParameter("pageFlowEngineNS");
	public static final RequiredParameter ENGINE_SCHEMA = new RequiredParameter("pageFlowEngineSchema");

	private String engineFile;
	private String engineNamespace;
	private String engineSchema;
	private ResponseHandler defaultResponseHandler;

	public PageFlowRepository(
			final ParameterSet params,
			final Cache cache)
	throws ConfigurationException
	{
		super(params, new PageFlowLoader(), cache);

		this.engineFile = params.getProperty(ENGINE_FILE);
		this.engineNamespace = params.getProperty(ENGINE_NAMESPACE);
		this.engineSchema = params.getProperty(ENGINE_SCHEMA);
		// Must run after the three fields are set, because loading reads them; any failure here
		// aborts construction.
		this.defaultResponseHandler = this.loadDefaultResponseHandler();
	}

	public PageFlow getPageFlow(
			final String pageFlowId)
	throws ConfigurationException
	{
		// The cast relies on stored configurations being PageFlows, as those built by
		// PageFlowLoader and added through addToCache are.
		return (PageFlow) super.getConfiguration(pageFlowId);
	}

	public ResponseHandler loadDefaultResponseHandler()
	throws ConfigurationException
	{
        final Element defaultHandlerElem = ConfigurationLoaderUtils.getChild(
            XMLFileLoader.load(this.engineFile, this.engineNamespace, this.engineSchema).getRootElement(),
            "default-response-handler",
            XMLFileLoader.getNamespace(this.engineNamespace));
        // The handler's children are resolved in the repository's own namespace, not the engine
        // namespace used to find the element.
        return (new PageFlowLoader()).loadResponseHandler(defaultHandlerElem, Namespace.getNamespace(this.getNamespace()));
	}

	public ResponseHandler getDefaultResponseHandler()
	{
		return this.defaultResponseHandler;
	}

	public void setDefaultResponseHandler(
			final ResponseHandler responseHandler)
	{
		this.defaultResponseHandler = responseHandler;
	}

	public void addToCache(
			final String id,
			final PageFlow object)
	{
		// Narrows the cached value's type to PageFlow.
		super.addToCache(id, object);
	}
}
