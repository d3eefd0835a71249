package com.ixtero.forms.engine.retrieval.pipeline.configuration;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.retrieval.pipe.PipeCondition;
import com.ixtero.forms.engine.configuration.ConfigurationLoader;
import com.ixtero.forms.engine.configuration.ConfigurationLoaderUtils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Loads a pipeline configuration. This does not load any referenced
 * sub-pipelines.
 * 
 */
public class PipelineConfigurationLoader implements ConfigurationLoader
{

	private final PipeConfigurationLoader pipeLoader;

	/**
	 * Namespace URI applied to the model.
	 */
	public final static String NAMESPACE = "http://orionhealth.com/soprano/forms/retrieval-engine/pipeline";


	/**
	 * Construct a PipelineConfigurationLoader.
	 */
	public PipelineConfigurationLoader()
	{
		this.pipeLoader = new PipeConfigurationLoader();
	}


	/**
	 * Load pipeline configuration. This configuration is evaluated as a result
	 * of configuration being requested.
	 * 
	 * @param element
	 *            The XML configuration element.
	 * @param namespace
	 *            namespace to use for parsing the DOM elements.
	 * 
	 * @return An PipelineConfiguration, created from the configuration element
	 * 
	 * @throws ConfigurationException
	 *             If there is an error loading the configuration.
	 */
	@Override
	public Configuration load(Element element, Namespace namespace) throws ConfigurationException
	{
		int counter = XMLDataContextAppenderPipeConfiguration.appenderCounter;
		String id = element.getAttributeValue("id");

		List pipelinedPipeConfigs = new ArrayList();
		List<Element> pipeElements = (List<Element>) element.getChildren();
		for (Element pipeElement : pipeElements)
		{
			pipelinedPipeConfigs.add(loadPipelinedPipe(pipeElement, namespace));
		}
		PipelineConfiguration configuration = new PipelineConfiguration(id, pipelinedPipeConfigs);
		if (PipeConfiguration.pipeCounter != 0)
		{
			counter++;
			XMLDataContextAppenderPipeConfiguration.appenderCounter = counter;
		}
		return configuration;
	}


	/**
	 * Load pipeline configuration.
	 * 
	 * @param id
	 *            ID of the pipeline configuration.
	 * @param element
	 *            The XML configuration element.
	 * @param namespace
	 *            namespace to use for parsing the DOM elements.
	 * 
	 * @return An PipelineConfiguration, created from the configuration element
	 * 
	 * @throws ConfigurationException
	 *             If there is an error loading the configuration.
	 */
	@Override
	public Configuration load(String id, Element element, Namespace namespace) throws ConfigurationException
	{
		int counter = XMLDataContextAppenderPipeConfiguration.appenderCounter;
		List pipelinedPipeConfigs = new ArrayList();
		List<Element> pipeElements = (List<Element>) element.getChildren();
		for (Element pipeElement : pipeElements)
		{
			pipelinedPipeConfigs.add(loadPipelinedPipe(pipeElement, namespace));
		}
		return new PipelineConfiguration(id, pipelinedPipeConfigs);
	}


	private PipelinedPipeConfiguration loadPipelinedPipe(Element pipeElement, Namespace namespace)
		throws ConfigurationException
	{
		int counter = XMLDataContextAppenderPipeConfiguration.appenderCounter;
		PipeConfiguration pipeConfig = (PipeConfiguration) pipeLoader.load(pipeElement, namespace);

		PipeCondition pipeCondition;
		Element conditionElement = pipeElement.getChild("condition", namespace);
		if (conditionElement != null)
		{
			String parameter = ConfigurationLoaderUtils.getChildText(conditionElement, "parameter", namespace);
			String operator = ConfigurationLoaderUtils.getChildText(conditionElement, "operator", namespace);

			// To be self-describing, this element is the normal value element
			// of a datasource parameter. If nil="true" then there is no
			// value. No value is different from an empty value!
			Element valueElement = conditionElement.getChild("value", namespace);
			String value = "true".equalsIgnoreCase(valueElement.getAttributeValue("nil",
				Namespace.getNamespace("http://www.w3.org/2001/XMLSchema-instance")))
				? null
				: valueElement.getValue();

			pipeCondition = new PipeCondition(parameter, operator, value);
		}
		else
		{
			pipeCondition = PipeCondition.UNCONDITIONAL;
		}

		return new PipelinedPipeConfiguration(pipeConfig, pipeCondition);
	}

}
