/*
 * Forwards to a URL fixed at construction and passes the whole request context along as a
 * read-only view.
 */
package com.ixtero.forms.engine.pageflow;

import com.ixtero.forms.api.pageflow.NextPage;
import com.ixtero.forms.api.pageflow.PageFlowException;
import com.ixtero.forms.engine.pageflow.nextpage.Forward;

import java.util.Collections;
import java.util.Map;

public class ForwardingResponseHandler
implements ResponseHandler
{
	private final String url;

	public ForwardingResponseHandler(
			final String url)
	{
		this.url = url;
	}

	public NextPage getNextPage(
        final Map context)
    throws PageFlowException
    {
        // Wrapping the map means the forward target cannot modify the caller's context through
        // this reference.
        return new Forward(this.url, Collections.unmodifiableMap(context));
    }
}
