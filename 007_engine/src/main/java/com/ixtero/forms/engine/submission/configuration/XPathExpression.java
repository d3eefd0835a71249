/*
 * Tests parsed content against an XPath expression string, which is stored as given with no check
 * here. Only XMLContent can evaluate it; any other content raises the unchecked
 * UnsupportedOperationException rather than the declared FormsException.
 */
package com.ixtero.forms.engine.submission.configuration;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.ParsedContent;
import com.ixtero.forms.api.XMLContent;

public class XPathExpression implements Expression {
    private final String xpathExpression;

    public XPathExpression(String xpathExpression) {
        this.xpathExpression = xpathExpression;
    }

    public String getXPathExpression() {
        return xpathExpression;
    }

    /**
     * The result is whatever XMLContent.evaluate returns for the stored string.
     */
    public boolean evaluate(ParsedContent content) throws FormsException {
        if (content instanceof XMLContent)
            return ((XMLContent)content).evaluate(xpathExpression);
        else
            throw new UnsupportedOperationException(
                "XPath expressions can only be evaluated against xml content. Use the field/expected"
                        + " value expression notation for non-xml content, or transform the content into xml"
                        + " first.");
    }
}
