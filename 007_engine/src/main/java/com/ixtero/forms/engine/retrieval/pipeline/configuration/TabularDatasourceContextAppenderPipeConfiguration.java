package com.ixtero.forms.engine.retrieval.pipeline.configuration;

import com.ixtero.forms.api.configuration.ParameterSet;

import java.util.List;

/**
 * 
 * Maps a number of configured source data fields into a context. This pipe is
 * different from the tabular datasource pipe in that no XML is created, only
 * objects in the context. This is useful if you want to just copy the values
 * from a datasource in to a DataContext and not have the values inserted into
 * the target XML.
 * 
 */
public class TabularDatasourceContextAppenderPipeConfiguration extends PipeConfiguration
{
	private final String datasourceName;
	private final List columnMappings;


	/**
	 * Constructs a ContextAppenderPipe model from the configuration.
	 * 
	 * @param id
	 *            The id of this pipe.
	 * @param parameters
	 *            The configured parameters for this pipe
	 * @param datasourceName
	 *            The name of the data source for this model.
	 * @param columnMappings
	 *            The columns in the data source to map in this model.
	 * 
	 */
	public TabularDatasourceContextAppenderPipeConfiguration(
		String id,
		ParameterSet parameters,
		String datasourceName,
		List columnMappings)
	{
		super(id, parameters);

		this.datasourceName = datasourceName;
		this.columnMappings = columnMappings;
	}


	/**
	 * @return Returns the columnMappings.
	 */
	public List getColumnMappings()
	{
		return columnMappings;
	}


	/**
	 * @return Returns the datasourceName.
	 */
	public String getDatasourceName()
	{
		return datasourceName;
	}

}
