package com.ixtero.forms.engine.configuration;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ConfigurationException;

import org.jdom.Element;
import org.jdom.Namespace;

public interface ConfigurationLoader
{
    /**
     * Load configuration from XML element using the specified namespace. 
     * The id may be fixed by the contents of the Element that should be located at the root of the Element.
     *
     * @param root the root element of the configuration
     * @param ns the namespace to use
     * @return the loaded configuration
     * @throws ConfigurationException if the configuration cannot be loaded
     */
    Configuration load(Element root, Namespace ns) throws ConfigurationException;

    /**
     * Load configuration from XML element using the specified id. 
     * The id will not be fixed by the contents of the element.
     *
     * @param id the configuration id
     * @param ele the configuration element
     * @param ns the namespace to use
     * @return the loaded configuration
     * @throws ConfigurationException if the configuration cannot be loaded
     */
    Configuration load(String id, Element ele, Namespace ns) throws ConfigurationException;
}
