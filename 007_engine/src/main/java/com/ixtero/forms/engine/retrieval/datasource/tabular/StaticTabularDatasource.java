/*
 * Builds a fixed table from configuration: a required "columns" value lists the names, and values
 * "row1", "row2" and so on give the rows, all split by a separator that defaults to a comma. The
 * constructor rejects repeated column names and rows whose width differs from the column count,
 * storing each row as a map from column name to string value. Each query returns a new in-memory
 * connection over the stored column names and rows.
 */
package com.ixtero.forms.engine.retrieval.datasource.tabular;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.Parameter;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.engine.retrieval.datasource.DatasourceException;
import com.ixtero.forms.engine.retrieval.datasource.TabularDatasource;
import com.ixtero.forms.engine.retrieval.datasource.TabularDatasourceConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * A simple datasource that generates rows based on configuration values.
 */
public class StaticTabularDatasource implements TabularDatasource {
	private static final Parameter separatorParameter = new Parameter( "separator", "," );
	private static final RequiredParameter columnsParameter= new RequiredParameter( "columns" );
	private static final String rowPrefix = "row";
	public static final String KEY = "static-tabular";
	
	private static final Category log = Category.getInstance( StaticTabularDatasource.class );
	
	private final Set columnNames;
	private final List rows;
	
	private final String datasourceName;
	
	public StaticTabularDatasource( String datasourceName, ParameterSet configuration ) throws ConfigurationException {
		log.debug( "Initialising static tabular datasource..." );
		this.datasourceName = datasourceName;
		String separator = configuration.getProperty( separatorParameter );
		log.debug( "Using column separator '" + separator + "'" );
		String columnValue = configuration.getProperty( columnsParameter );
		log.debug( "Found columns value '" + columnValue + "'" );
		// a limit of -1 keeps trailing empty values
		String[] columnNames = columnValue.split( separator, -1 );
		this.columnNames = new HashSet( );
		log.debug( "Found " + columnNames.length + " columns." );
		for( int i = 0; i < columnNames.length; ++i ) {
			log.debug( "Found column name '" + columnNames[ i ] + "'" );
			this.columnNames.add( columnNames[ i ] );
		} 
		// A set drops repeats, so "a,b,a" yields 3 names but a set of 2 and is rejected; two empty
		// names count as a repeat too.
		if( columnNames.length != this.columnNames.size( ) ) {
			throw new ConfigurationException(
					"There was a repeated column name, all your column names must be unique in static tabular datasource '" +
					this.datasourceName + "'." );
		}
		
		rows = new ArrayList( );
		// Rows are numbered from 1 and the search stops at the first missing number, so with row1
		// and row3 set, row3 is never read.
		int rowIndex = 1;
		while( true ) {
			log.debug( "Looking for row '" + rowPrefix + rowIndex + "'" );
			String value = configuration.getProperty( new Parameter( rowPrefix + rowIndex ) );
			if( value == null ) {
				log.debug( "Row '" + rowPrefix + rowIndex + "' not found, stopping search" );
				break;
			}
			log.debug( "Row '" + rowPrefix + rowIndex + "' found, value was '" + value + "'" );
			String[] rowValues = value.split( separator, -1 );
			// Widths must match exactly: with columns "a,b", the row "1" has too few values and
			// "1,2,3" too many.
			if( columnNames.length > rowValues.length ) {
				throw new ConfigurationException(
						"Not enough values in row " + rowIndex + ".  There are " + columnNames.length +
						" columns in the table in static tabular datasource '" + this.datasourceName + "'." );
			}
			else if( columnNames.length < rowValues.length ) {
				throw new ConfigurationException(
						"Too many values in row " + rowIndex + ".  There are only " + columnNames.length +
						" columns in the table in static tabular datasource '" + this.datasourceName + "'." );
			}
			HashMap row = new HashMap( );
			for( int i = 0; i < rowValues.length; ++i ) {
				log.debug( "Found row value '" + rowValues[ i ] + "'" );
				// Values are paired with names by position, so in row "1,2" under columns "a,b", a
				// maps to "1" and b to "2".
				row.put( columnNames[ i ], rowValues[ i ] );
			}
			rows.add( row );
			++rowIndex;
		}
	}
	
	public TabularDatasourceConnection query( PipelineContext context ) throws DatasourceException, InterruptedException {
		// The connection copies the column set and row list, so callers cannot change this
		// datasource's stored table order or contents through them.
		return new InMemoryDatasourceConnection( datasourceName, columnNames, rows );
	}
}
