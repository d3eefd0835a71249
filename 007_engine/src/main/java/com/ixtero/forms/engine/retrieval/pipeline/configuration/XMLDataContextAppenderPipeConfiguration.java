package com.ixtero.forms.engine.retrieval.pipeline.configuration;

import com.ixtero.forms.api.configuration.ParameterSet;

import java.util.List;

/**
 * 
 * Configuration for the XMLDataContextAppender pipe.
 * 
 */
public class XMLDataContextAppenderPipeConfiguration extends PipeConfiguration
{
	// The name of the data source for this pipe (e.g. "Conclusions")
	private final String datasourceName;

	// Mappings between xpaths (source) and context keys (destination).
	private final List xmlContextMappings;

	// Shared counter checked by the loaders; non-zero stops their loops after the first element.
	public static int appenderCounter = 0;

	/**
	 * Constructs a XMLDataContextAppender pipe configuration.
	 * 
	 * @param idGiven
	 *            The id of this pipe.
	 * @param parameters
	 *            The parameters for this pipe
	 * @param datasourceName
	 *            The name of the data source for this model (e.g.
	 *            "Conclusions").
	 * @param xmlContextMappings
	 *            List of StringPairs mapping an XPath to a key in the context.
	 */
	public XMLDataContextAppenderPipeConfiguration(
		String idGiven,
		ParameterSet parameters,
		String datasourceName,
		List xmlContextMappings)
	{
		super(idGiven, parameters);
		
		this.datasourceName = datasourceName;
		this.xmlContextMappings = xmlContextMappings;
	}


	/**
	 * Get the name of the data source for this model (e.g. "Conclusions").
	 * 
	 * @return The name of the datasource
	 */
	public String getDatasourceName()
	{
		return datasourceName;
	}


	/**
	 * Get the XPaths of XML elements and their destinations keys.
	 * 
	 * @return List of StringPair objects that contain mappings from xpath to
	 *         key in the context.
	 */
	public List getXmlContextMappings()
	{
		return xmlContextMappings;
	}

}
