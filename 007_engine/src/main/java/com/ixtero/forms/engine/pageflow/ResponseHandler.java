/*
 * Maps a request context to the NextPage to show; PageFlowLoader builds the implementations from
 * page-flow XML.
 */
package com.ixtero.forms.engine.pageflow;

import com.ixtero.forms.api.pageflow.NextPage;
import com.ixtero.forms.api.pageflow.PageFlowException;

import java.util.Map;

public interface ResponseHandler
{
    public NextPage getNextPage(
        final Map context)
    throws PageFlowException;
}
