package com.ixtero.forms.engine.retrieval.pipeline.configuration;

import com.ixtero.forms.api.retrieval.pipe.PipeCondition;

/**
 * Defines a pipe and associated condition in the event that a pipe should be
 * executed. By default the condition is unconditional, implying that the pipe
 * will be executed.
 * 
 */
public class PipelinedPipeConfiguration
{

	private final PipeCondition pipeCondition;
	private final PipeConfiguration pipeConfiguration;


	/**
	 * Constructor
	 * 
	 * @param pipeConfiguration
	 *            the pipe to execute.
	 * @param pipeCondition
	 *            The condition used to determine execution of the pipe.
	 */
	public PipelinedPipeConfiguration(PipeConfiguration pipeConfiguration, PipeCondition pipeCondition)
	{
		this.pipeConfiguration = pipeConfiguration;
		this.pipeCondition = pipeCondition;
	}


	/**
	 * Get the condition that determines pipe execution.
	 * 
	 * @return the condition that determines pipe execution.
	 */
	public PipeCondition getCondition()
	{
		return pipeCondition;
	}


	/**
	 * Get the pipe to execute.
	 * 
	 * @return the pipe to execute.
	 */
	public PipeConfiguration getPipeConfiguration()
	{
		return pipeConfiguration;
	}

}
