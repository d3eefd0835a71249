/*
 * Builds and hands out tabular and xml datasources from two configuration bags. The constructor
 * builds every configured datasource up front and keeps each in a map keyed by id, logging and
 * skipping any that fail to configure. The getters return the stored instance, rebuild it when the
 * bag reports its configuration changed, or serve the reserved context ids from pipeline-context
 * datasources. Tabular configurations marked as cached are wrapped in CachedDatasource and
 * registered with a CachedDatasourceReloader under their refresh period.
 */
package com.ixtero.forms.engine.retrieval.datasource;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.engine.configuration.ConfigurationBag;
import com.ixtero.forms.engine.retrieval.datasource.tabular.CachedDatasource;
import com.ixtero.forms.engine.retrieval.datasource.tabular.PipelineContextTabularDatasource;
import com.ixtero.forms.engine.retrieval.datasource.tabular.StaticTabularDatasource;
import com.ixtero.forms.engine.retrieval.datasource.xml.PipelineContextXMLDatasource;
import com.ixtero.forms.engine.retrieval.datasource.xml.StaticXmlDatasource;
import com.ixtero.forms.engine.retrieval.datasource.xml.TransformedXMLDatasource;
import com.ixtero.forms.engine.transformer.TransformationEngine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Default implementation of the datasource factory.
 */
public class DefaultDatasourceFactory implements DatasourceFactory {

	private static final Category log = Category.getInstance(DefaultDatasourceFactory.class);
	
	private final Map tabularDatasources;
	private final ConfigurationBag tabularConfigs;
	private final Map xmlDatasources;
	private final ConfigurationBag xmlConfigs;
	/**
	 * Receives every CachedDatasource created here, together with its refresh period.
	 */
	private final CachedDatasourceReloader reloader;
	private final TransformationEngine transformationEngine;
	/**
	 * One shared instance, returned for the reserved id context.
	 */
	private final PipelineContextTabularDatasource contextTabularDatasource;
	
	/**
	 * Creates new instance of the datasource factory.
	 * @param tabularConfigs configurations for tabular datasources
	 * @param xmlConfigs configurations for xml datasources
	 * @param transformationEngine engine used by transformed xml datasources
	 */
	public DefaultDatasourceFactory(final ConfigurationBag tabularConfigs,
			final ConfigurationBag xmlConfigs, TransformationEngine transformationEngine) {
		tabularDatasources = new HashMap();
		xmlDatasources = new HashMap();
		reloader = new CachedDatasourceReloader();
		log.info("Creating default datasource factory.");
		this.transformationEngine = transformationEngine;
		this.tabularConfigs = tabularConfigs;
		this.xmlConfigs = xmlConfigs;
		contextTabularDatasource = new PipelineContextTabularDatasource();
		// load all tabular datasources			
		if (tabularConfigs != null) {
			for (final Iterator i = tabularConfigs.getAll().iterator(); i.hasNext();) {
				final DatasourceConfiguration config = (DatasourceConfiguration) i.next();
				try {
					createTabularDatasource(config);
				} catch (ConfigurationException e) {
					log.warn("There was an error loading the '" + config + "' datasource. The datasource " +
					"will be unavailable until the error is corrected.", e);
				}
			}
		}
		// load all xml datasources			
		if (xmlConfigs != null) {
			for (final Iterator i = xmlConfigs.getAll().iterator(); i.hasNext();) {
				final DatasourceConfiguration config = (DatasourceConfiguration) i.next();
				try {
					createXmlDatasource(config);
				} catch (ConfigurationException e) {
					log.warn("There was an error loading the '" + config + "' datasource. The datasource " +
					"will be unavailable until the error is corrected.", e);
				}
			}
		}
	}

	/**
	 * Builds the xml datasource and stores it under its id, replacing any earlier instance with
	 * that id.
	 */
	private XMLDatasource createXmlDatasource(final DatasourceConfiguration config)
	throws ConfigurationException {
		final XMLDatasource datasource = 
			createXmlDatasourceOfType(config.getType(), config.getId(), config.getConfiguration());
		xmlDatasources.put(config.getId(), datasource);
		return datasource;
	}

	private TabularDatasource createTabularDatasource(final DatasourceConfiguration config)
	throws ConfigurationException {
		try {
			final TabularDatasource datasource;
			// For a cached configuration, the configured type is built first and then wrapped, so
			// the CachedDatasource shares the id of the source it wraps.
			if (config instanceof CachedDatasourceConfiguration) {
				final String type = config.getType();
				final String refreshPeriod = ((CachedDatasourceConfiguration) config).getRefreshPeriod();
				datasource = new CachedDatasource(config.getId(),
						createTabularDatasourceOfType(type, config.getId(), config.getConfiguration()));
				reloader.add(refreshPeriod, (CachedDatasource) datasource);
			} else {
				datasource = 
					createTabularDatasourceOfType(config.getType(), config.getId(), config.getConfiguration());
			}
			tabularDatasources.put(config.getId(), datasource);
			return datasource;
		} catch (ConfigurationException e) {
			// Adds the datasource id to the exception before rethrowing, so the caller's log names
			// the failing datasource.
			e.addNote("The datasource being loaded was '" + config.getId() + "'.");
			throw e;
		}
	}

	private XMLDatasource createXmlDatasourceOfType(final String type, final String id,
			final ParameterSet config) throws ConfigurationException {
		log.debug("Creating new xml datasource of type '" + type + "' with config '" + config + "'.");
		// Only static-xml and transformed-xml are recognised; any other type throws
		// ConfigurationException. The transformed kind receives this factory as well as the
		// transformation engine.
		if (type.equals("static-xml")) {
			return new StaticXmlDatasource(id, config);
		} else if (type.equals("transformed-xml")) {
			return new TransformedXMLDatasource(id, config, this, transformationEngine);
		}
		throw new ConfigurationException("Unrecognised xml datasource type '" + type + "'.");
	}

	private TabularDatasource createTabularDatasourceOfType(final String type, final String id,
			final ParameterSet config) throws ConfigurationException {
		log.debug("Creating new tabular datasource of type '" + type + "' with config '" + config + "'.");
		// static-tabular is the only recognised tabular type.
		if (type.equals("static-tabular")) {
			return new StaticTabularDatasource(id, config);
		}
		throw new ConfigurationException("Unrecognised tabular datasource type '" + type + "'.");
	}

	/**
	 * Returns the datasource with the given id.
	 * @param id id of the datasource to get
	 * @return the datasource with the given id
	 * @throws ConfigurationException if the datasource is not found or is incorrectly configured
	 */
	public TabularDatasource getTabularDatasource(final String id) throws ConfigurationException {
		// The context id is checked before the bag, so it always returns the shared context
		// datasource. A changed configuration is rebuilt and replaces the stored entry. Otherwise
		// the stored instance is returned, and HashMap gives null for an id with no entry.
		if ("context".equals(id)) {
			return contextTabularDatasource;
		} else if (tabularConfigs.hasChanged(id)) {
			return createTabularDatasource((DatasourceConfiguration) tabularConfigs.getConfiguration(id));
		} else {
			return (TabularDatasource) tabularDatasources.get(id);
		}
	}
	
	/**
	 * Returns the xml datasource with the given id.
	 * @param id id of the xml datasource to retrieve
	 * @return the xml datasource
	 * @throws ConfigurationException if the datasource is not found or is incorrectly configured
	 */
	public XMLDatasource getXMLDatasource(final String id) throws ConfigurationException {
		// Any id with the context: prefix gets a new PipelineContextXMLDatasource for the rest of
		// the id; for example, context:order gives order. Unlike the tabular context source, a new
		// instance is made on each call.
		if (id.startsWith("context:")) {
			return new PipelineContextXMLDatasource(id.substring("context:".length()));
		} else if (xmlConfigs.hasChanged(id)) {
			return createXmlDatasource((DatasourceConfiguration) xmlConfigs.getConfiguration(id));
		} else {
			return (XMLDatasource) xmlDatasources.get(id);
		}
	}

}
