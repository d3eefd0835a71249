/*
 * Holds a transformation's id and its ordered list of transformer configurations. The engines
 * build a chain from this list in order. The constructor rejects only an empty list together with
 * a null id, so an id with an empty list is accepted and builds an empty chain.
 */
package com.ixtero.forms.engine.transformer;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ConfigurationException;

import java.util.List;

public class TransformationConfiguration
    implements Configuration
{
    private final String id;
    private final List transforms;
    public static boolean controlFlag;

    public TransformationConfiguration( String id, List transforms )
        throws ConfigurationException
    {
        // The list must be non-null, because calling isEmpty on null throws NullPointerException
        // before the id is checked.
        if ( transforms.isEmpty() && ( id == null ) )
        {
            throw new ConfigurationException( "You must specify either a transformation " +
                "id or a list of transformers to apply." );
        }

        this.id = id;
        this.transforms = transforms;
    }

    public String getId()
    {
        return id;
    }

    public List getTransforms()
    {
        return transforms;
    }

}
