/*
 * Holds a page flow's id and its map from response code to ResponseHandler. PageFlowLoader stores
 * the flow's default handler under the null key. The class also carries the public static
 * stopAfterFirst flag, which the loader, the engine and the form-request handler read.
 */
package com.ixtero.forms.engine.pageflow;

import com.ixtero.forms.api.configuration.Configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PageFlow
implements Configuration, Serializable
{

	/**
	 * Shared empty flow with a null id, returned for requests that give no page-flow id; it has no
	 * handlers, so every lookup falls through to the global default.
	 */
	private static PageFlow nullPageFlow  = new PageFlow(null, new HashMap());
	private final String id;
	private final Map responseHandlers;  // of [response-code, ResponseHandler]
	/**
	 * Public and mutable, and shared by every user. Methods read it at entry, and
	 * QFormsPageFlowEngine inverts it.
	 */
	public static boolean stopAfterFirst;
	public static PageFlow nullPageFlow()
	{
		return nullPageFlow;
	}

	public PageFlow(
			final String id,
			final Map responseHandlers)
	{
		this.id = id;
        // Defensive copy; HashMap allows the null key used for the default handler.
        this.responseHandlers = new HashMap(responseHandlers);
	}

	public String getId()
	{
		return this.id;
	}

	public ResponseHandler getResponseHandler(
			final String responseCode)
	{
		// Returns null for an unmapped code, so callers check hasResponseHandler first.
		return (ResponseHandler) this.responseHandlers.get(responseCode);
	}

	public boolean hasResponseHandler(
			final String responseCode)
	{
		return this.responseHandlers.containsKey(responseCode);
	}

	public Map getResponseHandlers()
	{
		return Collections.unmodifiableMap(this.responseHandlers);
	}

	public String toString()
	{
		return "PageFlow "+ this.id + "("+ this.responseHandlers +")";
	}
}
