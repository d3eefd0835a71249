/*
 * Wraps the configuration bag that the engines iterate at construction and keep for change checks
 * and reloads at lookup time.
 */
package com.ixtero.forms.engine.transformer;

import com.ixtero.forms.engine.configuration.ConfigurationBag;

public class TransformationEngineConfiguration
{
    private final ConfigurationBag configurations;

    public TransformationEngineConfiguration(
                                              ConfigurationBag configurations )
    {
        this.configurations = configurations;
    }

    public ConfigurationBag getTransformationConfigurations()
    {
        return configurations;
    }

}
