package com.ixtero.forms.engine.retrieval.datasource;

import com.ixtero.forms.api.retrieval.pipe.PipelineContext;

/**
 * Interface for datasources producing tabular data.
 */
public interface TabularDatasource {

	/**
	 * Returns a connection to the datasource.
	 * @param pipelineContext context of the pipeline the datasource is to be used in, contains the
	 * <code>FormRequest</code> and other such context-specific information
	 * @return a connection to the datasource
	 */
	TabularDatasourceConnection query(PipelineContext pipelineContext)
	throws InterruptedException, DatasourceException;
	
}
