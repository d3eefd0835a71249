/*
 * Keeps scheduled datasources in a linked list sorted by ascending next run time, so the earliest
 * due entry is at the head and first and removeFirst return null when the list is empty.
 */
package com.ixtero.forms.engine.retrieval.datasource;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

class RefreshQueue {
	private final List entries = new LinkedList( );
	
	private RefreshQueue( ) {
	}

	/**
	 * Only reachable by callers holding an AccessMarker.
	 */
	RefreshQueue( AccessMarker m ) {
		this( );
	}
	
	public void add( ScheduledDatasource scheduled ) {
		ListIterator i = entries.listIterator( );
		while( i.hasNext( ) ) {
			// Inserts before the first entry with a strictly later run time, so entries with equal
			// times stay in insertion order; previous steps back so add places it before that
			// entry.
			if( scheduled.isLessThan( ( ScheduledDatasource )i.next( ) ) ) {
				i.previous( );
				i.add( scheduled );
				return;
			}
		}
		
		entries.add( scheduled );
	}
	
	public ScheduledDatasource find( String datasourceId ) {
		ListIterator i = entries.listIterator( );
		while( i.hasNext( ) ) {
			ScheduledDatasource scheduled = ( ScheduledDatasource )i.next( );
			if( scheduled.getDatasource( ).getId( ).equals( datasourceId ) ) {
				// The match is taken out of the queue, so a caller must add it back to keep it
				// scheduled.
				i.remove( );
				return scheduled;
			}
		}
		
		return null;
	}
	
	public ScheduledDatasource first( ) {
		if( isEmpty( ) ) {
			return null;
		}
		return ( ScheduledDatasource )entries.get( 0 );
	}
	
	public ScheduledDatasource removeFirst( ) {
		if( isEmpty( ) ) {
			return null;
		}
		return ( ScheduledDatasource )entries.remove( 0 );
	}
	
	public boolean isEmpty( ) {
		return entries.isEmpty( );
	}
}
