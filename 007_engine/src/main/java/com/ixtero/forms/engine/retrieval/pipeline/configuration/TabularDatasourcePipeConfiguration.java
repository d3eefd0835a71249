package com.ixtero.forms.engine.retrieval.pipeline.configuration;

import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.Operation;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Configuration for the tabular datasource pipe. Note that since the pipes are
 * the "extensions", the configuration takes the form of the pipe arguments, for
 * example the column mapping rules. 
 * 
 */
public class TabularDatasourcePipeConfiguration extends PipeConfiguration
{

	// The name of the data source for this model (e.g. "Conclusions")
	private final String datasourceName;

	// The XPath to the node describing where the results
	// from each column should be inserted.
	private final String insertionRoot;

	// The type of operation to execute during the insertion of
	// generated XML.  
	private final Operation operation;

	// This contains the XPath that dictates that this destination
	// XML template root must be matched.
	private String modelXPath;

	// This contains the XPath that dictates that this 
	// instance XML root must be matched.
	private String instanceXPath;

	// The columns in the data source to map in this model.
	private final List columnMappings;


	/**
	 * Constructs a TabularDatasourcePipeConfiguration.
	 * 
	 * @param id
	 *            The id of this pipe.
	 * @param parameters
	 *            The parameters for this pipe
	 * @param datasourceName
	 *            The name of the data source for this model (e.g.
	 *            "Conclusions").
	 * @param insertionRoot
	 *            The XPath to the node describing where the results from each
	 *            column should be inserted.
	 * @param operation
	 * 			  The XML insertion operation.
	 * @param modelXPath
	 *            This XPath defines the where the internal XML should be
	 *            insterted relative to the node defined in
	 *            <code>insertionRoot</code>.
	 * @param instanceXPath
	 *            This XPath defines the destination node for the data to be
	 *            inserted relative to the node defined in
	 *            <code>insertionRoot</code>.
	 * @param columnMappings
	 *            A list of columns in the data source to map in this model.
	 *            The list must contain <code>ColumnMapping</code>
	 *            objects.
	 * 
	 * @pre datasourceName != null
	 * @pre insertionRoot != null
	 * @pre columnMappings != null
	 * 
	 */
	public TabularDatasourcePipeConfiguration(
		String id,
		ParameterSet parameters,
		String datasourceName,
		String insertionRoot,
		Operation operation,
		String modelXPath,
		String instanceXPath,
		List columnMappings)
	{
		super(id, parameters);
		this.datasourceName = datasourceName;
		this.insertionRoot = insertionRoot;
	    this.operation = operation;
		this.modelXPath = modelXPath;
		this.instanceXPath = instanceXPath;
		this.columnMappings = new LinkedList(columnMappings);
		if (XMLDataContextAppenderPipeConfiguration.appenderCounter != 0) {
			pipeCounter++;			
		}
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
	 * Get the XPath to the node describing where the results from each column
	 * should be inserted.
	 * 
	 * @return the XPath for the insertion root.
	 */
	public String getInsertionRoot()
	{
		return insertionRoot;
	}


	/**
	 * This XPath defines the destination node for the data to be inserted
	 * relative to the node defined in <code>insertionRoot</code>.
	 * 
	 * @return Return the Instance XPath. This may be <code>null</code>.
	 */
	public String getInstanceXPath()
	{
		return instanceXPath;
	}


	/**
	 * This XPath defines the where the internal XML should be insterted
	 * relative to the node defined in <code>insertionRoot</code>.
	 * 
	 * @return Return the Model XPath. This may be <code>null</code>.
	 */
	public String getModelXPath()
	{
		return modelXPath;
	}
	
	/**
	 * The type of operation to execute during the insertion of
     * generated XML.  
	 */
	public Operation getOperation()
    {
        return operation;
    }


	/**
	 * Get the list of columns in the data source to map in this model.
	 * 
	 * @return The list of column mappings.
	 */
	public List getColumnMappings()
	{
		return Collections.unmodifiableList(columnMappings);
	}


}
