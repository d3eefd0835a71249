package com.ixtero.forms.engine.retrieval.pipeline.configuration;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;

/**
 * This class is used by the loader, when it loads a pipe that has no extra configuration details.  This is
 * recognised by the element name 'pipe', which may carry a 'type' or 'class' attribute.
 * 
 */
public class GenericPipeConfiguration extends PipeConfiguration
{
	private final String type;

	private final String className;


	/**
	 * Constructor
	 * 
	 * @param id
	 *            The id of this pipe.
	 * @param type
	 *            The type of pipe.
	 * @param className
	 *            The name of the pipe class.
	 * @param parameters
	 *            The parameters for this pipe.
	 * 
	 * @throws ConfigurationException
	 *             If the type, the class name and the id are all null.
	 */
	public GenericPipeConfiguration(String id, String type, String className, ParameterSet parameters)
		throws ConfigurationException
	{
		super(id, parameters);
		this.type = type;
		this.className = className;
		if (type == null && className == null && id == null)
		{
			throw new ConfigurationException(
				"Both the type and the class name of this pipe are null.  One of type and class name must be not null, or an id must be specifed to link to an externally defined pipe.");
		}
	}


	/**
	 * Returns the type of this pipe.
	 * 
	 * @return Returns the type.
	 */
	public String getType()
	{
		return type;
	}


	/**
	 * Returns the class name of this pipe
	 * 
	 * @return Returns the className.
	 */
	public String getClassName()
	{
		return className;
	}
}
