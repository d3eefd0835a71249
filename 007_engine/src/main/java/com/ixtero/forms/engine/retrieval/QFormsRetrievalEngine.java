/*
 * Serves form requests by loading the requested form, running it through a chain of pipes chosen
 * by the request's retrieval id, and returning the processed form. Pipelines are built from
 * PipelineConfiguration entries. Those passed to the constructor are built at once and placed in
 * the inherited cache, and loadObject builds one by id from the configuration repository. Each
 * pipeline is a linked chain made by buildPipeChain, where every pipe wraps the one after it and
 * the chain ends in the shared EndPipe. A request with no retrieval id bypasses the cache and runs
 * through EndPipe alone.
 */
package com.ixtero.forms.engine.retrieval;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.retrieval.FormRequest;
import com.ixtero.forms.api.retrieval.RetrievalEngine;
import com.ixtero.forms.api.retrieval.pipe.Pipe;
import com.ixtero.forms.api.retrieval.pipe.PipeException;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.engine.cache.CachedObject;
import com.ixtero.forms.engine.configuration.StaticConfigurationBag;
import com.ixtero.forms.engine.retrieval.datasource.DefaultDatasourceFactory;
import com.ixtero.forms.engine.retrieval.pipeline.PipeFactory;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.IPipelineConfigurationRepository;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipelineConfiguration;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipelinedPipeConfiguration;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.EndPipe;
import com.ixtero.forms.engine.retrieval.repository.IFormsRepository;
import com.ixtero.forms.engine.transformer.TransformationEngine;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;

import org.apache.log4j.Category;

/**
 * Retrieval engine that knows how to build pipelines.
 */
public class QFormsRetrievalEngine extends CachedObject implements RetrievalEngine {

    private static final Category log = Category.getInstance(QFormsRetrievalEngine.class);
    
    private final IFormsRepository formRepository;
    private final IPipelineConfigurationRepository pipelineConfigRepository;
    /**
     * Shared by every pipeline build; its datasource factory is created once here, with separate
     * new configuration bags for tabular and xml sources.
     */
    private final PipeFactory pipeFactory;
    
    /**
     * Creates new instance of the retrieval engine.
     * @param pipelineConfigRepository configuration repository to retrieve <code>PipelineConfiguration</code>s from
     * @param formRepository repository of form resources
     * @param transformationEngine engine to apply transformations with
     * @param pipelines all pipelines in a map
     * @param pipelineCache cache to hold pipelines that can be reloaded
     * @throws ConfigurationException 
     */
    public QFormsRetrievalEngine(final IPipelineConfigurationRepository pipelineConfigRepository,
            final IFormsRepository formRepository, final TransformationEngine transformationEngine, final Map pipelines, final Cache pipelineCache) throws ConfigurationException {
        super(pipelineCache);
        this.pipelineConfigRepository = pipelineConfigRepository;
        this.formRepository = formRepository;
        this.pipeFactory = new PipeFactory(transformationEngine,
                new DefaultDatasourceFactory(new StaticConfigurationBag(), new StaticConfigurationBag(), transformationEngine));
        // Each map entry is keyed by pipeline id and holds a PipelineConfiguration. One bad
        // configuration throws ConfigurationException out of the constructor, so the engine is not
        // created.
        addPipelinesToCache(pipelines);
        log.info("Default Retrieval Engine initialised.");
    }

    private void addPipelinesToCache(final Map pipelines) throws ConfigurationException {
        // build the pipelines and store them on the cache
        for (final Iterator i = pipelines.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry) i.next();
            final Pipe pipe = buildPipe((PipelineConfiguration) entry.getValue());
            addToCache((String) entry.getKey(), pipe);
        }
    }

    /**
     * The form is fetched before the pipeline is resolved, so a repository failure propagates as
     * thrown and no pipeline is loaded. A pipeline load failure is wrapped in FormsException, as
     * are interruption and pipe errors during execution.
     */
    public Form getForm(final FormRequest request) throws FormsException {
        final long time = System.currentTimeMillis();
        log.info("Received form request for form '" + request.getFormId() + "' and pipeline '" + request.getRetrievalId() + "'.");
        final Form form = formRepository.getForm(request.getFormId());
        final Pipe pipe;
        try {
            pipe = getPipe(request.getRetrievalId());
            // The elapsed time covers both the form lookup and the pipeline lookup, since time was
            // taken at the start of the method.
            log.info("QFormsRetriveEngine.getPipeline execute time in milliseconds: " + 
            		(System.currentTimeMillis() - time));
        } catch (ConfigurationException e) {
            throw new FormsException("There was an error trying to load pipeline '" + request.getRetrievalId() + "'.  " +
            "The pipeline will be unavailable until the error is corrected.", e);
        }
        final PipelineContext pipelineContext = new PipelineContext(request);
        try {
			final Form result = pipe.execute(pipelineContext, form);
			// carry the pipeline context values over to the resulting form
			result.getContext().putAll(pipelineContext.getContext());
	        log.info("QFormsRetriveEngine.getForm execute time in milliseconds: " + 
            		(System.currentTimeMillis() - time));
			return result;
		} catch (InterruptedException e) {
			throw new FormsException("Form request was interrupted", e);
		} catch (PipeException e) {
			// A null retrieval id means EndPipe ran, which the message calls the default pipeline.
			FormsException ex = new FormsException(request.getRetrievalId() == null ? "An error occurred in the retrieval engine " +
					"while executing the default pipeline." : "An error occurred in the retrieval engine while executing " +
								 "pipeline '" + request.getRetrievalId() + "'.", e);
			ex.addNote("The pipeline context was " + pipelineContext);
			throw ex;
		}
    }

    /**
     * A null id returns the EndPipe singleton directly, so the form passes through without
     * touching the cache; any other id is looked up through the inherited cache.
     */
    private Pipe getPipe(final String retrievalId) throws ConfigurationException {
        if (retrievalId == null) {
            return EndPipe.getInstance();
        } else {
            return (Pipe) super.get(retrievalId);
        }
    }

    /* (non-Javadoc)
     * @see com.ixtero.forms.engine.cache.CachedObject#loadObject(java.lang.String)
     */
    @Override
    protected Serializable loadObject(final String id) throws ConfigurationException {
        // Lets the CachedObject base obtain a pipeline by id: the configuration is read from the
        // repository and built into a fresh pipe chain.
        final PipelineConfiguration pipelineConfig = pipelineConfigRepository.getPipelineConfiguration(id);
        log.debug("Loading pipeline '" + id + "'.");
        return buildPipe(pipelineConfig);
    }

    private Pipe buildPipe(final PipelineConfiguration pipelineConfig) throws ConfigurationException {
        // The configured pipes are copied into a new list, and the chain is built from an iterator
        // over that copy.
        final List pipeline = new LinkedList(); 
        pipeline.addAll(pipelineConfig.getPipes());
        return buildPipeChain(pipeline.iterator());
    }

    private Pipe buildPipeChain(final Iterator pipeline) throws ConfigurationException {
        // Recursion builds the tail first, so each pipe is created already holding its successor.
        // For example, configured pipes A then B give createPipe(A, condition of A, createPipe(B,
        // condition of B, EndPipe)), making A the entry point. An empty list returns EndPipe
        // itself.
        if (pipeline.hasNext()) {
            final PipelinedPipeConfiguration fragment = (PipelinedPipeConfiguration) pipeline.next();
            final Pipe lastPipe = buildPipeChain(pipeline);
            final PipeConfiguration config = fragment.getPipeConfiguration();
            return pipeFactory.createPipe(config, fragment.getCondition(), lastPipe);
        } else {
            return EndPipe.getInstance();
        }
    }
    
}
