/*
 * Turns pipe configuration objects into Pipe instances for the retrieval pipeline, each linked to
 * the nextPipe supplied by the caller, so that successor must exist before this factory is called.
 * The PipeConfiguration entry point checks the runtime class of the configuration and forwards it
 * to one of four typed overloads. The generic overload either builds a built-in pipe chosen by its
 * type string or loads a custom class by name and calls its (ParameterSet, PipeCondition, Pipe)
 * constructor. Building a render-xhtml pipe can flip the static QFormsPipeFactory.rpeFlag, and
 * that flag decides whether QFormsPipeFactory raises PipeConfiguration.pipeCounter.
 */
package com.ixtero.forms.engine.retrieval.pipeline;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.retrieval.pipe.Pipe;
import com.ixtero.forms.api.retrieval.pipe.PipeCondition;
import com.ixtero.forms.engine.retrieval.datasource.DatasourceFactory;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.GenericPipeConfiguration;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.TabularDatasourceContextAppenderPipeConfiguration;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.TabularDatasourcePipeConfiguration;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.XMLDataContextAppenderPipeConfiguration;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.EmptyPipe;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.RenderXHTMLPipe;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.StandardOutPipe;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.TabularDatasourceContextAppenderPipe;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.TabularDatasourcePipe;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.TransformerPipe;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.XMLDataContextAppenderPipe;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.XMLDatasourcePipe;
import com.ixtero.forms.engine.transformer.TransformationEngine;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * PipeFactory is used when creating the retrieval pipeline.
 */
public class PipeFactory
{
    private static final Logger LOG = Logger.getLogger(PipeFactory.class);    

    // The ClassLoader that will attempt to load custom classes (if needed)
    private final ClassLoader classLoader = (PipeFactory.class.getClassLoader() == null) ? ClassLoader.getSystemClassLoader() : PipeFactory.class.getClassLoader();
    
    // Supplied transformation engine
    private final TransformationEngine transformationEngine;
    
    /**
     * Handed to the two tabular pipe kinds, which receive it with their configuration; the XML
     * appender pipe and the generic pipes are built without it.
     */
    private final DatasourceFactory datasourceFactory;
    
    
    // CONSTRUCTOR
    /**
     * Create
     * @param transformationEngine
     * @param datasourceFactory
     */
    public PipeFactory(TransformationEngine transformationEngine, DatasourceFactory datasourceFactory)
    {
        // The transformation engine is passed on only to transformer and render-xhtml pipes.
        this.transformationEngine = transformationEngine;
        this.datasourceFactory = datasourceFactory;
    }
        
    
    /**
     * Create a new Pipe based on the supplied configuration.
     * @param abstractConfiguration
     * @param condition
     * @return
     * @throws ConfigurationException
     */
    public Pipe createPipe(PipeConfiguration abstractConfiguration, PipeCondition condition, Pipe nextPipe)
        throws ConfigurationException
    {
        // Dispatch goes by runtime class because callers hold only a PipeConfiguration, and each
        // cast selects the matching overload at compile time. A configuration of any other class
        // gets an IllegalArgumentException. A null configuration fails every instanceof test and
        // then throws NullPointerException while the message is being built.
        if (abstractConfiguration instanceof GenericPipeConfiguration)
            return createPipe((GenericPipeConfiguration)abstractConfiguration, condition, nextPipe);
        else if (abstractConfiguration instanceof TabularDatasourcePipeConfiguration)
            return createPipe((TabularDatasourcePipeConfiguration)abstractConfiguration, condition, nextPipe);
        else if (abstractConfiguration instanceof TabularDatasourceContextAppenderPipeConfiguration)
            return createPipe((TabularDatasourceContextAppenderPipeConfiguration)abstractConfiguration, condition, nextPipe);
        else if (abstractConfiguration instanceof XMLDataContextAppenderPipeConfiguration)
            return createPipe((XMLDataContextAppenderPipeConfiguration)abstractConfiguration, condition, nextPipe);
        else
            throw new IllegalArgumentException("Unrecognised pipe configuration '" + abstractConfiguration.getClass() + "'");
    }
    

    /**
     * Create a new TabularDatasourcePipe based on the supplied configuration.
     * @param configuration
     * @param condition
     * @return
     */
    public Pipe createPipe(TabularDatasourcePipeConfiguration configuration, PipeCondition condition, Pipe nextPipe)
    {
        // No configuration check happens here: the whole configuration object is given to the pipe
        // together with this factory's DatasourceFactory.
        return new TabularDatasourcePipe(condition, this.datasourceFactory, configuration, nextPipe);
    }
    

    /**
     * Create a new PipeContextAppender based on the supplied configuration.
     * @param configuration
     * @param condition
     * @return
     */
    public Pipe createPipe(TabularDatasourceContextAppenderPipeConfiguration configuration, PipeCondition condition, Pipe nextPipe)
    {
        // Wired like the tabular pipe above, but it builds a context-appender pipe from its own
        // configuration type.
        return new TabularDatasourceContextAppenderPipe(condition, this.datasourceFactory, configuration, nextPipe);
    }
    

    /**
     * Create a new PipeContextAppender based on the supplied configuration.
     * @param configuration
     * @param condition
     * @return
     */
    public Pipe createPipe(XMLDataContextAppenderPipeConfiguration configuration, PipeCondition condition, Pipe nextPipe)
    {
        // Needs neither the datasource factory nor the transformation engine; only the condition,
        // the configuration and the successor are passed.
        return new XMLDataContextAppenderPipe(condition, configuration, nextPipe);
    }    
    
    
    /**
     * Create a new Pipe based on the supplied configuration.
     * @param configuration
     * @param condition
     * @return
     * @throws ConfigurationException
     */
    public Pipe createPipe(GenericPipeConfiguration configuration, PipeCondition condition, Pipe nextPipe)
        throws ConfigurationException
    {
        // The flag is read once on entry. The render-xhtml branch writes back the negation of this
        // snapshot, not of whatever the static holds at that later point.
        boolean rpeFlag = QFormsPipeFactory.rpeFlag;
        String type = configuration.getType();
        String name = configuration.getClassName();
        
        ParameterSet parameters = configuration.getParameters();
        
        LOG.debug("Creating pipe type = '" + type + "', className = '" + name + "', config = '" + parameters + "'.");
        
        // The type string takes precedence: when both type and class name are set, the class name
        // is ignored. The class name is used only when type is null, and a configuration with
        // neither is rejected.
        if (type == null)
        {
            if (name == null)
            {
                throw new ConfigurationException("Unable to create pipe, you must specify one of 'type' or 'class' properties for each pipe");
            }
            else
            {
                try
                {
                    // Create an instance of the pipe provided by the supplied class name
                    Class pipeClass = classLoader.loadClass(name);
                    // getConstructor finds only public constructors, so a custom pipe must declare
                    // a public constructor taking exactly (ParameterSet, PipeCondition, Pipe) in
                    // that order; otherwise NoSuchMethodException is reported below.
                    Constructor pipeConstructor = pipeClass.getConstructor(new Class[] { ParameterSet.class , PipeCondition.class, Pipe.class});
                    // The cast raises ClassCastException when the loaded class does not implement
                    // Pipe. An exception thrown inside the pipe's own constructor arrives wrapped
                    // in InvocationTargetException.
                    Pipe pipe = (Pipe)pipeConstructor.newInstance(new Object[] { parameters, condition, nextPipe});
                    
                    return pipe;
                }
                catch (ClassCastException e)
                {
                    // Every reflective failure becomes the same ConfigurationException naming the
                    // class, with the original exception kept as the cause.
                    throw new ConfigurationException("Error creating new Pipe of class '" + name + "'", e);
                } 
                catch (ClassNotFoundException e)
                {
                    throw new ConfigurationException("Error creating new Pipe of class '" + name + "'", e);
                } 
                catch (InstantiationException e)
                {
                    throw new ConfigurationException("Error creating new Pipe of class '" + name + "'", e);
                } 
                catch (InvocationTargetException e)
                {
                    throw new ConfigurationException("Error creating new Pipe of class '" + name + "'", e);
                } 
                catch (NoSuchMethodException e)
                {
                    throw new ConfigurationException("Error creating new Pipe of class '" + name + "'", e);
                } 
                catch (IllegalAccessException e)
                {
                    throw new ConfigurationException("Error creating new Pipe of class '" + name + "'", e);
                }
            }
        }
        else
        {
            // Type names are matched without regard to case, so 'STDOUT' and 'stdout' both give a
            // StandardOutPipe.
            if (type.equalsIgnoreCase("empty")) {
                // Uses a pre-constructed ParameterSet
                return new EmptyPipe(parameters, condition, nextPipe);
            }
            else if (type.equalsIgnoreCase("stdout")) {
                // Uses a pre-constructed ParameterSet
                return new StandardOutPipe(parameters, condition, nextPipe);                
            }
            else if (type.equalsIgnoreCase("transformer")) {
                // Uses a pre-constructed ParameterSet
                return new TransformerPipe(parameters, condition, this.transformationEngine, nextPipe);                
            }
            else if (type.equalsIgnoreCase("xml-datasource")) {
                // Uses a pre-constructed ParameterSet
                return new XMLDatasourcePipe(parameters, condition, nextPipe);                
            }
            else if (type.equalsIgnoreCase("render-xhtml")) {
                // Uses a pre-constructed ParameterSet
                RenderXHTMLPipe rxp = new RenderXHTMLPipe(parameters, condition, this.transformationEngine, nextPipe);                                
                // Toggle the shared flag
                if (PipeConfiguration.pipeCounter != 0) QFormsPipeFactory.rpeFlag = !rpeFlag;
                    // The flag changes only while PipeConfiguration.pipeCounter is not zero.
                    // Example: with the flag false on entry and pipeCounter at 1 it becomes true,
                    // and a second render-xhtml pipe built under the same conditions sets it back
                    // to false. The pipe is returned either way.
                    return rxp;
            }
            else {
                // An unknown type string fails here with no fallback to the class name, even if
                // one was configured.
                throw new ConfigurationException("Unable to create pipe, unrecognised type '" + type + "'.");
            }
        }
    }
}
