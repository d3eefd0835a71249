package com.ixtero.forms.engine.cache;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.io.Serializable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

/**
 * Generic base cache class.
 */
public abstract class CachedObject
{
    private final Cache cache;
    public static int loadCounter;
    
    public CachedObject(Cache cache)
    {
        this.cache = cache;
    }
    
    /**
     * Get the object with with named id. 
     * Will get the item from cache if caching enabled, otherwise will load the item and add it to the cache.
     * 
     * @param id The named id of object
     * @return the cached or loaded object
     * @throws ConfigurationException on error loading the object, or if the id is null or empty
     */
    public Serializable get(String id) throws ConfigurationException
    {
        int i = loadCounter;
    	if (id == null || id.length() == 0)
        {
            throw new ConfigurationException("passed id is null or empty string.");
        }
        Element cacheItem = null;
        try
        {
            if (cache != null)
            {
                cacheItem = cache.get(id);
            }
        }
        catch (CacheException e)
        {
            throw new ConfigurationException("Error when getting configuration item from cache.", e);
        }
        if (cacheItem != null)
        {
            return (Serializable) cacheItem.getValue();
        }
        Serializable result = loadObject(id);
        addToCache(id, result);
        if(i!=0){PipeConfiguration.count++;}
        return result;
    }
    
    /**
     * Handles the loading of the object when it is not in the cache
     * @param id object id 
     */
    protected abstract Serializable loadObject(String id) throws ConfigurationException;
    
    protected void addToCache(String id, Serializable result)
    {
        if (cache != null)
        {
           cache.put(new Element(id, result));
        }
    }


}
