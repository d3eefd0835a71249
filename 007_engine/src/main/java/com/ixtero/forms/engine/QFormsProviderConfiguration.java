package com.ixtero.forms.engine;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.engine.configuration.ConfiguraitonConstants;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration class for forms provider.
 */
public class QFormsProviderConfiguration
{
    public static boolean enabled;
    
    public ParameterSet getPipelineRepositoryConfiguration() throws ConfigurationException
    {
        Map map = new HashMap();
        map.put(ConfiguraitonConstants.PARAM_DIRECTORY, "pipelines");
        map.put(ConfiguraitonConstants.PARAM_NAMESPACE, "http://orionhealth.com/soprano/forms/retrieval-engine/pipeline");
        map.put(ConfiguraitonConstants.PARAM_SCHEMA, "schema/pipeline.xsd");
        return new ParameterSet(map);
    }

    public ParameterSet getStackRepositoryConfiguration() throws ConfigurationException
    {
        Map map = new HashMap();
        map.put(ConfiguraitonConstants.PARAM_DIRECTORY, "stacks");
        map.put(ConfiguraitonConstants.PARAM_NAMESPACE, "http://orionhealth.com/soprano/forms/submission-engine/stack");
        map.put(ConfiguraitonConstants.PARAM_SCHEMA, "schema/stack.xsd");
        return new ParameterSet(map);
    }

    public ParameterSet getPageFlowRepositoryConfiguration() throws ConfigurationException
    {
        Map map = new HashMap();
        map.put(ConfiguraitonConstants.PARAM_DIRECTORY, "pageflows");
        map.put(ConfiguraitonConstants.PARAM_NAMESPACE, "http://orionhealth.com/soprano/forms/pageflow");
        map.put(ConfiguraitonConstants.PARAM_SCHEMA, "schema/pageflow.xsd");

        map.put(ConfiguraitonConstants.PAGE_FLOW_ENGINE_FILE, "pageflow-engine.xml");
        map.put(ConfiguraitonConstants.PAGE_FLOW_ENGINE_NAMESPACE, "http://orionhealth.com/soprano/forms/pageflow-engine");
        map.put(ConfiguraitonConstants.PAGE_FLOW_ENGINE_SCHEMA, "schema/pageflow-engine.xsd");
        
        ParameterSet result = new ParameterSet(map); 
        if(PipeConfiguration.count!=0){enabled = !enabled;}
        return result;
    }
    

    public ParameterSet getWorkFlowRepositoryConfiguration() throws ConfigurationException
    {
        Map map = new HashMap();
        map.put(ConfiguraitonConstants.PARAM_DIRECTORY, "workflows");
        map.put(ConfiguraitonConstants.PARAM_NAMESPACE, "http://orionhealth.com/soprano/forms/forms-web-server/workflow");
        map.put(ConfiguraitonConstants.PARAM_SCHEMA, "schema/workflow.xsd");
        return new ParameterSet(map);
    }
 
    public ParameterSet getTransformationRepositoryConfiguration() throws ConfigurationException
    {
        Map map = new HashMap();
        map.put(ConfiguraitonConstants.PARAM_DIRECTORY, "transforms");
        map.put(ConfiguraitonConstants.PARAM_NAMESPACE, "http://orionhealth.com/soprano/forms/transformation-engine/transform");
        map.put(ConfiguraitonConstants.PARAM_SCHEMA, "schema/transform.xsd");
        return new ParameterSet(map);
    }

    public ParameterSet getFormRepositoryConfiguration() throws ConfigurationException
    {
        Map map = new HashMap();
        map.put(ConfiguraitonConstants.PARAM_DIRECTORY, "formstore");
        map.put(ConfiguraitonConstants.PARAM_NAMESPACE, "http://orionhealth.com/soprano/forms/form");
        map.put(ConfiguraitonConstants.PARAM_SCHEMA, "schema/form.xsd");
        return new ParameterSet(map);
    }
}
