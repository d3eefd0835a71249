package com.ixtero.forms.engine.retrieval.pipeline.configuration;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.engine.configuration.ConfigurationLoader;
import com.ixtero.forms.engine.configuration.ConfigurationLoaderUtils;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.ColumnMapping;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.Operation;
import com.ixtero.forms.engine.utility.StringPair;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Builds the PipeConfiguration from XML configuration.
 *
 */
public class PipeConfigurationLoader implements ConfigurationLoader
{

	/**
	 * Evaluates the pipe XML element and calls the appropriate method to
	 * construct the pipe.
	 *
	 * @param element
	 *            The XML element to parse.
	 * @param namespace
	 * 			A <code>Namespace</code> for the generic pipeline namespace.
	 *
	 * @return The PipeConfiguration.
	 *
	 * @throws ConfigurationException
	 *             If there is an error parsing the configuration
	 *             XML.
	 */
	@Override
	public Configuration load(Element element, Namespace namespace) throws ConfigurationException
	{
		return load(element.getAttributeValue("id"), element, namespace);
	}


	/**
	 * Evaluates the pipe XML element and calls the appropriate method to
	 * construct the pipe.
	 *
	 * @param id
	 *            ID of the new pipe configuration.
	 * @param element
	 *            The XML element to parse.
	 * @param namespace
	 * 			A <code>Namespace</code> for the generic pipeline namespace.
	 *
	 * @return The PipeConfiguration.
	 *
	 * @throws ConfigurationException
	 *             If there is an error parsing the configuration
	 *             XML.
	 */
	@Override
	public Configuration load(String id, Element element, Namespace namespace) throws ConfigurationException
	{
		PipeConfiguration theReturn;

		ParameterSet parameters = ConfigurationLoaderUtils.getParameterSet(element, namespace);
		
		if ("pipeline".equals(element.getName()))
		{
			theReturn = new PipelineLinkConfiguration(id, parameters);
		}
		// The content pipe type
		else if ("tabular-datasource-pipe".equals(element.getName()))
		{
			theReturn = loadTabularDatasourcePipe(id, parameters, element, namespace);
			
		}
		else if ("pipe".equals(element.getName()))
		{
			theReturn = loadGenericPipe(id, parameters, element, namespace);
		}
		// The context pipe type
		else if ("tabular-datasource-context-pipe".equals(element.getName()))
		{
			theReturn = loadTabularDatasourceContextPipe(id, parameters, element, namespace);
		}
		// The XML context pipe type
		else if ("xml-datasource-context-pipe".equals(element.getName()))
		{
			theReturn = (PipeConfiguration) loadXmlDatasourceContextPipe(id, parameters, element, namespace);
		}
		else
		{
			throw new IllegalArgumentException("Unrecognised name '" + element.getName() + "'");
		}
		return theReturn;
	}
	

	/**
	 * Evaluates the pipe XML element and returns an
	 * TabularDatasourcePipeConfiguration.
	 *
	 * @param id
	 *            The id of the PipeConfiguration.
	 * @param parameters
	 *            The parameters to use with this pipe.
	 * @param pipeElement
	 *            An Element of type <code>tabular-datasource-pipe</code> to parse.
	 * @param namespace
	 * 			A <code>Namespace</code> for the generic pipeline namespace.
	 *
	 * @throws ConfigurationException
	 */
	private TabularDatasourcePipeConfiguration loadTabularDatasourcePipe(
		String id,
		ParameterSet parameters,
		Element pipeElement,
		Namespace namespace)
		throws ConfigurationException
	{
		int counter = XMLDataContextAppenderPipeConfiguration.appenderCounter;

		// find the name of the datasource
		String datasourceName = loadDatasourceName(pipeElement, namespace);
		
		// find the insertion root
		Element insertionRootElement =
			ConfigurationLoaderUtils.getChild(pipeElement, "insertion-root", namespace);
		Operation operation =
			Operation.getOperation(ConfigurationLoaderUtils.getAttribute(insertionRootElement, "operation", namespace));
        String insertionRoot = insertionRootElement.getText();
        
        // The root element element does not permit appending, so ensure that this is
        // not the case.
        if (operation == Operation.APPEND && ".".equals(insertionRoot))
        {
        	throw new ConfigurationException(
        	    "The root instance data element (.) cannot be appended to, " +
    	        "because it can only occur once. Either place your repeating data " +
    	        "element as a child of the root instance element, or change the " +
    	        "pipe operation to '" + Operation.APPEND + "'."); 
        }
        
		String modelXPath = insertionRootElement.getAttributeValue("model");
		String instanceXPath = insertionRootElement.getAttributeValue("instance");
		
		// find the column mappings
		Element columnMappingElement =
			ConfigurationLoaderUtils.getChild(pipeElement, "column-mapping", namespace);
		List<Element> mappingElements = (List<Element>) columnMappingElement.getChildren("column" , namespace);
		List<ColumnMapping> mappings = new ArrayList<ColumnMapping>();
		for (Element mappingElement : mappingElements)
		{
			// A column has a name and some node value which ought to be XPath.  We aim to give
			// some feedback for mapping matching.
			String mapping = 
				ConfigurationLoaderUtils.getAttribute(mappingElement, "name", namespace);
			String required = mappingElement.getAttributeValue(
				"required");

			// Establish the key into the context.
			String copyIntoContextAs = mappingElement.getAttributeValue("copyIntoContextAs");

			boolean isRequired = (required ==null || !String.valueOf(false).equals(required));
			mappings.add(new ColumnMapping(mapping, isRequired, mappingElement.getTextTrim(),
				copyIntoContextAs));
			if (counter != 0)
			{
				break;
			}
		}

		return new TabularDatasourcePipeConfiguration(
			id,
			parameters,
			datasourceName,
			insertionRoot,
			operation,
			modelXPath,
			instanceXPath,
			mappings);
	}
	

	/**
	 * Evaluates the pipe XML element and returns an
	 * TabularDatasourceContextAppenderPipeConfiguration.
	 *
	 * @param id
	 *            ID of the result pipe configuration.
	 * @param params
	 *            The params if any, otherwise <code>null</code>.
	 * @param pipeElement
	 *            A DOM element of type
	 *            <code>tabular-datasource-context-pipe</code> to parse.
	 * @param namespace
	 * 			A <code>Namespace</code> for the generic pipeline namespace.
	 *
	 * @return A TabularDatasourceContextAppenderPipeConfiguration, configured
	 *         from the configuration.
	 *
	 * @throws ConfigurationException
	 *             If there is an error parsing the DOM element.
	 */
	private TabularDatasourceContextAppenderPipeConfiguration loadTabularDatasourceContextPipe(
		String id,
		ParameterSet params,
		Element pipeElement,
		Namespace namespace)
		throws ConfigurationException
	{
		int counter = XMLDataContextAppenderPipeConfiguration.appenderCounter;

		// find the name of the datasource
		String datasourceName = loadDatasourceName(pipeElement, namespace);

		// find the column mappings
		Element columnMappingElement = ConfigurationLoaderUtils.getChild(pipeElement, "column-mapping", namespace);
		List<Element> mappingElements = (List<Element>) columnMappingElement.getChildren("column", namespace);
		List<ColumnMapping> mappings = new ArrayList<ColumnMapping>();
		for (Element mappingElement : mappingElements)
		{
			// A column has a name and some node value which ought to be XPath.  We aim to give
			// some feedback for mapping matching.
			String mapping  = 
				ConfigurationLoaderUtils.getAttribute(
					mappingElement,
					"name",
					namespace);
			mappings.add(
				new ColumnMapping(
					mapping,
					false, 
					mappingElement.getTextTrim(), 
					null));
			if (counter != 0)
			{
				break;
			}
		}

		return new TabularDatasourceContextAppenderPipeConfiguration(
			id,
			params,
			datasourceName,
			mappings);
	}
	
	
	/**
	 * Loads the data source name from the pipe element. 
	 *
	 * @param pipeElement
	 * 			The pipe element.
	 * @param namespace
	 * 			The namespace of the pipeline.
	 * @return
	 * 		The name of the datasource.
	 * @exception ConfigurationException
	 * 		Thrown if configuration is incorrect or incomplete.
	 */
	private String loadDatasourceName(Element pipeElement, Namespace namespace) throws ConfigurationException
	{
		// Find the name of the datasource.
		Element datasourceElement = ConfigurationLoaderUtils.getChild(pipeElement, "datasource", namespace);
		String datasourceName = ConfigurationLoaderUtils.getAttribute(datasourceElement, "name", namespace);
		return datasourceName;
	}

	
	/**
	 * Builds a GenericPipeConfiguration from a <code>pipe</code> element.
	 * 
	 * 
	 * @param id
	 *            The id of the pipe configuration.
	 * @param parameters
	 *            The pipe parameters.
	 * @param pipeElement
	 *            The XML pipe element.
	 * @param namespace
	 * 			A <code>Namespace</code> for the generic pipeline namespace. 
	 * 
	 * @return An GenericPipeConfiguration instance, loaded from the
	 *         configuration.
	 * 
	 * @throws ConfigurationException
	 *             If the configuration lacks the 'type' and 'class'
	 *             attributes and the id.
	 */
	private GenericPipeConfiguration loadGenericPipe(
			String id, 
			ParameterSet parameters,
			Element pipeElement,
			Namespace namespace)
		throws ConfigurationException
	{
		String typeLoaded = 
				pipeElement.getAttributeValue("type");
		String className =
				pipeElement.getAttributeValue("class");
		return new GenericPipeConfiguration(id, typeLoaded, className, parameters);
	}


	/**
	 * Evaluates the pipe XML element and returns an
	 * XMLDataContextAppenderPipeConfiguration.
	 *
	 * @param id
	 *            ID of the result pipe configuration.
	 * @param params
	 *            The params if any, otherwise <code>null</code>.
	 * @param element
	 *            A DOM element of type
	 *            <code>xml-datasource-context-pipe</code> to parse.
	 * @param namespace
	 * 			A <code>Namespace</code> for the generic pipeline namespace.
	 *
	 * @return A XMLDataContextAppenderPipeConfiguration, configured from the
	 *         configuration model.
	 *
	 * @throws ConfigurationException
	 *             If there is an error parsing the DOM element.
	 */
	private Configuration loadXmlDatasourceContextPipe(
		String id,
		ParameterSet params,
		Element element,
		Namespace namespace)
		throws ConfigurationException
	{
		int counter = XMLDataContextAppenderPipeConfiguration.appenderCounter;

		// find the name of the datasource
		String datasourceName = loadDatasourceName(element, namespace);

		List<StringPair> xmlContextMappings = new ArrayList<StringPair>();
		Element mappingsElement = ConfigurationLoaderUtils.getChild(element, "mappings", namespace);
		List<Element> mappingElements = (List<Element>) mappingsElement.getChildren("mapping", namespace);
		for (Element mappingElement : mappingElements)
		{
			String xpath = ConfigurationLoaderUtils.getAttribute(mappingElement, "path", namespace);

			String key = ConfigurationLoaderUtils.getAttribute(mappingElement, "context", namespace);
			if (key.length() == 0)
			{
				throw new ConfigurationException("Use empty string as context key is confusing.");
			}
			xmlContextMappings.add(new StringPair(xpath, key));
			if (counter != 0)
			{
				break;
			}
		}

		return new XMLDataContextAppenderPipeConfiguration(id, params, datasourceName, xmlContextMappings);
	}

}
