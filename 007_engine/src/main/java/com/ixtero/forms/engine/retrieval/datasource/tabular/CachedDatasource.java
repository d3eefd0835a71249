/*
 * Copies every row of an underlying tabular datasource into memory when built and again on each
 * reload, then serves every query from that copy through a new in-memory connection. load reads
 * all rows into fresh collections without holding the lock and only swaps the two references under
 * this object's lock; query reads both under the same lock, so a reader never mixes rows and
 * column names from different loads.
 */
package com.ixtero.forms.engine.retrieval.datasource.tabular;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.engine.retrieval.datasource.DatasourceException;
import com.ixtero.forms.engine.retrieval.datasource.TabularDatasource;
import com.ixtero.forms.engine.retrieval.datasource.TabularDatasourceConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Datasource that caches the rows of an underlying datasource and can be shared between threads.
 */
public class CachedDatasource implements TabularDatasource {
	private final TabularDatasource source;
	private final String datasourceId;
	// data cached from source
	private Set columnNames = null;
	private List rows = null;
	
	public CachedDatasource( String id, TabularDatasource source ) throws ConfigurationException {
		this.datasourceId = id;
		this.source = source;
		
		// A failed initial load makes construction itself fail, so an instance always has data.
		try {
			// load data
			load( );
		}
		catch( InterruptedException e ) {
			throw new ConfigurationException( "Data load from underlying datasource was interrupted.", e );
		}
		catch( DatasourceException e ) {
			throw new ConfigurationException( "Error during initial load of data from underlying datasource.", e );
		}
	}
	
	private void load( ) throws DatasourceException, InterruptedException {
		// The underlying source is queried with a null context.
		TabularDatasourceConnection connection = source.query( null );
		try {
			List newRows = new ArrayList( );
			// Each row map is keyed by this copy of the column names, one entry per name.
			Set newColumnNames = new HashSet( connection.getColumnNames( ) );
			while( connection.nextRow( ) ) {
				Map row = new HashMap( );
				for( Iterator i = newColumnNames.iterator( ); i.hasNext( ); ) {
					String columnName = ( String )i.next( );
					row.put( columnName, connection.getColumn( columnName ) );
				}
				newRows.add( row );
			}
			// If reading fails before here, the previously cached rows and names stay in place.
			synchronized( this ) {
				rows = newRows;
				columnNames = newColumnNames;
			}
		}
		finally {
			// Closes the source connection whether or not reading succeeded.
			connection.close( );
		}
	}
	
	public String getId( ) {
		return datasourceId;
	}
	
	public void reload( ) throws DatasourceException, InterruptedException {
		load( );
	}
	
	public TabularDatasourceConnection query( PipelineContext context ) throws DatasourceException, InterruptedException {
		synchronized( this ) {
			// The connection copies the set and list, so a later reload does not change rows a
			// caller is already reading.
			return new InMemoryDatasourceConnection( getId( ), columnNames, rows );
		}
	}
}
