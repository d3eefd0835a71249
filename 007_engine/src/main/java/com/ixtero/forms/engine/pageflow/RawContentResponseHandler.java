/*
 * Returns a Content object held in the context as the raw response body. Both its context key and
 * its content type are fixed when PageFlowLoader builds the handler.
 */
package com.ixtero.forms.engine.pageflow;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.pageflow.NextPage;
import com.ixtero.forms.api.pageflow.PageFlowException;
import com.ixtero.forms.engine.pageflow.nextpage.RawContent;

import java.util.Map;

public class RawContentResponseHandler
implements ResponseHandler
{
    private final String contentType;
    private final String contextKey;

    public RawContentResponseHandler(
        final String contextKey,
        final String contentType)
    {
        this.contentType = contentType;
        this.contextKey = contextKey;
    }

	public NextPage getNextPage(
        final Map context)
    throws PageFlowException
    {
        final Object contextObj = context.get(this.contextKey);
        // A missing or null entry fails here rather than producing an empty response.
        if(contextObj == null)
        {
            throw new PageFlowException("This raw content response handler refers to '" + this.contextKey + "', which does not exist in the context.", context);
        }
        else if(!(contextObj instanceof Content))
        {
            throw new PageFlowException(
                "This raw content response handler refers to '"+ this.contextKey +"', which is not an instance of com.ixtero.forms.api.Content ("
                    + contextObj.getClass() +
                ").\nThe context object referenced in the raw content response handler must implement the com.ixtero.forms.api.Content interface (XMLContent, XHTMLContent etc).",
                context
        );
        }
        return new RawContent((Content) context.get(this.contextKey), this.contentType);
    }
}
