/*
 * Presents one pattern segment as a match-list entry: its class name is the field path and its
 * pattern is the value.
 */
package com.aldazo.symphonia3;

final class MatchEntryAdapter implements MVMatchListEntry
{
	private PatternSegment	source;

	MatchEntryAdapter( PatternSegment segment )
	{
		source = segment;
	}

	public final String getFieldPath()
	{
		return source.getClassName();
	}

	public final String getValue()
	{
		return source.getPattern();
	}
};
