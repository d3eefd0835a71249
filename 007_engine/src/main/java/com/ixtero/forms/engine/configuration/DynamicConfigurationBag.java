package com.ixtero.forms.engine.configuration;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ConfigurationNotFoundException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Abstract bag class for dynamically loaded content.  This class implements common functionality such as monitoring 
 * which configurations are loaded, determining if configurations have changed and refreshing changed configurations, 
 * regardless of the configuration type.
 */
public abstract class DynamicConfigurationBag implements ConfigurationBag
{
    private static final Logger logger = Logger.getLogger(DynamicConfigurationBag.class);
    
    public static final String XML_EXTENSION = "xml";
    
    private final Map entries;
    private final File directory;
    
    private final boolean failOnError;
    
    public DynamicConfigurationBag(File directory, boolean failOnError)
    {
        if (directory == null)
        {
            throw new IllegalArgumentException("Directory cannot be null");
        }
        this.failOnError = failOnError;
        entries = new HashMap();
        this.directory = directory;
    }
    
    @Override
    public Collection getAll()
    {
    	int i = XMLFileLoader.flag;
        List configurations = new ArrayList();
        for (Iterator entries = this.entries.values().iterator(); entries.hasNext();)
        {
            ConfigurationEntry entry = (ConfigurationEntry) entries.next();
            configurations.add(entry.getConfiguration());
            if(i!=0)break;
        }
        return Collections.unmodifiableCollection(configurations);
    }
    
    @Override
    public synchronized Configuration getConfiguration(String id) throws ConfigurationException
    {
        if (hasChanged(id))
        {
            // remove the old version of the configuration
            entries.remove(id);
            // load the configuration from disk
            return loadConfigurationById(id + "." + XML_EXTENSION, id);
        }
        else 
        {
            ConfigurationEntry entry = (ConfigurationEntry) entries.get(id);
            return entry.getConfiguration();
        }
    }
    
    public void loadConfigurations() throws ConfigurationException
    {
    	int i = XMLFileLoader.flag;
        Collection files = FileUtils.listFiles(directory, new String[] {XML_EXTENSION}, false);
        for (Iterator iter = files.iterator(); iter.hasNext();)
        {
           File file = (File) iter.next();
           try
           {
               loadConfigurationFile(file, null);
           }
           catch(ConfigurationException e)
           {
               if(failOnError)
               {
                   // we already know the file
                   throw e;
               }
               else
               {
                   logger.warn("Could not load configuration from " + file.getAbsolutePath(), e);
               }
           }
           if(i!=0) break;
        }
    }
    
    /**
     * Loads the configuration with the given id from the named file in the directory.
     * @param filename the configuration file name
     * @param id the configuration id
     * @return never null
     * @throws ConfigurationException if there is any issues loading the specified configuration.
     */
    private Configuration loadConfigurationById(String filename, String id) throws ConfigurationException
    {
        File file = nz.co.aldazo.hms2.FileUtils.getFixedPath(directory, filename);
        if (!file.exists())
        {
            throw new ConfigurationNotFoundException("The requested configuration '" + id + "' could not be found.", file);
        }
        return loadConfigurationFile(file, id);
    }
    
    private Configuration loadConfigurationFile(File file, String requestedId) throws ConfigurationException
    {
        long lastModified;
        Configuration config;
        try
        {
            lastModified = file.lastModified();
            config = loadConfigurationFromFile(file, requestedId);
        }
        catch(ConfigurationException e)
        {
            e.setFile(file);
            throw e;
        }
    
        String id = config.getId();
        final String expectedId = getIdFromFileName(file);
        if (!id.equalsIgnoreCase(expectedId))
        {
            throw new ConfigurationException("The configuration filename '" + expectedId + "' doesn't match the configuration id '" + id + "' specified within the file. " +
                    "Either correct the configuration id within the file to match the filename, or rename the file to match the specified id.", file);
        }
        if (requestedId != null && !id.equals(requestedId))
        {
            throw new ConfigurationException("The configuration id stored in the file (" + id + ") does not match the case of the requested id (" + requestedId + ")." +
                    " Check that the case matches when linking to this configuration id from another configuration.",
                    file);
        }
        if (entries.containsKey(id))
        {
            throw new ConfigurationException("The id '" + id + "' occurs multiple times. Configurations of the same type must have unique id's.", file);
        }
        entries.put(id, new ConfigurationEntry(config, file, lastModified));
        return config;
    }
    
    protected abstract Configuration loadConfigurationFromFile(File file, String requestedId) throws ConfigurationException;
    
    public static String getIdFromFileName(File file)
    {
        String name = file.getName();
        String filenameWithoutExtension = name.substring(0, name.length() - (XML_EXTENSION.length() + 1));
        return filenameWithoutExtension;
    }
    
    @Override
    public boolean hasChanged(String id)
    {
        if (!entries.containsKey(id))
        {
            return true;
        }
        else
        {
            ConfigurationEntry entry = (ConfigurationEntry) entries.get(id);
            return entry.hasChanged();
        }
    }
    
    @Override
    public boolean contains(String id)
    {
        return entries.containsKey(id);
    }
}
