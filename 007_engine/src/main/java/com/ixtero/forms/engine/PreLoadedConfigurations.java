package com.ixtero.forms.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Preloaded Configurations. This bean is used to pass preloaded configurations
 * in.
 */
public class PreLoadedConfigurations
{
    private final Map preloadRawForms = new HashMap();
    private final Map preloadPipelineConfigurations = new HashMap();
    private final Map preloadStackConfigurations = new HashMap();
    private final Map preloadPageFlows = new HashMap();
    public Map getPreloadRawForms()
    {
        return preloadRawForms;
    }
    public Map getPreloadPipelineConfigurations()
    {
        return preloadPipelineConfigurations;
    }
    public Map getPreloadStackConfigurations()
    {
        return preloadStackConfigurations;
    }
    public Map getPreloadPageFlows()
    {
        return preloadPageFlows;
    }
}
