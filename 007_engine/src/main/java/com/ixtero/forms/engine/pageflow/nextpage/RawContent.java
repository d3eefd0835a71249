package com.ixtero.forms.engine.pageflow.nextpage;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.pageflow.NextPage;

/**
 * Returns the given <code>Content</code> back to the client as is.
 */
public class RawContent implements NextPage {

    private final Content content;
    private final String contentType;
    
    /**
     * Creates new instance of the raw content next page object.
     * @param content content to return to the client
     * @param contentType content type of the content
     */
    public RawContent(final Content content, final String contentType) {
        this.content = content;
        this.contentType = contentType;
    }

    /**
     * @return the content
     */
    public Content content() {
        return content;
    }

    /**
     * @return the content type
     */
    public String getContentType() {
        return contentType;
    }

}
