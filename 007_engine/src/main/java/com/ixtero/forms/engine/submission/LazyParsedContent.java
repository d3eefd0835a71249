/*
 * Puts off parsing a reply until an analysis step first needs it, then swaps the raw content for
 * the parsed result so later calls reuse it. The parsing engine and configuration are read from
 * the owning ResponseAnalysis when parsing happens, so those fields must be set before the first
 * call.
 */
package com.ixtero.forms.engine.submission;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.ParsedContent;

import java.io.IOException;

/**
 * Holds a reply and parses it on first use.
 */
class LazyParsedContent {

    private Content content;

    final ResponseAnalysis analysis;

    public LazyParsedContent(ResponseAnalysis analysis, Content reply) {
        this.analysis = analysis;
        this.content = reply;
    }

    /**
     * Synchronized so that concurrent callers parse only once. Without a definition the reply is
     * parsed as plain XML; otherwise it is parsed against the configured definition. Parse
     * failures and IO failures are rethrown as SubmissionException.
     */
    synchronized ParsedContent getParsedContent() throws SubmissionException {
        if (! (content instanceof ParsedContent)) {
            try {
                if (analysis.configuration.getDefinition() == null) {
                    content = analysis.parsingEngine.parseXML(content);
                    if (SubmissionException.toggle) {
                        content = analysis.parsingEngine.parse(content, analysis.configuration.getDefinition());
                    }
                } else {
                    content = analysis.parsingEngine.parse(content, analysis.configuration.getDefinition());
                }
            } catch (FormsException e) {
                throw new SubmissionException("There was an error parsing the reply.", e);
            } catch (IOException e) {
                throw new SubmissionException("There was an IO error parsing the reply.", e);
            }
        }
        return (ParsedContent) content;
    }
}
