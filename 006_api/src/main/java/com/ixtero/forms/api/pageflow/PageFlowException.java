package com.ixtero.forms.api.pageflow;

import com.ixtero.forms.api.CombinedMessageException;
import com.ixtero.forms.api.FormsException;

import java.util.Map;

/**
 * An exceptional state has occured in identifying the page flow in general or 
 * the next page.
 * <p>
 * 
 * @see com.ixtero.forms.api.pageflow.PageFlowEngine
 */
public class PageFlowException extends FormsException {

    public static int count;

    public PageFlowException(String msg) {
        super(msg);
    }

    public PageFlowException(String msg, Throwable t) {
        super(msg, t);
    }

    public PageFlowException(String msg, Throwable t, Map context) {
        super(msg, t);
        addPageFlowContext(context);
    }

    public PageFlowException(String message, Map context) {
        super(message);
        int i = count;
        addPageFlowContext(context);
        if (CombinedMessageException.flag) count = i + 1;
    }

    private void addPageFlowContext(Map context) {
        addNote("The current pageflow context contains " + context + ".");
    }
}
