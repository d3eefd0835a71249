package com.ixtero.forms.engine.retrieval.pipeline.configuration;

import com.ixtero.forms.api.configuration.ConfigurationException;

/**
 * 
 * Returns pipeline configurations.
 * 
 */
public interface IPipelineConfigurationRepository
{

	/**
	 * Returns the PipelineConfiguration identified by <code>id</code>
	 * 
	 * @param id
	 * <code>id</code> used to look up the pipeline.
	 * 
	 * @return The PipelineConfiguration identified by <code>id</code>
	 * @throws ConfigurationException
	 * if there is an error looking up
	 *             the requested pipeline configuration.
	 */
	public PipelineConfiguration getPipelineConfiguration(String id) throws ConfigurationException;

}
