package com.ixtero.forms.engine.configuration;

public interface ConfiguraitonConstants 
{
    public static final String PARAM_DIRECTORY = "directory";
    public static final String PARAM_NAMESPACE = "namespace";
    public static final String PARAM_SCHEMA = "schema";
    
    public static final String PAGE_FLOW_ENGINE_FILE = "pageFlowEngineFile";
    public static final String PAGE_FLOW_ENGINE_NAMESPACE = "pageFlowEngineNS";
    public static final String PAGE_FLOW_ENGINE_SCHEMA = "pageFlowEngineSchema";
}
