/*
 * Turns a datasource XML element into a configuration object by reading its id, type, parameter
 * set and an optional cached child.
 */
package com.ixtero.forms.engine.retrieval.datasource;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.engine.configuration.ConfigurationLoader;
import com.ixtero.forms.engine.configuration.ConfigurationLoaderUtils;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Loads datasource configurations from the configured xml repository.
 */
public class DatasourceConfigurationLoader implements ConfigurationLoader {

    public Configuration load(final Element element, final Namespace configNamespace)
    throws ConfigurationException {
        // Reads the id from the element's own id attribute and hands over to the overload below.
        return load(ConfigurationLoaderUtils.getAttribute(element, "id", configNamespace), element, configNamespace);
    }

    /**
     * Lets callers supply the id separately instead of taking it from the element.
     */
    public Configuration load(final String id, final Element element, final Namespace configNamespace) throws ConfigurationException {
        final String type = ConfigurationLoaderUtils.getAttribute(element, "type", configNamespace);
        final ParameterSet parameters = ConfigurationLoaderUtils.getParameterSet(element, configNamespace);
        final Element cachedElement = element.getChild("cached", configNamespace);
        // A cached child selects CachedDatasourceConfiguration and passes its refresh-period text
        // on unparsed; without that child a plain DatasourceConfiguration is returned.
        if (cachedElement != null) {
            final String refresh = ConfigurationLoaderUtils.getChildText(cachedElement, "refresh-period", configNamespace);
            return new CachedDatasourceConfiguration(id, type, parameters, refresh);
        } else {
            return new DatasourceConfiguration(id, type, parameters);
        }
    }

}
