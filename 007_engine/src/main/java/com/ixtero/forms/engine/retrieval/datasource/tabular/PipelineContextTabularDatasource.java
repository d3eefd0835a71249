/*
 * Exposes whichever pipeline context is passed to query as a single-row table, through a new
 * PipelineContextConnection on every call.
 */
package com.ixtero.forms.engine.retrieval.datasource.tabular;

import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.engine.retrieval.datasource.TabularDatasource;
import com.ixtero.forms.engine.retrieval.datasource.TabularDatasourceConnection;

public class PipelineContextTabularDatasource implements TabularDatasource {
	public static final String KEY = "context";
	
	public TabularDatasourceConnection query( PipelineContext context ) {
		return new PipelineContextConnection( context );
	}
}
