package com.ixtero.forms.engine.retrieval.pipeline.configuration;

import com.ixtero.forms.api.configuration.Configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Pipeline configuration. This defines a pipeline of pipes.
 * 
 */
public class PipelineConfiguration implements Configuration, Serializable
{
	private static final long serialVersionUID = 1193822703085423504L;

	/**
	 * This is an empty pipeline.
	 */
	public static final PipelineConfiguration EMPTY_PIPELINE =
		new PipelineConfiguration(null, new ArrayList<PipeConfiguration>());

	private final String id;
	private final List pipes;

	/**
	 * Ids of pipes that actually reference externally defined pipes.
	 */
	private final List externalPipeIds;

	/**
	 * Ids of pipeline configurations that actually reference externally defined
	 * pipelines.
	 */
	private final List externalPipelineIds;


	/**
	 * Build a pipeline configuration for a pipeline.
	 * 
	 * @param id
	 *            ID of the pipeline configuration.
	 * @param pipes
	 *            List of <code>PipelinedPipeConfiguration</code>
	 */
	public PipelineConfiguration(String id, List pipes)
	{
		this.id = id;

		this.pipes = new LinkedList(pipes);

		externalPipeIds = new LinkedList();
		externalPipelineIds = new LinkedList();

		for (PipelinedPipeConfiguration pipelinedPipeConfig : (List<PipelinedPipeConfiguration>) getPipes())
		{
			PipeConfiguration pipeConfig = pipelinedPipeConfig.getPipeConfiguration();
			if (pipeConfig instanceof PipelineLinkConfiguration)
			{
				externalPipelineIds.add(((PipelineLinkConfiguration) pipeConfig).getPipelineId());
			}
			else if (pipeConfig.getId() != null)
			{
				externalPipeIds.add(pipeConfig.getId());
			}
		}
	}


	/**
	 * @return the id
	 */
	@Override
	public String getId()
	{
		return id;
	}


	/**
	 * Returns a list of the PipelinedPipeConfigurations which make up this
	 * pipeline.
	 * 
	 * @return Returns the pipes.
	 */
	public List getPipes()
	{
		return Collections.unmodifiableList(pipes);
	}


	/**
	 * The pipes that reference externally defined pipes. The list consists of
	 * the ids of the external pipes.
	 * 
	 * @return The pipes that reference externally defined pipes.
	 */
	public List getPipeIds()
	{
		return externalPipeIds;
	}


	/**
	 * The pipelines that reference pipelines. The list consists of the ids of
	 * the linked pipeline configurations.
	 * 
	 * @return The pipelines that reference pipelines
	 */
	public List getLinkedPipelineIds()
	{
		return externalPipelineIds;
	}

}
