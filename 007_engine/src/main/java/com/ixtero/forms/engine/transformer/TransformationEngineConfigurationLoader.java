/*
 * Produces the engine configuration in one of two ways. The first reads a "transforms" child whose
 * "transform" elements are parsed by TransformationConfigurationLoader through
 * ConfigurationBagFactory. The second uses a dynamic XML bag built from a root URL and a base
 * directory. Both wrap the resulting bag, and both forward isBlocking unchanged to the bag they
 * create.
 */
package com.ixtero.forms.engine.transformer;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.engine.configuration.ConfigurationBag;
import com.ixtero.forms.engine.configuration.ConfigurationBagFactory;
import com.ixtero.forms.engine.configuration.ConfigurationLoaderUtils;
import com.ixtero.forms.engine.configuration.DynamicXMLConfigurationBag;

import java.io.File;
import java.net.URL;

import org.jdom.Element;
import org.jdom.Namespace;

public class TransformationEngineConfigurationLoader
{
    public TransformationEngineConfigurationLoader()
    {
        super();
    }

    public TransformationEngineConfiguration load( Element configuration,
                                                   Namespace namespace,
                                                   boolean isBlocking )
        throws ConfigurationException
    {
        // Looks up the "transforms" child in the namespace through the shared utility. The
        // "transform" elements under it are handed to TransformationConfigurationLoader.
        Element transforms =
            ConfigurationLoaderUtils.getChild( configuration, "transforms", namespace );

        ConfigurationBag configurations =
            new ConfigurationBagFactory().loadConfigurationBag( transforms, namespace,
                "transform", new TransformationConfigurationLoader(),
                isBlocking );

        return new TransformationEngineConfiguration( configurations );
    }

    public TransformationEngineConfiguration load( Namespace namespace,
                                                   URL rootURL,
                                                   File baseDirectory,
                                                   boolean isBlocking )
        throws ConfigurationException
    {
        DynamicXMLConfigurationBag bag =
            new DynamicXMLConfigurationBag( new TransformationConfigurationLoader(),
                namespace, rootURL, baseDirectory, isBlocking );

        // Called before the bag is wrapped, so its configurations are loaded by the time an engine
        // reads them.
        bag.loadConfigurations();

        return new TransformationEngineConfiguration( bag );
    }
}
