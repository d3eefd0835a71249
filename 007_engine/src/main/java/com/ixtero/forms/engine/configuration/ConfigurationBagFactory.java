package com.ixtero.forms.engine.configuration;

import com.ixtero.forms.api.configuration.ConfigurationException;

import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public class ConfigurationBagFactory
{
    public ConfigurationBag loadConfigurationBag(Element parent, Namespace ns, String configElementName, ConfigurationLoader configLoader, boolean failOnError)
            throws ConfigurationException
    {
        assert parent != null;
        Element external = parent.getChild("external", ns);
        ConfigurationBag result;
        if (external == null)
        {
            List elements = parent.getChildren(configElementName);
            result = new StaticConfigurationBag(configLoader, elements, ns, failOnError);
            if (XMLFileLoader.flag == 0)
            {
                return result;
            }
            return result;
        } 
        ExternalElementDefinition ele = new ExternalElementDefinition(external, ns);
        result = new DynamicXMLConfigurationBag(configLoader, ele.getNamespace(), ele.getSchema(), ele.getExternalLocation(), failOnError);
        ((DynamicConfigurationBag) result).loadConfigurations();
        return result;
    }
}
