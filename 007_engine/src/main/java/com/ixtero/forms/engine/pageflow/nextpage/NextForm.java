package com.ixtero.forms.engine.pageflow.nextpage;

import com.ixtero.forms.api.pageflow.NextPage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Redirects or forwards the request to a new form.
 */
public class NextForm implements NextPage {

    private final String workflowId;
    private final Map requestParameters;
    
    /**
     * Creates new instance of the next form <code>NextPage</code> object.
     * @param workflowId id of the workflow to redirect to a new instance of
     * @param requestParameters map containing any request parameters that should be persisted to the redirected request
     */
    public NextForm(final String workflowId, final Map requestParameters) {
        this.workflowId = workflowId;
        if (requestParameters == null) {
            this.requestParameters = new HashMap();
        } else {
            this.requestParameters = new HashMap(requestParameters);
        }
    }
    
    /**
     * @return the parameters of the request that should be persisted to the redirected request
     */
    public Map getRequestParameters() {
        return Collections.unmodifiableMap(requestParameters);
    }

    /**
     * @return id of the workflow to redirect to a new instances of
     */
    public String getWorkflowId() {
        return workflowId;
    }

    public String toString() {
        return "workflow : " + (workflowId == null ? "{not set, redirect back to current} " : workflowId) + ", request parameters " + requestParameters  + ")";
    }

}
