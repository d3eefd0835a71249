/*
 * Pairs a cached datasource with its refresh period and the next time it is due, which
 * RefreshQueue sorts by.
 */
package com.ixtero.forms.engine.retrieval.datasource;

import com.ixtero.forms.engine.retrieval.datasource.tabular.CachedDatasource;

class ScheduledDatasource {
	private final CachedDatasource datasource;
	private final RefreshPeriod refreshPeriod;
	/**
	 * Stays 0 until calculateNextRunTime is called, so an entry queued before that sorts ahead of
	 * any scheduled one.
	 */
	private long nextRunTime;
	
	public ScheduledDatasource( RefreshPeriod period, CachedDatasource datasource ) {
		this.datasource = datasource;
		this.refreshPeriod = period;
	}
	
	public CachedDatasource getDatasource( ) {
		return datasource;
	}
	
	public long getNextRunTime( ) {
		return nextRunTime;
	}
	
	public void calculateNextRunTime( ) {
		 nextRunTime = refreshPeriod.calculateNextRunTime( );
	}
	
	public boolean isLessThan( ScheduledDatasource other ) {
		// Strict comparison, so equal run times compare as not less.
		return nextRunTime < other.getNextRunTime( );
	}
}
