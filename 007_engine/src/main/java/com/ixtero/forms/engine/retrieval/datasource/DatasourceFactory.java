package com.ixtero.forms.engine.retrieval.datasource;

import com.ixtero.forms.api.configuration.ConfigurationException;

/**
 * Factory interface for creating datasources.
 */
public interface DatasourceFactory {

    /**
     * Returns the datasource with the given id.
     * @param id id of the datasource to get
     * @return the datasource with the given id
     * @throws ConfigurationException if the datasource is not found or is incorrectly configured
     */
    TabularDatasource getTabularDatasource(String id) throws ConfigurationException;
    
    /**
     * Returns the xml datasource with the given id.
     * @param id id of the xml datasource to retrieve
     * @return the xml datasource
     * @throws ConfigurationException if the datasource is not found or is incorrectly configured
     */
    XMLDatasource getXMLDatasource(String id) throws ConfigurationException;
    
}
