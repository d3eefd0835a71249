/*
 * Exposes a segment definition as an MVMessage. Message items and match-list entries are created
 * on first request from the definition's children and patterns and cached in arrays sized at
 * construction from count and patternCount. Both index accessors check bounds before touching the
 * cache, and the name lookup goes through the index accessor so it shares that cache.
 */
package com.aldazo.symphonia3;

final class MessageAdapter implements MVMessage
{
	private MessageSetImpl		messageSet;
	private SegmentDef			definition;
	private MessageItemImpl[]	items;
	private MatchEntryAdapter[]	matchEntries;

	private final MessageItemImpl createItem( int index )
	{
		return new MessageItemImpl( messageSet, definition.children[index] );
	}

	private final MatchEntryAdapter createMatchEntry( int index )
	{
		return new MatchEntryAdapter( definition.patterns[index] );
	}

	MessageAdapter( MessageSetImpl messageSet, SegmentDef definition )
	{
		this.messageSet = messageSet;
		this.definition = definition;

		items = new MessageItemImpl[this.definition.count];
		matchEntries = new MatchEntryAdapter[this.definition.patternCount];
	}

	public final String getName()
	{
		return definition.name;
	}

	public final String getMessageSetName()
	{
		return messageSet.getName();
	}

	public final int getMetaType()
	{
		return 4;
	}

	public final int getMessageItemCount()
	{
		return definition.count;
	}

	public final MVMessageItem getMessageItem( int x )
	{
		if ( x < 0 )
			throw new BadParameterException( "Specified index " + x + " is less than zero" );
		if ( x >= definition.count )
			throw new BadParameterException( "Specified index " + x + " is too high" );

		// Each item is built once per index and returned unchanged afterwards.
		if ( null == items[x] )
			items[x] = createItem( x );

		return items[x];
	}

	public final MVMessageItem getMessageItem( String item )
	{
		if ( null == item || item.length() == 0 )
			throw new BadParameterException( "Specified name is null or empty" );

		// Case-insensitive linear scan over the children; the first match wins and an absent name
		// throws.
		for ( int i = 0 ; i < definition.count ; i++ )
		{
			if ( definition.children[i].name.equalsIgnoreCase( item ) )
				return getMessageItem( i );
		}

		throw new BadParameterException( "Message item " + item + " was not found in message" );
	}

	public final int getMatchListEntryCount()
	{
		return definition.patternCount;
	}

	public final MVMatchListEntry getMatchListEntry( int index )
	{
		if ( index < 0 )
			throw new BadParameterException( "Specified index " + index + " is less than zero" );
		if ( index >= definition.patternCount )
			throw new BadParameterException( "Specified index " + index + " is too high" );

		// Each entry wraps the pattern segment at the same index and is created once.
		if ( null == matchEntries[index] )
			matchEntries[index] = createMatchEntry( index );

		return matchEntries[index];
	}
};
