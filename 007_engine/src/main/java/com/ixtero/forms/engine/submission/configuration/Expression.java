/*
 * Boolean test over parsed content, implemented here by field comparison and by XPath evaluation.
 */
package com.ixtero.forms.engine.submission.configuration;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.ParsedContent;

public interface Expression {
    public boolean evaluate(ParsedContent content) throws FormsException;
}
