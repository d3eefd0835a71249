package com.ixtero.forms.engine.configuration;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.engine.cache.CachedObject;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.io.File;
import java.io.Serializable;

import net.sf.ehcache.Cache;

import org.apache.log4j.Logger;
import org.jdom.Document;

/**
 * Repository holds configuration objects.
 * Optionally uses cache to hold configuration items.
 */
public class ConfigurationRepository extends CachedObject
{
    //Represents the XML configuration extension.
    public static final String XML_EXTENSION = "xml";
    
    public static final RequiredParameter DIRECTORY = new RequiredParameter(ConfiguraitonConstants.PARAM_DIRECTORY);
    public static final RequiredParameter NAMESPACE = new RequiredParameter(ConfiguraitonConstants.PARAM_NAMESPACE);
    public static final RequiredParameter SCHEMA = new RequiredParameter(ConfiguraitonConstants.PARAM_SCHEMA);

    private static final Logger logger = Logger.getLogger(ConfigurationRepository.class);
    
    private final ConfigurationLoader loader;
    private final File configDir;
    private String namespace;
    private String schema;
    
    /**
     * Create a new Configuration Repository.
     */
    public ConfigurationRepository(ParameterSet config, ConfigurationLoader loader, Cache cache)
        throws ConfigurationException
    {
        super(cache);
    	configDir = XMLFileLoader.getDirectory(config.getProperty(ConfigurationRepository.DIRECTORY));
        this.namespace = config.getProperty(ConfigurationRepository.NAMESPACE);
        this.schema = config.getProperty(ConfigurationRepository.SCHEMA);
        if (loader == null)
        {
            throw new IllegalArgumentException("ConfigurationLoader can not be null");
        }
        this.loader = loader;
        logger.info("configuration repository created, using directory '" + configDir.getAbsolutePath() +"'. Xml Namespace is " + namespace);
    }
    
    protected File getConfigDir()
    {
        return configDir;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getSchema()
    {
        return schema;
    }
    

    protected ConfigurationLoader getLoader()
    {
        return loader;
    }
    
    /**
     * Retrieve the named configuration
     * Look first in the cache if a cache exists.  If cache exists but does not contain the item then
     * load from file system and add it to the cache.
     * @param name the configuration id
     * @return Configuration
     * @throws ConfigurationException If the named configuration cannot be found or loaded
     */
    public Configuration getConfiguration(String name) throws ConfigurationException
    {
        return (Configuration)super.get(name);
    }
    
    /**
     * Handles the loading of the Configuration from the file system
     */
    @Override
    protected Serializable loadObject(String id) throws ConfigurationException
    {
        String fileName = getFileNameFromId(id);
        String file = configDir + File.separator + fileName;
        Document doc = XMLFileLoader.load(file, namespace, schema);
        return loader.load(id, doc.getRootElement(), XMLFileLoader.getNamespace(namespace));
    }
    
    public static String getFileNameFromId(String id)
    {
        String result = id;
        if (!id.toLowerCase().endsWith("." + XML_EXTENSION))
        {
            result = result + "." + XML_EXTENSION;
        }
        return result;
    }
}
