package com.ixtero.forms.engine.transformer;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;

import java.util.Map;

/**
 * Represents a series of {@link com.ixtero.forms.api.transformer.Transformer} instances
 * used to transform {@link com.ixtero.forms.api.Content} objects.
 */
public class Transformation
{
    private final Transformer transformer;
    private final Transformation next;

    /**
     * Creates a new Transformation.
     * @param transformer the transformer this transformation will apply to a
     * {@link com.ixtero.forms.api.Content} item passed to the 
     * {@link #transform(com.ixtero.forms.api.Content, java.util.Map)} method.
     * @param next the next transformation (if any) that should be applied on 
     * the resulting Content item produced by the Transformer.  This can 
     * be <b>null</b>.
     */
    public Transformation( Transformer transformer, Transformation next )
    {
        this.transformer = transformer;
        this.next = next;
    }

    /**
     * Performs the transformations in this Transformation object on 
     * the input content and then returns the resulting transformed content. 
     * @param input the content being transformation
     * @return the resulting content
     * @throws com.ixtero.forms.api.transformer.TransformException on any transformation error.
     */
    public Content transform( Content input, Map parameters )
        throws TransformException
    {
        // if we don't have another transformer to apply, then just
        // apply the transformation for this object
        if ( next == null )
        {
            return transformer.transform( input, parameters );
        }

        // we have another transformer to apply, so transform the input
        // output, and then pass the results to the next transformer in line.
        return next.transform( transformer.transform( input, parameters ), parameters );
    }

}
