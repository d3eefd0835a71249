package com.ixtero.forms;

import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.pageflow.PageFlowEngine;
import com.ixtero.forms.api.retrieval.FormRequestFactory;
import com.ixtero.forms.api.retrieval.RetrievalEngine;
import com.ixtero.forms.api.submission.FormSubmissionFactory;
import com.ixtero.forms.api.submission.SubmissionEngine;

/** The service a forms provider offers: its engines and factories. */
public interface ProviderSPI {

	public FormRequestFactory getFormRequestFactory();

	public RetrievalEngine getRetrievalEngine();

	public SubmissionEngine getSubmissionEngine();

	public XMLContentFactory getXMLDocumentFactory();

	public FormSubmissionFactory getFormSubmissionFactory();

	public PageFlowEngine getPageFlowEngine();
}
