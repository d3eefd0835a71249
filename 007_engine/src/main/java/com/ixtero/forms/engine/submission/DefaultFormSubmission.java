/*
 * Holds one form submission: the user who sent it, the source address, the submission id, the
 * content and a context map. Each value is set once in the constructor and only read back through
 * the getters. The map is stored by reference, so the caller's later changes to it are visible
 * here.
 */
package com.ixtero.forms.engine.submission;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.submission.FormSubmission;

import java.net.InetAddress;
import java.util.Map;

public class DefaultFormSubmission implements FormSubmission {

    private final String submissionId;

    private final Content content;

    private final String username;

    private final InetAddress source;

    /**
     * Raw map that SubmissionStack passes unchanged, as the transform context, to both the submit
     * transform and the response transform.
     */
    private final Map context;

    public DefaultFormSubmission(String username, InetAddress source, String submissionId, Content content, Map context) {
        this.username = username;
        this.source = source;
        this.submissionId = submissionId;
        this.content = content;
        this.context = context;
    }

    @Override
    public String getSubmissionId() {
        return submissionId;
    }

    @Override
    public Content getContent() {
        return content;
    }

    public String getUsername() {
        return username;
    }

    public InetAddress getSource() {
        return source;
    }

    @Override
    public Map getContext() {
        return context;
    }
}
