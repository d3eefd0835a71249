package com.ixtero.forms.engine.retrieval.datasource;

import java.util.Set;

public interface TabularDatasourceConnection {
	/**
	 * This sets the cursor to the next row or returns false if no more rows. 
	 */
	public boolean nextRow( ) throws DatasourceException;
	
	public int getColumnCount( ) throws DatasourceException;
	public Set getColumnNames( ) throws DatasourceException;
	public Object getColumn( String name ) throws DatasourceException;
	
	public void close( ) throws DatasourceException;
}
