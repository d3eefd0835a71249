/*
 * Holds submission stacks keyed by submission id and sends each submission to one of them. The
 * constructor builds a stack for every entry of the supplied map and stores it through the
 * inherited cache methods. It then builds a fallback stack whose only non-null configuration is an
 * echo transport. loadObject builds a stack for an id from the repository's configuration. submit
 * finds the stack with getStack, lets it run, wraps any SubmissionException in a FormsException
 * naming the id, and logs the outcome.
 */
package com.ixtero.forms.engine.submission;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.submission.FormSubmission;
import com.ixtero.forms.api.submission.FormSubmissionResult;
import com.ixtero.forms.api.submission.SubmissionEngine;
import com.ixtero.forms.engine.cache.CachedObject;
import com.ixtero.forms.engine.parser.ParsingEngine;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;
import com.ixtero.forms.engine.submission.configuration.IStackConfigurationRepository;
import com.ixtero.forms.engine.submission.configuration.StackConfiguration;
import com.ixtero.forms.engine.submission.configuration.TransportConfiguration;
import com.ixtero.forms.engine.transformer.TransformationEngine;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import net.sf.ehcache.Cache;

import org.apache.log4j.Logger;

/**
 * The submission engine is responsible for loading and keeping a set of submission
 * stacks and submitting content to them.
 */
public class QFormsSubmissionEngine extends CachedObject implements SubmissionEngine {

    private static final Logger logger = Logger.getLogger(QFormsSubmissionEngine.class);

    private final TransformationEngine transformationEngine;

    private final ParsingEngine parsingEngine;

    /**
     * Fallback that getStack returns for a null or empty submission id; it is built from a
     * configuration whose only non-null part is an echo transport configuration.
     */
    private SubmissionStack defaultStack;

    private final IStackConfigurationRepository stackConfigurationRepository;

    public QFormsSubmissionEngine(IStackConfigurationRepository repository,
                                  TransformationEngine transformationEngine,
                                  ParsingEngine parsingEngine, Cache cache,
                                  Map stackConfigurations)
            throws ConfigurationException {

        super(cache);
        this.transformationEngine = transformationEngine;
        this.parsingEngine = parsingEngine;
        this.stackConfigurationRepository = repository;
        // Configured stacks are built before the fallback stack; a ConfigurationException from any
        // entry propagates, so the engine is not created.
        loadStacks(stackConfigurations);
        defaultStack = new SubmissionStack(transformationEngine, parsingEngine,
                new StackConfiguration(null, null, null, new TransportConfiguration("echo", null, null), null));
        // The log reports 'disabled' only when a null cache was passed in.
        logger.info("Default submission engine initialised with " + (cache == null ? "disabled" : "enabled"));
    }

    /**
     * Each key is cast to String and each value to StackConfiguration, so a map holding other
     * types fails with ClassCastException. Every stack is built eagerly and stored with addToCache
     * under its id.
     */
    private void loadStacks(Map stackConfigurations) throws ConfigurationException {
        for (Iterator it = stackConfigurations.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String id = (String) entry.getKey();
            addToCache(id, createStack(id, (StackConfiguration) entry.getValue()));
        }
    }

    /**
     * Submits a new submission to the engine.
     */
    public FormSubmissionResult submit(FormSubmission submission) throws FormsException {
        boolean toggle = SubmissionException.toggle;
        logger.info("Received submission for submission stack '" + submission.getSubmissionId() + "'.");
        SubmissionStack stack = getStack(submission.getSubmissionId());
        FormSubmissionResult result;
        try {
            result = stack.submit(submission);
        } catch (SubmissionException e) {
            throw new FormsException("An error occurred in the '" +
                    submission.getSubmissionId() + "' submission stack.", e);
        }

        // Logged only after the stack returns, so a failed result with succeeded false is logged
        // here, while a thrown SubmissionException never reaches this line.
        logger.info("Submission " + (result.succeeded() ? "succeeded, " : "failed, ") +
                (result.getResponseCode() == null ? "no response code, " : "response code is '"
                        + result.getResponseCode() + "', ")
                + "error list is " + result.getErrors() + ".");
        return result;
    }

    private SubmissionStack getStack(String submissionId) throws FormsException {
        // Both null and "" select the fallback stack; any other id, even one of only spaces, goes
        // to the inherited cache lookup.
        if (submissionId == null || submissionId.length() == 0) {
            logger.debug("empty submission id, use the default emptyStack.");
            return defaultStack;
        }

        try {
            // get is inherited; a ConfigurationException from it is rewrapped so that callers of
            // submit only see FormsException.
            return (SubmissionStack) get(submissionId);
        } catch (ConfigurationException e) {
            throw new FormsException("Error loading submission stack '" + submissionId +
                    "'.  Stack will be unavailable until the error is corrected.", e);
        }
    }

    @Override
    protected Serializable loadObject(String s) throws ConfigurationException {
        logger.debug("Loading stack '" + s + "'.");
        // Builds a stack for id s from the configuration the repository returns; SubmissionStack
        // is Serializable, which matches the return type.
        return createStack(s, stackConfigurationRepository.getStackConfiguration(s));
    }

    private SubmissionStack createStack(String s, StackConfiguration config) throws ConfigurationException {
        return new SubmissionStack(transformationEngine, parsingEngine, config);
    }
}
