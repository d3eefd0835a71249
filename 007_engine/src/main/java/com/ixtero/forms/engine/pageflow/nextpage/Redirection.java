package com.ixtero.forms.engine.pageflow.nextpage;

import com.ixtero.forms.api.pageflow.NextPage;

/**
 * Redirects to the given <code>url</code>.
 */
public class Redirection implements NextPage {

    private final String url;

    /**
     * Creates new instance of a <code>Redirection</code> object using the given <code>url</code> as the target.
     * @param url target of the redirection
     */
    public Redirection(final String url) {
        this.url = url;
    }

    /**
     * @return the url of the redirection
     */
    public String getURL() {
        return url;
    }

    public String toString() {
        return "redirection : " + url;
    }
    
}
