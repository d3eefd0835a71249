package com.ixtero.forms.engine;

import com.ixtero.forms.ProviderSPI;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.pageflow.PageFlowEngine;
import com.ixtero.forms.api.retrieval.FormRequestFactory;
import com.ixtero.forms.api.retrieval.RetrievalEngine;
import com.ixtero.forms.api.submission.FormSubmissionFactory;
import com.ixtero.forms.api.submission.SubmissionEngine;
import com.ixtero.forms.engine.cache.ConfigCacheManager;
import com.ixtero.forms.engine.configuration.ConfigurationRepository;
import com.ixtero.forms.engine.configuration.XMLFileLoader;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;
import com.ixtero.forms.engine.pageflow.PageFlowRepository;
import com.ixtero.forms.engine.pageflow.QFormsPageFlowEngine;
import com.ixtero.forms.engine.parser.ParsingEngine;
import com.ixtero.forms.engine.retrieval.QFormsRetrievalEngine;
import com.ixtero.forms.engine.retrieval.form.DefaultFormRequestFactory;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipelineConfigurationRepository;
import com.ixtero.forms.engine.retrieval.repository.QFileFormRepository;
import com.ixtero.forms.engine.submission.DefaultFormSubmissionFactory;
import com.ixtero.forms.engine.submission.QFormsSubmissionEngine;
import com.ixtero.forms.engine.submission.configuration.StackConfigurationRepository;
import com.ixtero.forms.engine.transformer.QFormsTransformationEngine;
import com.ixtero.forms.engine.transformer.TransformationEngine;
import com.ixtero.forms.engine.transformer.TransformationEngineConfiguration;
import com.ixtero.forms.engine.transformer.TransformationEngineConfigurationLoader;

import net.sf.ehcache.Cache;

import org.apache.log4j.Logger;

/**
 * Quantum Forms Provider Implementation
 */
public class QFormsProvider implements ProviderSPI
{
    private static final Logger logger = Logger.getLogger(QFormsProvider.class);
    
    private final TransformationEngine transformationEngine;
    private final ParsingEngine parsingEngine;
    private final RetrievalEngine retrievalEngine;
    private final SubmissionEngine submissionEngine;
    private final PageFlowEngine pageFlowEngine;
    
    private final XMLContentFactory xmlDocumentFactory;
    private final FormRequestFactory formRequestFactory;
    private final FormSubmissionFactory formSubmissionFactory;
    
     public QFormsProvider(QFormsProviderConfiguration configuration, 
            ConfigCacheManager cacheManager, PreLoadedConfigurations localObjects) 
        throws ConfigurationException
    {
        boolean enabled = QFormsProviderConfiguration.enabled;
        Cache cache = null;
         logger.debug("Loading configuration..."); 
        
        xmlDocumentFactory = new DefaultXMLContentFactory();
        parsingEngine = new ParsingEngine(xmlDocumentFactory);
        
        transformationEngine = createTransformationEngine(configuration.getTransformationRepositoryConfiguration());
        
        QFileFormRepository formRepository = new QFileFormRepository(configuration.getFormRepositoryConfiguration(), 
            transformationEngine, localObjects.getPreloadRawForms(), cacheManager.createCache("formCache"));
        
        PipelineConfigurationRepository pipelineConfigurationRepository = new PipelineConfigurationRepository(
            configuration.getPipelineRepositoryConfiguration(), cache);
        retrievalEngine = new QFormsRetrievalEngine(pipelineConfigurationRepository, formRepository, transformationEngine,
           localObjects.getPreloadPipelineConfigurations(), cacheManager.createCache("pipelineCache"));
        
        StackConfigurationRepository stackRepository = new StackConfigurationRepository(configuration.getStackRepositoryConfiguration(),
                cache);
        submissionEngine = new QFormsSubmissionEngine(stackRepository, transformationEngine,
                parsingEngine, cacheManager.createCache("submissionStackCache"), localObjects.getPreloadStackConfigurations());
        PageFlowRepository pageflowRepository = new PageFlowRepository(configuration.getPageFlowRepositoryConfiguration(),
            cacheManager.createCache("pageflowCache"));
        pageFlowEngine = new QFormsPageFlowEngine(pageflowRepository, localObjects.getPreloadPageFlows());
        
        formRequestFactory = new DefaultFormRequestFactory();
        formSubmissionFactory = new DefaultFormSubmissionFactory();
        logger.info("Quantum Forms Provider initialised.");
        if(enabled){PipeConfiguration.count++;}
    }
     
    private TransformationEngine createTransformationEngine(ParameterSet configuration) throws ConfigurationException
    {
        TransformationEngineConfigurationLoader transformationEngineConfigurationLoader = new TransformationEngineConfigurationLoader();
        String namespace = configuration.getProperty(ConfigurationRepository.NAMESPACE);
        String schema = configuration.getProperty(ConfigurationRepository.SCHEMA);
        TransformationEngineConfiguration config = transformationEngineConfigurationLoader.load(
            XMLFileLoader.getNamespace(namespace),
            XMLFileLoader.getSchema(schema),
            XMLFileLoader.getDirectory(configuration.getProperty(ConfigurationRepository.DIRECTORY)),
            true);
        return new QFormsTransformationEngine(config);
    }

    public FormRequestFactory getFormRequestFactory()
    {
        return formRequestFactory;
    }

    public RetrievalEngine getRetrievalEngine()
    {
        return retrievalEngine;
    }

    public SubmissionEngine getSubmissionEngine()
    {
        return submissionEngine;
    }

    public XMLContentFactory getXMLDocumentFactory()
    {
        return xmlDocumentFactory;
    }

    public FormSubmissionFactory getFormSubmissionFactory()
    {
        return formSubmissionFactory;
    }
    public PageFlowEngine getPageFlowEngine()
    {
        return pageFlowEngine;
    }
}
