package com.ixtero.forms.engine.retrieval.datasource;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ParameterSet;

/**
 * Configuration class for datasource configurations.
 */
public class DatasourceConfiguration implements Configuration {

    private final String id;
    private final String type;
    private final ParameterSet config;
    
    /**
     * Creates new instance of the datasource configuration.
     * @param id id datasource id of the datasource
     * @param type type the datasource type
     * @param config configuration parameters for the datasource
     */
    public DatasourceConfiguration(final String id, final String type, final ParameterSet config) {
        this.id = id;
        this.type = type;
        this.config = config;
    }
    
    /* (non-Javadoc)
     * @see com.ixtero.forms.api.configuration.Configuration#getId()
     */
    public String getId() {
        return id;
    }

    /**
     * @return the datasource type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the datasource configuration parameters
     */
    public ParameterSet getConfiguration() {
        return config;
    }
    
}
