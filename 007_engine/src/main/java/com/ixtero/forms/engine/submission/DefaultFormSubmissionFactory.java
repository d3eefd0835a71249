/*
 * Implements FormSubmissionFactory by passing every argument straight to the DefaultFormSubmission
 * constructor. The XML content is stored as the submission's Content without parsing or copying.
 */
package com.ixtero.forms.engine.submission;

import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.submission.FormSubmission;
import com.ixtero.forms.api.submission.FormSubmissionFactory;

import java.net.InetAddress;
import java.util.Map;

public class DefaultFormSubmissionFactory implements FormSubmissionFactory {

    public FormSubmission createFormSubmission(String username, InetAddress source, String submissionId, XMLContent xml, Map context) {
        return new DefaultFormSubmission(username, source, submissionId, xml, context);
    }

}
