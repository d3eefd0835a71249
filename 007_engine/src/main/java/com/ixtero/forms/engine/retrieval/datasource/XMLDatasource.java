/*
 * Contract for a datasource that answers a query within a pipeline context with XML content.
 */
package com.ixtero.forms.engine.retrieval.datasource;

import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;

public interface XMLDatasource {
	public XMLContent query( PipelineContext context ) throws InterruptedException, DatasourceException;
}
