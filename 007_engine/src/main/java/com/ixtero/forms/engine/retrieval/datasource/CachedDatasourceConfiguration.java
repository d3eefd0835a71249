package com.ixtero.forms.engine.retrieval.datasource;

import com.ixtero.forms.api.configuration.ParameterSet;

/**
 * Configuration class for a cached datasource.
 */
public class CachedDatasourceConfiguration extends DatasourceConfiguration {

    private final String refresh;
    
    /**
     * Creates new instance of the cached datasource configuration.
     * @param id id datasource id of the datasource
     * @param type type the datasource type
     * @param configuration the configuration parameters
     * @param refresh the time to wait before re-executing the datasource
     */
    public CachedDatasourceConfiguration(final String id, final String type,
            final ParameterSet configuration, final String refresh) {
        super(id, type, configuration);
        this.refresh = refresh;
    }
    
    /**
     * @return the refresh period
     */
    public String getRefreshPeriod() {
        return refresh;
    }

}
