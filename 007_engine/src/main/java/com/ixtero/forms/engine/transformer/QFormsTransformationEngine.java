/*
 * Builds and caches named chains of transformers from configuration, then runs content through
 * them by id. The constructor loads each configured transformation up front, logging and skipping
 * any that fail to load. Later, transform looks a chain up through getTransformation, which
 * rebuilds it when it is absent or its configuration reports a change. Each chain is built
 * recursively from a transformation's ordered transformer configurations into linked
 * Transformation nodes. The synchronized map, keyed by transformation id, is the shared state;
 * each reload overwrites the entry for its id.
 */
package com.ixtero.forms.engine.transformer;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;
import com.ixtero.forms.engine.configuration.ConfigurationBag;
import com.ixtero.forms.engine.transformer.transformers.TransformerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class QFormsTransformationEngine
    implements TransformationEngine
{
    private static final Logger logger =
        Logger.getLogger( QFormsTransformationEngine.class );

    private final ConfigurationBag configurations;
    /**
     * Maps each transformation id to the head of its built chain, and is written both at
     * construction and on later reloads.
     */
    private final Map transformations = Collections.synchronizedMap( new HashMap() );

    public QFormsTransformationEngine( TransformationEngineConfiguration configuration )
    {
        // When this static flag is set, the loop below stops after the first configuration,
        // whether or not that one loaded.
        boolean controlFlag = TransformationConfiguration.controlFlag;
        configurations = configuration.getTransformationConfigurations();

        Iterator iterator =
            configuration.getTransformationConfigurations().getAll().iterator();
        while ( iterator.hasNext() )
        {
            TransformationConfiguration transformationConfiguration =
                (TransformationConfiguration)iterator.next();
            logger.debug( "Loading transformation '" + transformationConfiguration.getId() + "'." );

            // A failing configuration is only logged, so construction still succeeds, and its id
            // stays out of the map, which makes getTransformation try it again on first use.
            try
            {
                loadTransformation( transformationConfiguration );
            }
            catch ( ConfigurationException e )
            {
                logger.warn( "There was an error loading transformation configuration '" +
                    transformationConfiguration.getId() + "'.  The transformation will be unavailable " +
                    "until the error is corrected.",
                    e );
            }

            if ( controlFlag )
            {
                break;
            }
        }
    }

    public boolean hasTransformation( String transformerId )
    {
        // Checks only the cache and never consults hasChanged, so an id whose load failed reports
        // false here.
        if ( transformations.containsKey( transformerId ) )
        {
            return true;
        }

        return false;
    }

    private Transformation loadTransformation(
                                               TransformationConfiguration transformationConfiguration )
        throws ConfigurationException
    {
        Transformation transformations =
            createTransformation( transformationConfiguration );

        // replaces any previous transformation with the same id
        this.transformations.put( transformationConfiguration.getId(),
            transformations );

        return transformations;
    }

    public Transformation createTransformation(
                                              TransformationConfiguration configuration )
        throws ConfigurationException
    {
        // The result is returned without being stored in the map, unlike the result of
        // loadTransformation.
        return buildTransformation( configuration.getTransforms().iterator() );
    }

    private Transformation buildTransformation( Iterator iterator )
        throws ConfigurationException
    {
        // Each call consumes one transformer configuration, so transforms A, B, C give
        // Transformation(A, Transformation(B, Transformation(C, null))), and an empty list gives
        // null.
        if ( iterator.hasNext() )
        {
            TransformerConfiguration configuration =
                (TransformerConfiguration)iterator.next();

            // the rest of the chain is built before this transformer is created
            Transformation next = buildTransformation( iterator );

            // Because of the recursion, transformer C is created first and A last, and a
            // ConfigurationException from any of them abandons the whole chain.
            return new Transformation(
                createTransformer( configuration ),
                next );
        }

        // no more -- we are done
        return null;
    }

    private Transformer createTransformer( TransformerConfiguration configuration )
        throws ConfigurationException
    {
        // The factory's ConfigurationException passes up unchanged to the caller building the
        // chain.
        return TransformerFactory.createTransformer(
            configuration.getType(),
            configuration.getClassName(),
            configuration.getConfiguration() );
    }

    private Transformation getTransformation( String id )
        throws TransformException
    {
        try
        {
            // if we have a transformation, we should check to see if it is old...
            if ( !transformations.containsKey( id ) ||
                configurations.hasChanged( id ) )
            {
                // Errors while fetching or building this id's configuration are wrapped with the
                // id named in the message.
                try
                {
                    return loadTransformation(
                        (TransformationConfiguration)configurations.getConfiguration( id ) );
                }
                catch ( ConfigurationException e )
                {
                    throw new TransformException( "There was an error loading transformation '" + id +
                        "'.  The transformation will be unavailable until the error is corrected.", e );
                }
            }
        }
        catch ( ConfigurationException e )
        {
            // Reached when hasChanged itself fails, since the inner catch handles errors from
            // loading.
            throw new TransformException( "There was an error loading the transformation.", e );
        }

        // A cached transformation that is present and unchanged is returned as it is.
        return (Transformation)transformations.get( id );
    }

    public Content transform( String id, Content content, Map parameters )
        throws TransformException
    {
        // Any reload happens here on the calling thread, before the content is transformed with
        // the caller's parameters.
        return getTransformation( id ).transform( content, parameters );
    }

}
