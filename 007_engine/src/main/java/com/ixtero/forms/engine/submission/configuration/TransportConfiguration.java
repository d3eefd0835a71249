/*
 * Holds a transport's type, implementing class name and parameters, kept exactly as passed. When
 * built by the loader, missing attributes appear as null, and the parameter set is the caller's
 * own instance.
 */
package com.ixtero.forms.engine.submission.configuration;

import com.ixtero.forms.api.configuration.ParameterSet;

public class TransportConfiguration {
    private final String type;

    private final String className;

    private final ParameterSet configuration;

    public TransportConfiguration(String type, String className, ParameterSet configuration) {
        this.type = type;
        this.className = className;
        this.configuration = configuration;
    }

    public String getType() {
        return type;
    }

    public String getClassName() {
        return className;
    }

    public ParameterSet getConfiguration() {
        return configuration;
    }
}
