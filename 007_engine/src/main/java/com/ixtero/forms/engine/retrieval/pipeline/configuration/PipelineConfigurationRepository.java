package com.ixtero.forms.engine.retrieval.pipeline.configuration;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.engine.configuration.ConfigurationRepository;

import net.sf.ehcache.Cache;

/**
 * 
 * Implementation of PipelineConfigurationRepository that uses a configuration
 * repository and a PipelineConfigurationLoader to load PipelineConfigurations.
 * 
 */
public class PipelineConfigurationRepository extends ConfigurationRepository
	implements IPipelineConfigurationRepository
{

	/**
	 * Create a repository of pipeline configurations.
	 * 
	 * @param store
	 *            the <code>ParameterSet</code> from with the
	 *            <code>PipelineRepository</code> is constructed.
	 * @param cache
	 *            The cache to use for storing pipeline configurations.
	 * @throws ConfigurationException
	 *             if there is an error loading configuration.
	 */
	public PipelineConfigurationRepository(ParameterSet store, Cache cache) throws ConfigurationException
	{
		super(store, new PipelineConfigurationLoader(), cache);
	}


	/**
	 * @see com.ixtero.forms.engine.retrieval.pipeline.configuration.IPipelineConfigurationRepository#getPipelineConfiguration(java.lang.String)
	 */
	@Override
	public PipelineConfiguration getPipelineConfiguration(String id) throws ConfigurationException
	{
		return (PipelineConfiguration) super.getConfiguration(id);
	}

}
