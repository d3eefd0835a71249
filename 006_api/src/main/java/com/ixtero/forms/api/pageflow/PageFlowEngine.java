package com.ixtero.forms.api.pageflow;

import com.ixtero.forms.api.FormsException;

import java.util.Map;

/**
 * An interface to the workflow identification functionality of the Forms system.
 * The PageFlowEngine is responsible for identifying the next page in the work
 * flow (determined by the last submitted page and a data context for that page
 * flow); or to inform the caller that there is no page (the process has been
 * completed).
 * <p>
 * 
 *  
 */
public interface PageFlowEngine {

    /**
     * Register the response code returned by the page submission under this
     * identifier.
     */
    public static final String RESPONSE_CODE_KEY = "submission-response-code";

    /**
     * Register the response data returned by the page submission under this
     * identifier.
     */
    public static final String SUBMISSION_RESPONSE_DATA_KEY = "submission-response";

    /**
     * Register the submitted page data under this data.
     */
    public static final String SUBMISSION_DATA_KEY = "submitted-data";
    
    /**
     * Retrieve the next page in the process using the form identifier and any
     * data context given. Returns null iff there is no page.
     * 
     * @param formId the identifier of the last page and process
     * @param issuedFormName the name of the form instance issued to the user
     * for this work flow
     * @param context flow context attached to this page processing
     * @return the next page if it can be identified, null otherwise
     * @throws FormsException iff the next page cannot be identified
     */
    public NextPage getNextPage(String formId, String issuedFormName, Map context) throws FormsException;

}
