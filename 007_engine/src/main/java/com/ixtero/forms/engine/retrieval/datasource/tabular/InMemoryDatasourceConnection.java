/*
 * Acts as a cursor over a list of row maps: nextRow moves to the next map, getColumn reads from it
 * by case-insensitive name, and close ends use. The constructor copies the column set and row
 * list, so later changes to the caller's collections do not affect it, though the row maps
 * themselves are shared.
 */
package com.ixtero.forms.engine.retrieval.datasource.tabular;

import com.ixtero.forms.engine.retrieval.datasource.DatasourceException;
import com.ixtero.forms.engine.retrieval.datasource.TabularDatasourceConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A connection to a simple list based datasource. 
 */
public class InMemoryDatasourceConnection implements TabularDatasourceConnection {
	private final Set columnNames;
	private final List rows;
	/**
	 * Index of the next row to read; -1 marks the connection as closed.
	 */
	private int rowIndex = 0;
	private Map currentRow = null;
	
	private final String datasourceId;
	
	public InMemoryDatasourceConnection( String id, Set columnNames, List rows ) {
		this.datasourceId = id;
		this.columnNames = new HashSet( columnNames );
		this.rows = new ArrayList( rows );
	}
	
	public boolean nextRow( ) throws DatasourceException {
		// Only close sets a negative index, so this catches use after close.
		if( rowIndex < 0 ) {
			throw new DatasourceException( "Cannot call nextRow after connection has been closed." );
		}
		if( rowIndex < rows.size( ) ) {
			currentRow = ( Map )rows.get( rowIndex++ );
		}
		else {
			// Clearing the row past the end makes a later getColumn fail rather than return stale
			// data.
			currentRow = null;
			return false;
		}
		return true;
	}
	
	public Set getColumnNames( ) throws DatasourceException {
		return columnNames;
	}
	
	/**
	 * Column names are case insensitive.
	 */
	public Object getColumn( String name ) throws DatasourceException {
		if( currentRow == null ) {
			throw new DatasourceException(
					"Cannot get column as there is no current row.  You may only call getColumn " +
					"after a call to nextRow has returned true." );
		}
		// Linear scan of the row's keys comparing case-insensitively, so "NAME" finds a key
		// "name".
		for( Iterator i = currentRow.keySet( ).iterator( ); i.hasNext( ); ) {
			final String columnName = ( String )i.next( );
			if( name.equalsIgnoreCase( columnName ) ) {
				return currentRow.get( columnName );
			}
		}
		// Reached when no key matches; the message lists the known columns.
		throw new DatasourceException(
				"The specified column name '" + name + "' could not be found in the '" + datasourceId +
				"' datasource. Available columns are " + columnNames + "." );
	}
	
	public int getColumnCount( ) throws DatasourceException {
		return columnNames.size( );
	}
	
	public void close( ) throws DatasourceException {
		// Both fields are reset so that nextRow and getColumn fail after closing.
		rowIndex = -1;
		currentRow = null;
	}
}
