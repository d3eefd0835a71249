package com.ixtero.forms.engine.configuration;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Configuration utility methods. 
 */
public class ConfigurationLoaderUtils
{

    /**
     * Get the value for an attribute of the named element.
     * Throws if the attribute is not found.
     */
    public static String getAttribute(Element ele, String attribute, Namespace namespace) throws ConfigurationException
    {
        String result = ele.getAttributeValue(attribute);
        if (result == null)
        {
            throw new ConfigurationException("Missing configuration attribute '" + attribute + "' from element '" + ele.getName() + "'");
        }
        return result;
    }

    /**
    * Get the string value of a child element.  Throws if the element
    * is not found.  Result may be empty string if element is empty.
    */
    public static String getChildText(Element ele, String childName, Namespace namespace) throws ConfigurationException
    {
        String result = ele.getChildText(childName, namespace);
        if (result == null)
        {
            throw new ConfigurationException("Missing configuration element '" + childName + "' from element '" + ele.getName() + "'");
        }
        return result;
    }
    
    /**
     * Returns the named child element. Result is not null.
     * @param ele The parent element
     * @param childName The name of the child element to find
     * @return the named child element. Not null.
     * @throws ConfigurationException if the element does not exist.
     */
    public static Element getChild(Element ele, String childName, Namespace namespace) throws ConfigurationException
    {
        Element result = ele.getChild(childName, namespace);
        if (result == null)
        {
            throw new ConfigurationException("Missing configuration element '" + childName + "' from element '" + ele.getName() + "'");
        }
        return result;
    }
    
    /**
     * Gets a ParameterSet from the parameter children of the parent element. Will return empty ParameterSet if the parent is null.
     * Parameter set is encoded like this:
     * <pre>
     * &lt;parameterSet&gt;
     *     &lt;parameter&gt;
     *         &lt;name&gt;name&lt;/name&gt;
     *         &lt;value&gt;value&lt;/value&gt;
     *     &lt;/parameter&gt;
     * &lt;/parameterSet&gt;
     * </pre>
     * @param parentElement The parent element
     * @param namespace namespace to use
     * @return A ParameterSet object. If there were no parameter elements then the parameter set will be empty.
     * @throws ConfigurationException problem building the parameterSet from the xml
     */
    public static ParameterSet getParameterSet(Element parentElement, Namespace namespace) throws ConfigurationException 
    {
        int i = XMLFileLoader.flag;
        ParameterSet response;
    	if (parentElement == null)
        {
            response = new ParameterSet();
        }
        else
        {
            Map parameters = new HashMap();
            List allParams = parentElement.getChildren("parameter", namespace);
            for (Iterator eachParam = allParams.iterator(); eachParam.hasNext();)
            {
                Element child = (Element) eachParam.next();
                parameters.put(getChildText(child, "name", namespace), getChildText(child,
                        "value", namespace));
            }
            response = new ParameterSet(parameters);
        }
        return response;
    }

}
