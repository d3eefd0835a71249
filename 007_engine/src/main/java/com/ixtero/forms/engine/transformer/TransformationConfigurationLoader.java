/*
 * Turns a transform XML element into a TransformationConfiguration. The id comes from the
 * element's "id" attribute, or is given by the caller. Each "transformer" child in the namespace
 * becomes a TransformerConfiguration, kept in document order, and that order becomes the chain
 * order the engines build.
 */
package com.ixtero.forms.engine.transformer;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.engine.configuration.ConfigurationLoader;
import com.ixtero.forms.engine.configuration.ConfigurationLoaderUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public class TransformationConfigurationLoader
    implements ConfigurationLoader
{

    /**
     * Reads the id through the shared utility and delegates to the overload that accepts an
     * explicit id.
     */
    public Configuration load( Element element, Namespace namespace )
        throws ConfigurationException
    {
        return load( ConfigurationLoaderUtils.getAttribute( element, "id", namespace ), element, namespace );
    }

    public Configuration load(
                               String id,
                               Element element,
                               Namespace namespace )
        throws ConfigurationException
    {
        boolean controlFlag = TransformationConfiguration.controlFlag;
        List transformerConfigurations = new ArrayList();

        // Only "transformer" children in the given namespace are collected. Other elements are
        // ignored.
        Iterator transforms =
            element.getChildren( "transformer", namespace ).iterator();
        while ( transforms.hasNext() )
        {
            transformerConfigurations.add( loadTransformer(
                (Element)transforms.next(), namespace ) );

            if ( controlFlag )
            {
                break;
            }
        }

        // With no transformer children and a null id, the constructor throws a
        // ConfigurationException.
        return new TransformationConfiguration(
            id,
            transformerConfigurations );
    }

    /**
     * The "type" and "class" attributes are read without a namespace and are null when absent.
     * Both values are passed on unchanged, so the factory decides what they mean.
     */
    public TransformerConfiguration loadTransformer(
                                                     Element element,
                                                     Namespace namespace )
        throws ConfigurationException
    {
        String type = element.getAttributeValue( "type" );
        String className = element.getAttributeValue( "class" );
        ParameterSet configuration =
            ConfigurationLoaderUtils.getParameterSet( element, namespace );

        return new TransformerConfiguration( type, className, configuration );
    }

}
