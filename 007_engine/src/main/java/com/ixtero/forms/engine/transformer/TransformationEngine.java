/*
 * Contract the two engines implement: run content through the chain named by an id, build a chain
 * from a configuration without registering it, and report whether an id is currently held.
 */
package com.ixtero.forms.engine.transformer;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.transformer.TransformException;

import java.util.Map;

public interface TransformationEngine
{

    Content transform( String id, Content content, Map parameters )
        throws TransformException;

    Transformation createTransformation( TransformationConfiguration transformationConfiguration )
        throws ConfigurationException;

    boolean hasTransformation( String id );
}
