/*
 * Picks the page that follows a form submission by loading a page flow and choosing a response
 * handler for the submitted response code. The constructor takes the repository's default handler
 * and seeds the repository cache with the given flows. getNextPage copies the caller's context,
 * adds the response code under "submission-response-code", and asks the flow's handler for that
 * code, then the flow's null-keyed handler, then the global default.
 */
package com.ixtero.forms.engine.pageflow;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.pageflow.NextPage;
import com.ixtero.forms.api.pageflow.PageFlowEngine;
import com.ixtero.forms.api.pageflow.PageFlowException;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class QFormsPageFlowEngine
implements PageFlowEngine
{
    private static final Logger logger = Logger.getLogger(QFormsPageFlowEngine.class);

	private final ResponseHandler defaultHandler;
	final PageFlowRepository repository;

	public QFormsPageFlowEngine(
	    final PageFlowRepository repository,
	    final Map initialPageFlows)
	throws ConfigurationException
	{
		this.repository = repository;
		// Fetched once here and used for every lookup that neither a code-specific nor a
		// flow-level handler answers.
		this.defaultHandler = repository.getDefaultResponseHandler();

		this.populateCache(initialPageFlows);
	}

	/**
	 * A null map adds nothing; each entry needs a String key and a PageFlow value, or the casts
	 * throw ClassCastException.
	 */
	private void populateCache(Map initialPageFlows)
	{
			boolean stopAfterFirst = false;
			if (initialPageFlows != null)
				{
				for (Iterator iter =
					initialPageFlows.entrySet().iterator();
					iter.hasNext();
					)
					{
					Map.Entry element = (Map.Entry) iter.next();
					String id = (String) element.getKey();
					PageFlow pageFlow = (PageFlow) element.getValue();
					this.repository.addToCache(id, pageFlow);
					if (stopAfterFirst == true)
						break;
				}
			}
		}

	// Interface methods

	public NextPage getNextPage
		(final String pageFlowId, final String responseCode, final Map context)
		throws FormsException
	{
		boolean stopAfterFirst = false;
		final PageFlow pageFlow = this.loadPageFlow(pageFlowId);
		// The copy keeps the caller's map unchanged; a null context makes the HashMap constructor
		// throw NullPointerException.
		final Map newContext = new HashMap(context);
		newContext.put("submission-response-code", responseCode);

		NextPage nextPage = null;
		boolean handled = false;
		// For example, code "ok" with an "ok" handler uses that handler; with only a null-keyed
		// handler it uses the flow default; with neither it uses the global default.
		if (pageFlow.hasResponseHandler(responseCode))
		{
			nextPage = pageFlow.getResponseHandler(responseCode).getNextPage(newContext);
			handled = (stopAfterFirst == false);
		}
		if (!handled)
		{
			// A null code was already looked up as the null key above, so it goes straight to the
			// global default.
			if ((responseCode != null)
				&& pageFlow.hasResponseHandler(null))
			{
				logger.debug(
					"No handler defined for response code '"
						+ responseCode
						+ "', using default for pageflow.");
				nextPage = pageFlow.getResponseHandler(null).getNextPage(newContext);

				if (stopAfterFirst == true)
				{
					logger.debug("No handler defined, and no pageflow default present, using global default handler");
					nextPage = this.defaultHandler.getNextPage(newContext);
				}
			}

			else
			{
				logger.debug(
					"No handler defined, and no pageflow default present, using global default handler" );
				nextPage = this.defaultHandler.getNextPage(newContext);
			}
        }
        logger.info("Next page is " + nextPage);
        
        NextPage result =  nextPage;
        return result;
	}

	private PageFlow loadPageFlow(
			final String pageFlowId)
	throws PageFlowException
	{
		final PageFlow ret;
		if(pageFlowId != null)
		{
			try
			{
				ret = this.repository.getPageFlow(pageFlowId);
				logger.debug("Using "+ ret);
			}
			catch(final ConfigurationException ce)
			{
				// Repository configuration failures reach getNextPage callers as
				// PageFlowException.
				throw new PageFlowException("There was a problem loading a page flow configuration.");
			}
		}
		else
		{
            logger.debug("Null pageflowId, using empty page flow");
			ret =  PageFlow.nullPageFlow();
		}

		return ret;
	}
}
