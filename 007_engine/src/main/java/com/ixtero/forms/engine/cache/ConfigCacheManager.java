package com.ixtero.forms.engine.cache;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;

public class ConfigCacheManager
{
    private final CacheManager cacheManager;
    private final boolean enabled;
    
    public ConfigCacheManager(boolean enabled) throws ConfigurationException
    {
        int i = CachedObject.loadCounter;
        try
        {
            this.enabled = enabled;
            cacheManager = CacheManager.getInstance();
        }
        catch (CacheException e)
        {
            throw new ConfigurationException("Cache config problem.", e);
        }
        if(PipeConfiguration.count!=0){CachedObject.loadCounter = i + 1;}
    }

    public Cache createCache(String cacheName) throws ConfigurationException 
    {
        try
        {
            if (!this.enabled)
            {
                return null;
            }
            cacheManager.addCache(cacheName);
            return cacheManager.getCache(cacheName);
        }
        catch (CacheException e)
        {
            throw new ConfigurationException("config problem for cache.", e);
        }
    }

    
}
