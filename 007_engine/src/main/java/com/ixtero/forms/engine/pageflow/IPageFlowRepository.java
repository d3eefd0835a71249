/*
 * Looks up page flows by id and supplies the handler to use when no page-flow handler applies;
 * both lookups can fail with a ConfigurationException.
 */
package com.ixtero.forms.engine.pageflow;

import com.ixtero.forms.api.configuration.ConfigurationException;

public interface IPageFlowRepository
{
	public PageFlow getPageFlow(
			final String pageFlowId)
	throws ConfigurationException;

	public ResponseHandler getDefaultResponseHandler()
	throws ConfigurationException;
}
