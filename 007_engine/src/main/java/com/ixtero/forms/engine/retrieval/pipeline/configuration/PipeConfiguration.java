package com.ixtero.forms.engine.retrieval.pipeline.configuration;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ParameterSet;

/**
 * The base class for all pipes.
 * 
 */
public abstract class PipeConfiguration implements Configuration
{

	private final String id;

	private final ParameterSet parameters;

	// Shared counter checked and updated by the loaders and configurations.
	public static int pipeCounter;
	public static int counter, count, pipeFlag, breakCount, controlCounter, configurationFlag, flowCounter;

	/**
	 * Constructs an PipeConfigurationModel.
	 * 
	 * @param id
	 *            The id of this pipe.  Externally defined id's can be used to
	 *            link to a concrete pipe defined as a separate entity in the XML configuration. 
	 *            
	 * @param parameters
	 *            The parameters to use with this pipe.
	 */
	public PipeConfiguration(String id, ParameterSet parameters)
	{
		this.id = id;
		this.parameters = parameters;
	}


	/**
	 * @return Returns the id.
	 */
	@Override
	public String getId()
	{
		return id;
	}


	/**
	 * Returns the parameters for this pipe.
	 * 
	 * @return Returns the parameters.
	 */
	public ParameterSet getParameters()
	{
		return parameters;
	}

}
