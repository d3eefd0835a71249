/*
 * Presents the properties of a pipeline context as a table with exactly one row, whose columns are
 * the property names.
 */
package com.ixtero.forms.engine.retrieval.datasource.tabular;

import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.engine.retrieval.datasource.DatasourceException;
import com.ixtero.forms.engine.retrieval.datasource.TabularDatasourceConnection;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.TabularDatasourcePipe;

import java.util.Set;

/**
 * Connects to the context being updated via a pipeline run, exposing its properties as a single row.
 */
class PipelineContextConnection implements TabularDatasourceConnection {
	private final PipelineContext context;
	/**
	 * Starts at -1, meaning no row yet; 0 means the single row is current.
	 */
	private int rowIndex = -1;

	public PipelineContextConnection( PipelineContext context ) {
		this.context = context;
	}

	public boolean nextRow( ) throws DatasourceException {
		// The first call moves to 0 and returns true; each later call moves past 0 and returns
		// false.
		return ++rowIndex == 0;
	}

	public int getColumnCount( ) throws DatasourceException {
		return context.getContextPropertyNames( ).size( );
	}

	public Set getColumnNames( ) throws DatasourceException {
		return context.getContextPropertyNames( );
	}

	public Object getColumn( String name ) throws DatasourceException {
		if( rowIndex != 0 ) {
			throw new DatasourceException(
					"There is no current row.  getColumn will only return a value after a call to nextRow has returned true." );
		}
		// Unlike InMemoryDatasourceConnection, the name match is case-sensitive and a missing name
		// gives a marker value instead of an error.
		if( !context.getContextPropertyNames( ).contains( name ) ) {
			return TabularDatasourcePipe.UNDEFINED_COLUMN_VALUE;
		}
		else {
			return context.getContextProperty( name );
		}
	}

	/**
	 * Holds no resources, so there is nothing to release.
	 */
	public void close( ) {
	}
}
