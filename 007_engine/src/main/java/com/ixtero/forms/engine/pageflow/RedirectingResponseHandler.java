/*
 * Sends the client to a URL fixed at construction; the context is ignored, so every call yields an
 * equivalent Redirection.
 */
package com.ixtero.forms.engine.pageflow;

import com.ixtero.forms.api.pageflow.NextPage;
import com.ixtero.forms.api.pageflow.PageFlowException;
import com.ixtero.forms.engine.pageflow.nextpage.Redirection;

import java.util.Map;

public class RedirectingResponseHandler
implements ResponseHandler
{
    private final String url;

    public RedirectingResponseHandler(
        final String url)
    {
        this.url = url;
    }

    public NextPage getNextPage(
        final Map context)
    throws PageFlowException
    {
        return new Redirection(this.url);
    }
}
