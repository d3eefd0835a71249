/*
 * Bundles what one submission stack needs: its id, the submit and response transformations, the
 * transport settings and the response analysis rules, all fixed at construction. A transformation
 * may be null when it is not configured. Response analysis is never null, because the constructor
 * fills in a default.
 */
package com.ixtero.forms.engine.submission.configuration;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.engine.transformer.TransformationConfiguration;

import java.io.Serializable;

public class StackConfiguration implements Configuration, Serializable {
    private final String id;

    private final TransformationConfiguration submitTransform;

    private final TransformationConfiguration responseTransform;

    private final TransportConfiguration transport;

    private final ResponseAnalysisConfiguration responseAnalysisConfiguration;

    public StackConfiguration(String id,
                              TransformationConfiguration submitTransform,
                              TransformationConfiguration responseTransform,
                              TransportConfiguration transport,
                              ResponseAnalysisConfiguration responseAnalysisConfiguration) {
        this.id = id;
        this.submitTransform = submitTransform;
        this.responseTransform = responseTransform;
        this.transport = transport;

        // The default has extractBeforeTransform true and every other setting null, so callers can
        // read analysis settings without a null check on the object itself. A configured section
        // that lacks the attribute yields false instead.
        if (responseAnalysisConfiguration == null)
            this.responseAnalysisConfiguration = new ResponseAnalysisConfiguration(null,
                true,
                null,
                null,
                null,
                null);
        else
            this.responseAnalysisConfiguration = responseAnalysisConfiguration;
    }

    public String getId() {
        return id;
    }

    public TransformationConfiguration getSubmitTransform() {
        return submitTransform;
    }

    public TransformationConfiguration getResponseTransform() {
        return responseTransform;
    }

    public TransportConfiguration getTransportConfiguration() {
        return transport;
    }

    public ResponseAnalysisConfiguration getResponseAnalysisConfiguration() {
        return responseAnalysisConfiguration;
    }
}
