package com.ixtero.forms.engine.configuration;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ConfigurationException;

import java.util.Collection;

public interface ConfigurationBag
{
    /**
     * Get all configurations loaded into this bag
     * 
     * @return a Collection of configurations. should not be <code>null</code>
     */
    Collection getAll();

    /**
     * Retrieves the <code>Configuration</code> with the specified id from this bag. If
     * the configuration has changed since the last call to
     * <code>getConfiguration()</code>, it may be reloaded.
     * 
     * @param id The id of the configuration
     * @return the configuration with the given id
     * @throws ConfigurationException if the configuration cannot be loaded
     */
    Configuration getConfiguration(String id) throws ConfigurationException;

    /**
     * Determines whether the configuration has changed since the last time it was loaded.
     * @param id The id of the configuration to check.
     * @return True if the configuration has changed, otherwise false.
     * @throws ConfigurationException if there is a problem checking the configuration
     */
    boolean hasChanged(String id) throws ConfigurationException;
    
    /**
     * Checks whether a configuration of the given id has been loaded. This will not check for staleness or force a reload.
     * @param id The id to look for
     * @return True if a configuration with the id is loaded, otherwise false
     */
    boolean contains(String id);
}
