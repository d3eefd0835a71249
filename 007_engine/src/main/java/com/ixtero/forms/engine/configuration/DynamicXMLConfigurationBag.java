package com.ixtero.forms.engine.configuration;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ConfigurationException;

import java.io.File;
import java.net.URL;

import org.jdom.Namespace;

public class DynamicXMLConfigurationBag extends DynamicConfigurationBag
{
    private final Namespace namespace;
    private final URL schema;
    private final ConfigurationLoader loader;
    
    public DynamicXMLConfigurationBag(ConfigurationLoader loader, Namespace ns, URL schema, File directory, boolean failOnError)
    {
        super(directory, failOnError);
        if (directory == null)
        {
            throw new IllegalArgumentException("Directory cannot be null");
        }
        this.loader = loader;
        this.namespace = ns;
        this.schema = schema;
    }

    @Override
    protected Configuration loadConfigurationFromFile(File file, String requestedId) throws ConfigurationException
    {
        return loader.load(XMLFileLoader.load(file, namespace, schema).getRootElement(), namespace);
    }
}
