/*
 * Looks up a StackConfiguration by its id, reporting any failure as ConfigurationException.
 */
package com.ixtero.forms.engine.submission.configuration;

import com.ixtero.forms.api.configuration.ConfigurationException;

public interface IStackConfigurationRepository {
    public StackConfiguration getStackConfiguration(String id) throws ConfigurationException;
}
