/*
 * Wraps a segment header that describes a custom primitive type as an MVCustom; the owning field
 * definition supplies only the message set name. Name and regular expression are copied out at
 * construction. Other answers are read from the header on each call, and character range views are
 * created lazily and cached by index.
 */
package com.aldazo.symphonia3;

import java.util.ArrayList;

final class CustomTypeAdapter implements MVCustom
{
	private SegmentHeader		definition;
	private FieldDef		fieldDef;
	private String				regularExpression;
	private String				name;
	private ArrayList			characterRanges;

	CustomTypeAdapter( FieldDef fieldDef, SegmentHeader definition )
	{
		characterRanges = new ArrayList();
		this.fieldDef = fieldDef;
		this.definition = definition;
		this.name = this.definition.getName();
		this.regularExpression = this.definition.getLabel();
	}

	public final String getName()
	{
		return name;
	}

	public final String getMessageSetName()
	{
		return fieldDef.file.name;
	}

	public final boolean[] getAllowedSeparators()
	{
		// Returns a copy, so callers cannot change the header's own array.
		boolean[] array = new boolean[definition.getPresent().length];
		System.arraycopy( definition.getPresent(), 0, array, 0, array.length );
		return array;
	}

	public final int getBaseType()
	{
		// Type codes 6, 7 and 8 collapse to 5, 12 becomes 1 and 13 becomes 3; any other code
		// passes through, so 7 yields 5 and 4 yields 4.
		int typeCode = definition.getTypeCode();
		if ( 6 == typeCode
				|| 7 == typeCode
				|| 8 == typeCode )
			return 5;
		else if ( 12 == typeCode )
			return 1;
		else if ( 13 == typeCode )
			return 3;
		else
			return typeCode;
	}

	public final int getMetaType()
	{
		return 0;
	}

	public final boolean doValidation()
	{
		return !definition.isLast();
	}

	public final boolean hasRegularExpression()
	{
		if ( regularExpression.length() == 0 )
			return false;

		return true;
	}

	public final String getRegularExpression()
	{
		return regularExpression;
	}

	public final boolean isUsingSpecialEscapeCharacters()
	{
		return definition.isExtended();
	}

	public final int getStartEscapeCharacter()
	{
		// Both escape accessors throw unless the header's extended flag is set.
		if ( !isUsingSpecialEscapeCharacters() )
			throw new IllegalOperationException( "Custom type does not use special escape characters" );

		return definition.getCharA();
	}

	public final int getEndEscapeCharacter()
	{
		if ( !isUsingSpecialEscapeCharacters() )
			throw new IllegalOperationException( "Custom type does not use special escape characters" );

		return definition.getCharB();
	}

	public final int getCharacterRangeCount()
	{
		CharacterRangeSet set;
		if ( null != ( set = definition.getSchema() ) )
			return set.getRangeCount();
		else
			return 0;
	}

	public final MVCharacterRange getCharacterRange( int index )
	{
		int count = getCharacterRangeCount();

		if ( index < 0 )
			throw new BadParameterException( "Specified index " + index + " is less than zero" );
		if ( index >= count )
			throw new BadParameterException( "Specified index " + index + " is too high" );

		// The cache list is padded with nulls up to the current range count so set(index) works;
		// with a count of 3, a first request for index 2 grows it to three nulls and fills only
		// the last.
		if ( characterRanges.size() < count )
		{
			characterRanges.ensureCapacity( count );
			while ( characterRanges.size() < count )
				characterRanges.add( null );
		}
		if ( null == characterRanges.get( index ) )
		{
			CharacterRangeSet set;
			set = definition.getSchema();

			characterRanges.set( index, new CharacterRangeView( set.getRange( index ) ) );
		}
		return (MVCharacterRange)characterRanges.get( index );
	}
};
