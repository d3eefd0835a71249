/*
 * Runs one configured submission pipeline: optionally transform the outgoing content, send it over
 * a transport connection, optionally transform the reply, then analyse it into a
 * DefaultFormSubmissionResult. The constructor resolves both transformations through the
 * TransformationEngine. It picks the transport from the configuration's type or, when no type is
 * given, instantiates a named class by reflection. submit runs its steps in a fixed order, and the
 * first step that fails stops the pipeline with a SubmissionException describing that step.
 */
package com.ixtero.forms.engine.submission;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.submission.FormSubmission;
import com.ixtero.forms.api.submission.FormSubmissionResult;
import com.ixtero.forms.api.submission.transport.Transport;
import com.ixtero.forms.api.submission.transport.TransportConnection;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.engine.parser.ParsingEngine;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;
import com.ixtero.forms.engine.submission.configuration.ResponseAnalysisConfiguration;
import com.ixtero.forms.engine.submission.configuration.StackConfiguration;
import com.ixtero.forms.engine.submission.configuration.TransportConfiguration;
import com.ixtero.forms.engine.submission.transports.DirectoryTransport;
import com.ixtero.forms.engine.submission.transports.EchoTransport;
import com.ixtero.forms.engine.submission.transports.FileTransport;
import com.ixtero.forms.engine.submission.transports.MinimumLLPTCPClientTransport;
import com.ixtero.forms.engine.submission.transports.MinimumLLPTCPServerTransport;
import com.ixtero.forms.engine.transformer.Transformation;
import com.ixtero.forms.engine.transformer.TransformationConfiguration;
import com.ixtero.forms.engine.transformer.TransformationEngine;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public class SubmissionStack implements Serializable {

    private static final long serialVersionUID = 333516630315881523L;

    private static final Logger logger = Logger.getLogger(SubmissionStack.class);

    /**
     * Uses the system class loader when this class reports a null loader, as the JVM does for
     * bootstrap-loaded classes. Field initialisers run before the constructor body, so this is set
     * before createTransport uses it.
     */
    private final ClassLoader classLoader = SubmissionStack.class.getClassLoader() == null ?
            ClassLoader.getSystemClassLoader() : SubmissionStack.class.getClassLoader();

    private final TransformationEngine transformEngine;

    private final ParsingEngine parsingEngine;

    private final Transformation submitTransform;

    private final Transformation responseTransform;

    private final Transport transport;

    private final ResponseAnalysisConfiguration responseAnalysisConfiguration;

    public SubmissionStack(TransformationEngine transformEngine, ParsingEngine parsingEngine, StackConfiguration configuration) throws ConfigurationException {
        this.transformEngine = transformEngine;
        this.parsingEngine = parsingEngine;
        // A null transformation configuration leaves the transform null, which submit treats as
        // passing content through unchanged.
        submitTransform = loadTransform(configuration.getSubmitTransform());
        responseTransform = loadTransform(configuration.getResponseTransform());
        transport = createTransport(configuration.getTransportConfiguration());
        // Stored as given; submit reads it on every submission to choose which reply to analyse.
        responseAnalysisConfiguration = configuration.getResponseAnalysisConfiguration();
    }

    private Transformation loadTransform(TransformationConfiguration config) throws ConfigurationException {
        if (config == null) {
            return null;
        }

        return transformEngine.createTransformation(config);
    }

    private Transport createTransport(TransportConfiguration configuration) throws ConfigurationException {
        logger.debug("Creating transport type = '" + configuration.getType() +
                "', class = '" + configuration.getClassName() +
                "', config = '" + configuration.getConfiguration() + "'.");

        // A non-null type wins over className: with type "file" and any class name, a
        // FileTransport is built and the class name is ignored.
        String type = configuration.getType();
        if (type == null) {
            String className = configuration.getClassName();
            if (className == null) {
                throw new ConfigurationException("Unable to create transport, you must " +
                        "specify one of the 'type' or 'class' properties.");
            } else {
                try {
                    // The class must have a public constructor taking a ParameterSet, which
                    // receives the transport's configuration; getConstructor finds public
                    // constructors only.
                    return (Transport) classLoader.loadClass(className).
                            getConstructor(new Class[]{ParameterSet.class}).
                            newInstance(new Object[]{configuration.getConfiguration()});
                } catch (ClassCastException e) {
                    // Raised by the cast when the loaded class does not implement Transport; every
                    // reflective failure below is wrapped the same way, naming the class.
                    throw new ConfigurationException("Error creating new transport of class '" +
                            className + "'", e);
                } catch (ClassNotFoundException e) {
                    throw new ConfigurationException("Error creating new transport of class '" +
                            className + "'", e);
                } catch (InstantiationException e) {
                    throw new ConfigurationException("Error creating new transport of class '" +
                            className + "'", e);
                } catch (InvocationTargetException e) {
                    throw new ConfigurationException("Error creating new transport of class '" +
                            className + "'", e);
                } catch (NoSuchMethodException e) {
                    throw new ConfigurationException("Error creating new transport of class '" +
                            className + "'", e);
                } catch (IllegalAccessException e) {
                    throw new ConfigurationException("Error creating new transport of class '" +
                            className + "'", e);
                }
            }
        } else if (type.equalsIgnoreCase("echo")) {
            // Type names are compared ignoring case, so "ECHO" or "mllpclient" also match.
            return new EchoTransport(configuration.getConfiguration());
        } else if (type.equalsIgnoreCase("file")) {
            return new FileTransport(configuration.getConfiguration());
        } else if (type.equalsIgnoreCase("directory")) {
            return new DirectoryTransport(configuration.getConfiguration());
        } else if (type.equalsIgnoreCase("MLLPClient")) {
            return new MinimumLLPTCPClientTransport(configuration.getConfiguration());
        } else if (type.equalsIgnoreCase("MLLPServer")) {
            return new MinimumLLPTCPServerTransport(configuration.getConfiguration());
        }
        // Reached for any non-null type outside the five known names, for example "ftp".
        throw new ConfigurationException("Unable to create transport, unrecognised type '" +
                type + "'");

    }

    public FormSubmissionResult submit(FormSubmission submission) throws SubmissionException {
        Content transformed;
        Content submissionContent = submission.getContent();
        try {
            // A transform failure happens before any connection is requested, so there is nothing
            // to close.
            transformed = submitTransform == null ? submissionContent :
                    submitTransform.transform(submissionContent, submission.getContext());
        } catch (TransformException e) {
            throw new SubmissionException("There was an error transforming the content before sending.", e);
        }

        TransportConnection connection;
        try {
            connection = transport.getConnection();
        } catch (TransportException e) {
            throw new SubmissionException("There was an error getting the transport connection.", e);
        }

        Content reply;
        try {
            reply = connection.send(transformed);
        } catch (TransportException e) {
            // A failed send closes the connection quietly, so the send's TransportException is the
            // one reported rather than any error from closing.
            connection.closeSilently();
            throw new SubmissionException("There was an error sending the content over the transport.", e);
        }

        try {
            // The connection is closed before the reply is transformed or analysed; a failing
            // close aborts the submission even though a reply was already received.
            connection.close();
        } catch (TransportException e) {
            throw new SubmissionException("There was an error closing the transport connection.", e);
        }

        Content transformedReply;
        try {
            transformedReply = responseTransform == null ? reply :
                    responseTransform.transform(reply, submission.getContext());
        } catch (TransformException e) {
            throw new SubmissionException("There was an error transforming the reply from the transport layer.", e);
        }

        ResponseAnalysis analysis;
        // The flag picks which reply is analysed: the raw transport reply or the transformed one.
        // Either way, the result carries the transformed reply.
        if (responseAnalysisConfiguration.extractBeforeTransform()) {
            analysis = new ResponseAnalysis(reply, responseAnalysisConfiguration, parsingEngine);
        } else {
            analysis = new ResponseAnalysis(transformedReply, responseAnalysisConfiguration, parsingEngine);
        }

        // The response code and errors come from the analysis, whose constructor already ran every
        // check; a success with no code configured yields a null response code.
        return new DefaultFormSubmissionResult(analysis.getResponseCode(), transformedReply,
                submission, analysis.isSuccessful(), analysis.getErrors());
    }

}
