package com.ixtero.forms.engine.retrieval.pipeline.configuration;

import com.ixtero.forms.api.configuration.ParameterSet;

/**
 * 
 * Allows the linking of one pipeline to another rather than explicitly defining
 * pipes.
 * 
 */
public class PipelineLinkConfiguration extends PipeConfiguration
{
	private final String pipelineId;


	/**
	 * Constructor
	 * 
	 * @param pipelineId
	 *            ID of the pipeline being linked to.
	 * @param parameters
	 *            The parameters to use with this pipe.
	 */
	public PipelineLinkConfiguration(String pipelineId, ParameterSet parameters)
	{
		super(null, parameters);

		if (pipelineId == null)
		{
			throw new NullPointerException();
		}
		this.pipelineId = pipelineId;
	}


	/**
	 * Return <code>null</code> because this cannot be externally identified.
	 * 
	 * @return <code>null</code>.
	 */
	@Override
	public String getId()
	{
		return null;
	}


	/**
	 * The linked pipeline ID.
	 * 
	 * @return The linked pipeline ID.
	 */
	public String getPipelineId()
	{
		return pipelineId;
	}

}
