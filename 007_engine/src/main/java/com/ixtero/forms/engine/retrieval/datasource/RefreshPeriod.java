/*
 * Turns a configured refresh period string into milliseconds, rejecting anything under 100 ms, and
 * adds that period to the current clock time to give a next run time.
 */
package com.ixtero.forms.engine.retrieval.datasource;

import com.ixtero.forms.api.configuration.ConfigurationException;

class RefreshPeriod {
	private final long periodMillis;
	
	public RefreshPeriod( String period ) throws ConfigurationException {
		try {
			// Text before the first space is the quantity; with no space at all the whole string
			// counts as seconds, so "30" gives 30000.
			int index = period.indexOf( ' ' );
			if( index < 0 ) {
				periodMillis = Long.parseLong( period ) * 1000;
			}
			else {
				long quantity = Long.parseLong( period.substring( 0, index ) );
				String units = period.substring( index + 1 );
				// Units match by prefix, so "minute" and "minutes" both work; "5 minutes" gives 5
				// * 1000 * 60 = 300000.
				if( units.startsWith( "milli" ) ) {
					periodMillis = quantity;
				}
				else if( units.startsWith( "second" ) ) {
					periodMillis = quantity * 1000;
				}
				else if( units.startsWith( "minute" ) ) {
					periodMillis = quantity * 1000 * 60;
				}
				else if( units.startsWith( "hour" ) ) {
					periodMillis = quantity * 1000 * 60 * 60;
				}
				else if( units.startsWith( "day" ) ) {
					periodMillis = quantity * 1000 * 60 * 60 * 24;
				}
				else {
					throw new ConfigurationException(
							"Error parsing refresh period '" + period + "'.  " +
							"The string was not in the expected format such as '10 seconds', '1 hour' or '5 minutes'." );
				}
			}
			// Checked after every branch, so "50 millis" and "0" both fail here.
			if( periodMillis < 100 ) {
				throw new ConfigurationException(
					"Invalid refresh period specified, the smallest valid refresh period is '100 millis'." );
			}
		}
		catch( NumberFormatException e ) {
			throw new ConfigurationException(
					"Error parsing refresh period '" + period + "'.  " +
					"The string was not in the expected format such as '1 hour' or '5 minutes'." );
		}
	}
	
	public long calculateNextRunTime( ) {
		return System.currentTimeMillis( ) + periodMillis;
	}
}
