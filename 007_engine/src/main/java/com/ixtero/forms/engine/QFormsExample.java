package com.ixtero.forms.engine;

import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.submission.FormSubmissionResult;
import com.ixtero.forms.engine.cache.ConfigCacheManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Example of the forms engine: builds the provider from its XML configuration
 * (pipelines/, stacks/, pageflows/, transforms/, formstore/ on the class path),
 * retrieves a form through a pipeline, submits it through a stack and asks the
 * page flow for the next page.
 * <p>
 * Arguments: formId pipelineId stackId [name=value ...] (context values; a
 * value that starts with '&lt;' is request XML under that name).
 */
public class QFormsExample
{
    public static void main(String[] args) throws Exception
    {
        QFormsProvider provider = new QFormsProvider(new QFormsProviderConfiguration(),
            new ConfigCacheManager(false), new PreLoadedConfigurations());
        Map context = new HashMap();
        Map requestData = new HashMap();
        for (int i = 3; i < args.length; i++)
        {
            String name = args[i].substring(0, args[i].indexOf('='));
            String value = args[i].substring(name.length() + 1);
            if (value.startsWith("<"))
            {
                requestData.put(name, provider.getXMLDocumentFactory().createXMLContent(value));
            }
            else
            {
                context.put(name, value);
            }
        }
        Form form = provider.getRetrievalEngine().getForm(provider.getFormRequestFactory().createFormRequest(
            System.getProperty("user.name"), null, null, args[0], null, args[1], context, requestData));
        System.out.println(form.getContent());
        FormSubmissionResult result = provider.getSubmissionEngine().submit(provider.getFormSubmissionFactory()
            .createFormSubmission(System.getProperty("user.name"), null, args[2], (XMLContent) form.getContent(), form.getContext()));
        System.out.println("Submission " + (result.succeeded() ? "succeeded" : "failed " + result.getErrors())
            + ", response code " + result.getResponseCode());
        System.out.println("Next page: " + provider.getPageFlowEngine().getNextPage(args[0], result.getResponseCode(), form.getContext()));
    }
}
