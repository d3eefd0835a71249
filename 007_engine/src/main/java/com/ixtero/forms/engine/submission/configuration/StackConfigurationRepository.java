/*
 * Serves StackConfiguration objects by id through the ConfigurationRepository base class, which
 * receives a StackConfigurationLoader, the cache parameters and an Ehcache cache at construction.
 */
package com.ixtero.forms.engine.submission.configuration;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.engine.configuration.ConfigurationRepository;

import net.sf.ehcache.Cache;

public class StackConfigurationRepository extends ConfigurationRepository implements IStackConfigurationRepository {
    public StackConfigurationRepository(ParameterSet cacheConfig, Cache cache) throws ConfigurationException {
        super(cacheConfig, new StackConfigurationLoader(), cache);
    }

    /**
     * The cast holds for objects built by the loader passed in the constructor, since both of its
     * load methods return a StackConfiguration.
     */
    public StackConfiguration getStackConfiguration(String configId) throws ConfigurationException {
        return (StackConfiguration)super.getConfiguration(configId);
    }
}
