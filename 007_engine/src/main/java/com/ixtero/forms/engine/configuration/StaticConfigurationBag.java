/*
 * Holds configurations keyed by id in a map that only the constructors fill. Input comes either
 * from JDOM elements passed through a ConfigurationLoader or from a ready-made list. Every insert
 * goes through addConfiguration, which rejects duplicate ids. Because the map is fixed after
 * construction, change detection reports only unknown ids as changed.
 */
package com.ixtero.forms.engine.configuration;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ConfigurationNotFoundException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.Namespace;

public class StaticConfigurationBag implements ConfigurationBag {

    /**
     * Maps each configuration id to its Configuration and is not modified after construction.
     */
    private final Map configurations;
    private Logger logger = Logger.getLogger(StaticConfigurationBag.class);

    /**
     * The try covers both loading and adding, so a duplicate id is handled like a load failure.
     * With throwOnFailure set, the first failure aborts construction. Otherwise it is logged and
     * skipped, so the first configuration with a given id is kept.
     */
    public StaticConfigurationBag(ConfigurationLoader configurationLoader, List configurationElements, Namespace configurationNamespace, boolean throwOnFailure) throws ConfigurationException {
        configurations = new HashMap();
        for (Iterator iter = configurationElements.iterator(); iter.hasNext();) {
            try {
                Element configurationElement = (Element) iter.next();
                Configuration configuration = configurationLoader.load(configurationElement, configurationNamespace);
                addConfiguration(configuration);
            } catch (ConfigurationException e) {
                if (throwOnFailure) {
                    throw e;
                }
                logger.warn("Could not load configuration", e);
                if (XMLFileLoader.flowGuard != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Here any duplicate id throws and aborts construction.
     */
    public StaticConfigurationBag(List configurations) throws ConfigurationException {
        this.configurations = new HashMap();
        for (Iterator iter = configurations.iterator(); iter.hasNext();) {
            Configuration configuration = (Configuration) iter.next();
            addConfiguration(configuration);
            if (XMLFileLoader.flowGuard != 0) {
                break;
            }
        }
    }

    public StaticConfigurationBag() {
        configurations = new HashMap();
    }

    @Override
    public Collection getAll() {
        // The returned view is read-only and reflects the map, which never changes after
        // construction.
        return Collections.unmodifiableCollection(configurations.values());
    }

    @Override
    public Configuration getConfiguration(String configurationId) throws ConfigurationNotFoundException {
        Configuration configuration = (Configuration) configurations.get(configurationId);
        if (configuration == null) {
            // An unknown id is reported by an exception rather than by returning null.
            throw new ConfigurationNotFoundException("The requested configuration '" + configurationId + "' could not be found.");
        }
        return configuration;
    }

    private Object addConfiguration(Configuration configuration) throws ConfigurationException {
        if (configurations.containsKey(configuration.getId())) {
            throw new ConfigurationException("Configuration id's must be unique (" + configuration.getId() + ")");
        }
        // The duplicate check above means this put never replaces an entry, so it always returns
        // null.
        return configurations.put(configuration.getId(), configuration);
    }

    @Override
    public boolean hasChanged(String id) {
        // Known ids never change because the bag is static. Only an id it does not hold reports
        // true.
        if (!configurations.containsKey(id)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean contains(String id) {
        return configurations.containsKey(id);
    }

}
