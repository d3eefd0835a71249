/*
 * Holds the repeated values of one field definition as a growable array of child elements and
 * parses, renders and validates them as a group. applyRuleTo reads repeats from the input through
 * the shared BitWriter cursor and appends one child per repeat, handing each captured piece to
 * that child. checkRulesWith writes the children back out, joined by the repeat separator or
 * padded up to maxRepeat. validateInto checks the count against minRepeat and maxRepeat and then
 * recurses into the children. Edits call invalidateChildren and updateRange so children are reset
 * and the parent is told. Serialization stores kind, count and children, and attach later restores
 * the cursor from the new parent.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.StringUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A field element whose value is a list of repeated children; getNodeType reports 2 for it, and
 * resolveData tests for that value on the type field to tell a repeat from a single field.
 */
final class RepeatElement extends BaseField
{
	/**
	 * Number of used slots in children; slots from count upward are null or stale, so every loop
	 * is bounded by count and not by children.length.
	 */
	private int count;
	/**
	 * Null until the first append, then capacity 10, doubled whenever full; removeAllElements sets
	 * it back to null.
	 */
	private BaseField[] children;
	/**
	 * Passed to each new child and used as the slot number in cursor.isOpen(kind) when parsing; it
	 * is a byte so writeExternal can store it with writeByte.
	 */
	private byte kind;
	/**
	 * Writer holding separator state, handed on to CompositeElement and ArrayField children;
	 * clearSeparatorValues and attach replace it.
	 */
	protected BitWriter cursor;

	RepeatElement( SegmentDef fileCursor, FieldDef segCursor, BitWriter fieldCursor, int pKind, AbstractMessageElement pParent, int idx, ResolvedReference pTempRestrictions )
	{
		// With definition kind 11 the type is resolved for index 0; count is still 0 here, so
		// resolveData builds a fresh ResolvedReference instead of reading a child.
		super( pParent, idx, segCursor, pTempRestrictions );
		cursor = fieldCursor;
		count = 0;
		children = null;
		kind = (byte)pKind;
		if( 11 == segCursor.kind )
		{
			resolveData( 0 );
		}
	}

	/**
	 * Leaves every field at its default; readExternal fills kind, count and children, and attach
	 * supplies the cursor.
	 */
	public RepeatElement()
	{}

	final BitWriter getSeparators()
	{
		return cursor;
	}

	final void clearSeparatorValues( BitWriter fieldCursor )
	{
		// Pushes the same writer into every non-null child so the whole subtree shares one
		// separator state.
		cursor = fieldCursor;
		for( int i = 0; i < count; i++ )
			if( children[i] != null )
				children[i].clearSeparatorValues( fieldCursor );
	}

	final String getStoredValue()
	{
		// For a computed value, rawValue is converted once through the context converter and
		// cached in vals.text, with flag bit 0 set so later calls reuse it; without a context the
		// format is returned and nothing is cached.
		if( getSchema().hasComputedValue )
		{
			FieldBase$InstValues vals = getInstValues();
			// bit 0 of the flags marks an already converted value
			if( (vals.flags & 0x1) == 0 )
			{
				if( segment.getContext() == null )
					return getSchema().getFormat();
				vals.text = (segment.getContext().converter.convert( vals.rawValue, 0 ));
				vals.flags |= 0x1;
			}
			return vals.text;
		}
		return getSchema().getFormat();
	}

	public final String getValue()
	{
		return getEncodedValue();
	}

	public final void setValue( String pValue )
	{
		setEncodedValue( pValue );
	}

	public final void setValue( byte[] pValue )
	{
		throw new IllegalOperationException( "setValue(byte[]) can only be called on primitive binary fields" );
	}

	final StringBuffer renderWith( boolean space )
	{
		// Renders into a fresh writer from the context; getLabel passes space true as pIsRule1,
		// which skips the missing-field text and the padding, while encodeBuffer passes false.
		BitWriter cur = createWriter( segment.getContext2() );

		cur.resetOutput();

		// If there is only one element, designate it as a singleton.
		checkRulesWith( (count == 1), cur, space, null );

		return cur.getOutputBuffer();
	}

	public final StringBuffer encodeBuffer()
	{
		return renderWith( false );
	}

	final String getLabel()
	{
		return renderWith( true ).toString();
	}

	// sets the cursor for further processing
	//
	final boolean checkRulesWith( boolean pSingleton, BitWriter cu, boolean pIsRule1, int[] pInstanceNumbers )
	{
		// Output is chosen in order: the slot 2 null text when null; the stored missing-field text
		// when empty and demanded; the children joined by separators when slot 1 is open;
		// otherwise children up to maxRepeat plus padding. Only the missing-field branch can
		// return false, when its text is empty.
		if( isNull() && cu.isOpen( 2 ) )
		{
			cu.appendText( cu.getSlotText( 2 ) );
			return true;
		}
		else if( isEmpty() && ! pIsRule1 && (isRequired() || getSchema().file.owner.isFlagOne() || (getSchema().file.owner.isFlagTwo() && (segment == parent) && segment.evaluateChildRule( index ))) )
		{
			String missingFieldOutputValue = getStoredValue();
			cu.appendText( missingFieldOutputValue );
			return missingFieldOutputValue.length() == 0 ? false : true;
		}

		// If there are separators, output them
		if( cu.isOpen( 1 ) )
		{
			// Three children write mask 16, child, 112, child, 112, child, then 64; zero children
			// write just 16 and 64.
			cu.pushSeparatorWithMask( 16, 1 );

			// A child is rendered as a singleton only when the caller asked for it and exactly one
			// child exists.
			boolean makeSingleton = pSingleton && (count == 1);

			for( int i = 0; i < count; i++ )
			{
				if( i != 0 )
				{
					cu.pushSeparatorWithMask( 112, 1 );
				}

				children[i].checkRulesWith( makeSingleton, cu, pIsRule1, pInstanceNumbers );
			}

			cu.pushSeparatorWithMask( 64, 1 );

			return true;
		}

		// Without a repeat separator output is capped: count 5 with maxRepeat 3 gives me 3, so
		// only children 0 to 2 are written.
		int me = Math.min( count, getSchema().maxRepeat );

		for( int i = 0; i < me; i++ )
			children[i].checkRulesWith( false, cu, pIsRule1, pInstanceNumbers );

		// May have to add some elements that are missing.
		if( me < getSchema().maxRepeat && ! pIsRule1 )
		{
			AbstractMessageElement empty = null;
			if( getSchema().repeatType == 1 )
			{
				empty = new CompositeElement( segment.getContext2(), getSchema(), cu, kind, this, count, null );
			}
			else if( getSchema().isTyped() )
			{
				empty = createChild( count );
			}
			else
			{
				empty = new TextElement( segment.getContext2(), getSchema(), kind, this, count, null );
			}

			for( int i = me; i < getSchema().maxRepeat; i++ )
				empty.checkRulesWith( false, cu, false, pInstanceNumbers );
			return true;
		}
		return true;
	}

	public final String setEncodedValue( String pValue )
	{
		// Children are cleared first, so a null or empty string leaves the repeat empty; otherwise
		// the string is parsed by applyRuleTo and the cursor's current text after parsing is
		// returned.
		invalidateChildren();
		setEmpty();

		if( pValue != null && pValue.length() != 0 )
		{
			TextCursor dataCursor = new TextCursor( pValue );
			ValidationErrorMap instructionCursor = new ValidationErrorMap();
			applyRuleTo( dataCursor, instructionCursor, new Options() );
			return dataCursor.getCurrent();
		}
		return pValue;
	}

	final StringBuffer appendPath( StringBuffer buf )
	{
		buf.append( getPath() );
		return buf;
	}

	protected final boolean appendPathSegment( StringBuffer sb )
	{
		// Builds the parent path first, then adds a slash only if the parent wrote something, then
		// this field's name; the result reports whether the segment has a context.
		parent.appendPath( sb );
		// Separate path elements with a slash
		if( sb.length() > 0 )
			sb.append( '/' );
		sb.append( getName() );
		return segment.getContext() != null;
	}

	public final String getName()
	{
		return getSchema().name;
	}

	public final int getNodeType()
	{
		return 2;
	}

	// A repeat is null when it holds a single element that is null.
	public final boolean isNull()
	{
		// A null repeat is exactly one child that is itself null, the shape setNull creates.
		if( count == 1 && children[0].isNull() )
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets the content of this field element to null.
	 */
	public final void setNull()
	{
		// Builds the single null child that isNull looks for.
		removeAllElements();
		appendElement().setNull();
		invalidateChildren();
		updateRange( -1, -1, true );
	}

	public final boolean isEmpty()
	{
		// Also true when count is 0; one non-empty child makes the whole repeat non-empty.
		for( int i = 0; i < count; i++ )
		{
			if( ! children[i].isEmpty() )
				return false;
		}
		return true;
	}

	public final void setEmpty()
	{
		removeAllElements();
		invalidateChildren();
		updateRange( -1, -1, true );
	}

	public final boolean isPresent()
	{
		return ! isEmpty();
	}

	public final MessageElement Clone()
	{
		// Restrictions are copied into a new ResolvedReference so the clone can change them on its
		// own; each child is rebuilt via attach with the clone as its parent.
		ResolvedReference clonedRestrictions = getRestrictions();
		if( clonedRestrictions != null )
			clonedRestrictions = new ResolvedReference( clonedRestrictions );

		RepeatElement clonedRepeat = new RepeatElement( segment.getContext2(), getSchema(), cursor, kind, parent, index, clonedRestrictions );
		// The array is sized exactly to count, so the clone's next append doubles it, or allocates
		// 10 if count is 0.
		clonedRepeat.children = new BaseField[count];
		clonedRepeat.count = count;
		for( int i = 0; i < count; i++ )
		{
			clonedRepeat.children[i] = (BaseField)children[i].attach( clonedRepeat );
		}

		return clonedRepeat;
	}

	final AbstractMessageElement attach( AbstractMessageElement pParent )
	{
		ResolvedReference clonedRestrictions = getRestrictions();
		if( clonedRestrictions != null )
			clonedRestrictions = new ResolvedReference( clonedRestrictions );

		// Like Clone, but separators come from the new parent and pParent becomes the parent.
		RepeatElement clonedRepeat = new RepeatElement( segment.getContext2(), getSchema(), pParent.getSeparators(), kind, pParent, index, clonedRestrictions );
		clonedRepeat.children = new BaseField[count];
		clonedRepeat.count = count;
		for( int i = 0; i < count; i++ )
		{
			clonedRepeat.children[i] = (BaseField)children[i].attach( clonedRepeat );
		}

		return clonedRepeat;
	}

	// ------------------------------------------------------------
	// Returns a collection of error messages. If the collection is
	// empty it is valid.
	// ------------------------------------------------------------
	public final ValidationErrorCollection validate()
	{
		return collectValidation( true );
	}

	// ----------------------------------------------------------
	// This will never include warnings.
	//
	// ----------------------------------------------------------
	public final ValidationErrorCollection validateWithErrorsOnly()
	{
		return collectValidation( false );
	}

	public final ValidationErrorCollection collectValidation( boolean pLog )
	{
		BitWriter cu = createWriter( segment.getContext2() );
		ValidationErrorCollection list = new ValidationErrorCollection();
		// The first-pass flag is true when the element has not been changed.
		validateInto( cu, list, pLog, ! isChanged() );
		return list;
	}

	final void validateInto( BitWriter cu, ValidationErrorCollection list, boolean pLog, boolean pFirstPass )
	{
		if( count < getSchema().minRepeat )
		{
			// An error is recorded when the disposition is 0, or 2 with pLog set;
			// validateWithErrorsOnly passes false, so disposition 2 entries are dropped there.
			int disposition = cu.getErrorCode( ErrorCodes.NotEnoughRepeatsError );
			if( 0 == disposition || 2 == disposition && pLog )
				list.add( new ValidationError( getPath(), "Not enough repeats: " + count + " < " + getSchema().minRepeat, ErrorCodes.NotEnoughRepeatsError, segment.getSegmentNumber(), getNumericalPath(), disposition ) );
		}

		// A maxRepeat of 0 counts as no upper limit here.
		if( count > getSchema().maxRepeat && getSchema().maxRepeat != 0 )
		{
			int disposition = cu.getErrorCode( ErrorCodes.TooManyRepeatsError );
			if( 0 == disposition || 2 == disposition && pLog )
				list.add( new ValidationError( getPath(), "Too many repeats: " + count + " > " + getSchema().maxRepeat, ErrorCodes.TooManyRepeatsError, segment.getSegmentNumber(), getNumericalPath(), disposition ) );
		}

		// In tag output without delimiters and with no repeat separator slot open, an entry is
		// added unless the parent is a TaggedSegmentImpl.
		boolean isTag = (cu.canEndTag() && ! cu.hasDelimiters());
		if( ! cu.isOpen( 1 ) && isTag)
		{
			if(!(parent instanceof TaggedSegmentImpl))
			{
				int disposition = cu.getErrorCode( ErrorCodes.ReqdFieldMissingError );
				if( 0 == disposition || 2 == disposition && pLog )
					list.add( new ValidationError( getPath(), "Repeat separator not defined, only first item will be output", ErrorCodes.RepeatSepNotDefinedError, segment.getSegmentNumber(), getNumericalPath(), disposition ) );
			}
		}

		for( int i = 0; i < count; i++ )
		{
			// Children are validated after this element's own count checks, so their entries
			// follow in the list.
			children[i].validateInto( cu, list, pLog, pFirstPass );
		}
	}

	public final int getElementCount()
	{
		return count;
	}

	public final MessageElement getElementAt( int pIndex )
	{
		// Valid indexes run from 0 to count minus 1.
		if( pIndex < 0 )
			throw new BadParameterException( "Specified index " + pIndex + " is less than zero" );
		if( pIndex >= count )
			throw new BadParameterException( "Specified index " + pIndex + " is too high" );
		return children[pIndex];
	}

	public final MessageElement getElementAt( String pIdx )
	{
		if( null == pIdx || pIdx.length() == 0 )
			throw new BadParameterException( "Specified path is null or empty" );

		String subpath = "";

		// "(parent)" is stripped with one following separator character and the rest is resolved
		// on the parent; "(parent)" alone, or with a single trailing character, returns the parent
		// itself.
		if( null != parent && pIdx.startsWith( "(parent)" ) )
		{
			if( pIdx.length() > ("(parent)".length() + 1) )
			{
				subpath = pIdx.substring( "(parent)".length() + 1 );
				return parent.getElementAt( subpath );
			}
			else
			{
				return parent;
			}
		}

		// Otherwise the path is "[n]" with an optional subpath after the first '.' or '/'
		// following the bracket; "[2]/Name" gives number "2" and subpath "Name", resolved on child
		// 2.
		if( pIdx.charAt( 0 ) != '[' )
			throw new BadParameterException( "Index not found in path " + pIdx + " as there it does not begin with a square bracket" );

		// find first occurence of ']'
		String expr = pIdx.substring( 1 );
		int delimiter = expr.indexOf( "]" );
		if( delimiter == -1 )
		{
			throw new BadParameterException( "Specified index " + expr + " is missing closing square bracket" );
		}

		String number = expr.substring( 0, delimiter );

		// delimiter can be either a slash or a period
		delimiter = StringUtils.findFirstOf( expr, "./", (delimiter + 1) );

		if( delimiter != -1 )
			subpath = expr.substring( delimiter + 1 );
		try
		{
			int idx = (Integer.valueOf( number )).intValue();
			if( subpath.equals( "" ) )
			{
				MessageElement elt = getElementAt( idx );
				return elt;
			}
			else
			{
				MessageElement elt = getElementAt( idx );
				return elt.getElementAt( subpath );
			}
		}
		catch( NumberFormatException nfe )
		{
			// Any non-numeric index text, such as "*", ends here.
			throw new BadParameterException( "Repeat index not a number" );
		}
	}

	public final ElementCollection getElementCollection( String pPath )
	{
		MessageElement elt = null;

		if( null == pPath || pPath.length() == 0 )
			throw new BadParameterException( "Specified path is null or empty" );

		if( pPath.charAt( 0 ) != '[' )
			throw new BadParameterException( "Index not found in path " + pPath + " as there it does not begin with a square bracket" );

		String subpath = "";
		// find first occurence of ']'
		String expr = pPath.substring( 1 );
		int delimiter = expr.indexOf( "]" );
		if( delimiter == -1 )
		{
			throw new BadParameterException( "Specified index " + expr + " is missing closing square bracket" );
		}

		String number = expr.substring( 0, delimiter );
		delimiter = StringUtils.findFirstOf( expr, "./", (delimiter + 1) );
		if( delimiter != -1 )
			subpath = expr.substring( delimiter + 1 );

		ElementCollection elements = new ElementCollection();

		// collect all fields beneath
		if( number.equals( "*" ) )
		{
			for( int i = 0; i < count; i++ )
			{
				if( subpath.equals( "" ) )
				{
					elt = getElementAt( i );
					elements.add( elt );
				}
				else
				{
					elt = getElementAt( i );
					elements.addAll( elt.getElementCollection( subpath ) );
				}
			}
		}
		else
		{
			int idx = (Integer.valueOf( number )).intValue();
			if( subpath.equals( "" ) )
			{
				elt = getElementAt( idx );
				elements.add( elt );
			}
			else
			{
				elt = getElementAt( idx );
				return elt.getElementCollection( subpath );
			}
		}

		return elements;
	}

	public final void removeElementAt( int pIndex )
	{
		int entry = pIndex;
		// Later children shift down one slot and are reinitialized; with count 4, removing 1 moves
		// children 2 and 3 to slots 1 and 2, nulls slot 3 and leaves count 3.
		for( int next = pIndex + 1; next < count; next++ )
		{
			children[next].initialize();
			children[next - 1] = children[next];
		}

		children[--count] = null;

		// renumber the elements that moved down
		switch( getSchema().repeatType )
		{
		// The casts assume repeatType 0 children are AbstractField and repeatType 1 children are
		// CompositeElement; other repeat types keep their old indexes.
		case 0:
			for( ; pIndex < count; pIndex++ )
			{
				((AbstractField)children[pIndex]).index = pIndex;
			}
			break;

		case 1:
			for( ; pIndex < count; pIndex++ )
			{
				((CompositeElement)children[pIndex]).index = pIndex;
			}
			break;

		default:
		}

		updateRange( entry, -1, true );
		// For kind 11 simple repeats each shifted child is rebuilt, because its type comes from
		// the type field's entry at its new index.
		if( 0 == getSchema().repeatType && 11 == getSchema().kind )
		{
			for( int i = entry; i < count; i++ )
				refreshElement( i );
		}

		invalidateChildren();
	}

	public final void removeAllElements()
	{
		// After count drops to 0, invalidateChildren has nothing to reset; updateRange still tells
		// the parent.
		if( children != null )
		{
			children = null;
			count = 0;
		}
		invalidateChildren();
		updateRange( -1, -1, true );
	}

	public final MessageElement appendElement()
	{
		BaseField pNew = null;

		// repeatType 0 builds a typed child via createChild or a TextElement, 1 builds a
		// CompositeElement; for any other type pNew stays null and a null slot is still stored.
		switch( getSchema().repeatType )
		{
		case 0:
			if( getSchema().isTyped() )
			{
				pNew = createChild( count );
			}
			else
			{
				pNew = new TextElement( segment.getContext2(), getSchema(), kind, this, count, null );
			}
			break;

		case 1:
			pNew = new CompositeElement( segment.getContext2(), getSchema(), cursor, kind, this, count, null );
			break;

		}

		// A new array of 10 is made whenever count is 0, even if an old array exists; the 11th
		// append grows it to 20.
		if( 0 == count )
			children = new BaseField[10];
		else if( count == children.length )
		{
			BaseField[] tarray = new BaseField[children.length * 2];
			System.arraycopy( children, 0, tarray, 0, children.length );
			children = tarray;
		}
		children[count++] = pNew;
		invalidateChildren();

		return pNew;
	}

	public final MetaData getMetaData()
	{
		FieldBase$FieldData data = getFieldData();
		// Metadata is built once and cached in the field data; later calls return the same object.
		if( null == data.meta )
		{
			data.meta = new MetaData();
			data.meta.type = 0;
			data.meta.name = getSchema().name;
			data.meta.numChildren = 0;
			data.meta.minLength = getMinItems();
			data.meta.maxLength = getMaxItems();
			data.meta.minRepeat = getSchema().minRepeat;
			data.meta.maxRepeat = getSchema().maxRepeat;
			data.meta.required = isRequired();
			data.meta.hidden = isHidden();
			data.meta.choiceGroup = false;
			data.meta.pMetaElement = getSchema().metaElement;
			switch( getSchema().repeatType )
			{
			case 0:
				data.meta.type = 0;
				data.meta.dataType = getSchema().getDataType();
				break;

			case 1:
				data.meta.type = 1;
				data.meta.dataType = -1;
				break;
			}

			// For kind 11 a copy of the composite metadata is initialized with this element's
			// restrictions so the schema's shared object is not changed.
			if( 11 == getSchema().kind )
			{
				CompositeAdapter fieldMeta = (CompositeAdapter)getSchema().metaElement;
				fieldMeta = fieldMeta.copy();
				fieldMeta.initComposite( getRestrictions() );
				data.meta.pMetaElement = fieldMeta;
			}
			else
			{
				// Otherwise the index path is walked from the segment metadata: every index but
				// the last descends into a composite and the last gives the field metadata. A
				// lookup failure leaves the schema's metaElement in place.
				IntList idx = getIndexes();
				MVSegment msgMeta = (MVSegment)segment.getMetaData().pMetaElement;

				try
				{
					MVComposite compMeta = null;
					MVField fieldMeta = null;
					for( int i = 0, size = idx.size(); i < size; i++ )
					{
						fieldMeta = null;
						if( null == compMeta )
							fieldMeta = msgMeta.getField( idx.item( i ) );
						else
							fieldMeta = compMeta.getField( idx.item( i ) );
						if( i == (size - 1) )
							data.meta.pMetaElement = fieldMeta;
						else
							compMeta = fieldMeta.getComposite();
					}
				}
				catch( BadParameterException e )
				{}
				catch( IllegalOperationException e )
				{}
			}
		}
		return data.meta;
	}

	public final MessageElement appendElement( String pValue )
	{
		throw new IllegalOperationException( "appendElement(String) can only be called on messaage sets" );
	}

	final boolean rejectInternal( AbstractSegment pRestrictions, int pError )
	{
		// Internal segment operations are not supported on a repeat and throw.
		throw new IllegalOperationException( "Internal error" );
	}

	final boolean matchesIndexes( IntList pIndexes, int pNumberToSkip )
	{
		throw new IllegalOperationException( "Internal error" );
	}

	public final MessageElement getParent()
	{
		return parent;
	}

	final boolean hasIndex( int num )
	{
		// A repeat accepts any index.
		return true;
	}

	final boolean applyRuleTo( ParseInput pCursor, ValidationErrorMap pInstruction, Options pBufferStack )
	{
		boolean matched = false;

		// The level entered here is left by popStack at the end, so each exit path must reach it.
		cursor.enter( 1, "", false );
		// Start markers apply only to repeatType 0, and end markers also need an extended file
		// definition.
		boolean startMarkers = getSchema().repeatType == 0;
		boolean hasMarkers = startMarkers && getSchema().file.extended;

		// Children parse with their own Options, not the caller's.
		Options localBufferStack = new Options();

		// With no repeat separator up to maxRepeat repeats are read, stopping early when
		// matchesNext succeeds; maxRepeat 3 appends at most 3 children.
		if( ! cursor.isOpen( 1 ) )
		{
			// no repeat separator: read up to the maximum number of repeats
			for( int i = 0; i < getSchema().maxRepeat; i++ )
			{
				String capture = null;

				if( getSchema().isTyped() )
					capture = parseValue( pCursor, getMaxItems(), startMarkers, hasMarkers );
				else
				{
					if( ! cursor.isOpen( kind ) )
						capture = cursor.matchOutput( pCursor, getMaxItems(), startMarkers, hasMarkers, null, null );
					else
						capture = cursor.matchOutput( pCursor, 0, startMarkers, hasMarkers, null, null );
				}

				// An element is appended even when nothing was captured.
				if( capture != null )
				{
					TextCursor dataCursor = new TextCursor( capture );
					((AbstractMessageElement)appendElement()).applyRuleTo( dataCursor, pInstruction, localBufferStack );
					matched = true;
				}
				else
				{
					// A blank position still gets an empty child, so count reflects positions and
					// not just values.
					appendElement();
				}

				// Time to break if no field cutoff
				if( cursor.matchesNext( pCursor ) )
					break;
			}
		}
		else
		{
			// With a separator the loop is not bounded by maxRepeat and goes on while the
			// separator text follows; a longer list is left for validateInto to report as too many
			// repeats.
			String seps = cursor.getSlotText( 1 );
			do
			{
				String capture = null;

				if( getSchema().isTyped() )
					capture = parseValue( pCursor, getMaxItems(), startMarkers, hasMarkers );
				else
				{
					if( ! cursor.isOpen( kind ) )
						capture = cursor.matchOutput( pCursor, getMaxItems(), startMarkers, hasMarkers, null, null );
					else
						capture = cursor.matchOutput( pCursor, 0, startMarkers, hasMarkers, null, null );
				}

				// An element is appended even when nothing was captured.
				if( capture != null )
				{
					TextCursor dataCursor = new TextCursor( capture );
					((AbstractMessageElement)appendElement()).applyRuleTo( dataCursor, pInstruction, localBufferStack );
					matched = true;
				}
				else
				{
					appendElement();
				}

				// continue only while another repeat separator follows
				if( 1 == cursor.getSeparatorMode() )
				{
					if( ! pCursor.matchPair( seps, "\r\n" ) )
						break;
					matched = true;
				}
				else
				{
					if( ! pCursor.startsWith( seps ) )
						break;
					matched = true;
				}

				// Time to break if no field cutoff
				if( cursor.matchesNext( pCursor ) )
					break;
			}
			while( true );
		}

		cursor.popStack();

		// Parsing reports the range with changed false, unlike edits, which pass true.
		updateRange( -1, -1, false );

		return matched;
	}

	// distinguish between composites, strongly typed, and primitives
	private final String parseValue( ParseInput pCursor, int pMaxLen, boolean pStartMarkers, boolean pEndMarkers )
	{
		String captured = null;
		FieldInfo ruleConfiguration = null;

		// 0: plain, 1: plain without markers, 2: primary rule, 3: rule configuration
		int parseType = 0;
		ResolvedReference pResets = null;

		// Kind 11 resolves the type for index count, the slot the next child will take; kind 10
		// uses the rule configuration; kind 9 uses the primary rule unless it is the first one.
		switch( getSchema().kind )
		{
		case 11:
			pResets = resolveData( count );
			parseType = pResets.getResultType();
			break;
		case 10:
			parseType = 3;
			break;
		case 9:
			if( ! getSchema().primaryRule.isFirst() )
			{
				parseType = 2;
			}
			break;
		}

		// PARSE
		if( 3 == parseType )
		{
			if( 11 == getSchema().kind )
			{
				ruleConfiguration = pResets.getRuleConfiguration();
			}
			else if( 10 == getSchema().kind )
			{
				ruleConfiguration = getSchema().ruleConfiguration;
			}

			// For a kind 9 rule configuration with a non-first primary rule the stack is saved and
			// marked present, and needToPop ensures it is restored only when saved.
			boolean needToPop = false;
			if( 9 == ruleConfiguration.getType() && ! ruleConfiguration.primaryRule.isFirst() )
			{
				cursor.saveStack();
				cursor.markPresent( ruleConfiguration.primaryRule.getPresent() );
				needToPop = true;
			}

			// The length limit applies only when the kind slot is not open; otherwise 0 is passed.
			if( ! cursor.isOpen( kind ) )
			{
				captured = cursor.matchOutput( pCursor, getMaxItems(), pStartMarkers, false, null, null );
			}
			else
			{
				captured = cursor.matchOutput( pCursor, 0, pStartMarkers, false, null, null );
			}
			if( needToPop )
			{
				cursor.restoreStack();
			}
		}
		else if( 2 == parseType )
		{
			SegmentHeader pPrimaryRule = null;
			if( 11 == getSchema().kind )
			{
				pPrimaryRule = pResets.getPrimaryRule();
			}
			else if( 9 == getSchema().kind )
			{
				pPrimaryRule = getSchema().primaryRule;
			}

			// Every primary-rule match is bracketed by saveStack and restoreStack; both of these
			// branches disable end markers.
			cursor.saveStack();
			cursor.markPresent( pPrimaryRule.getPresent() );
			if( ! cursor.isOpen( kind ) )
			{
				captured = cursor.matchOutput( pCursor, getMaxItems(), pStartMarkers, false, null, null );
			}
			else
			{
				captured = cursor.matchOutput( pCursor, 0, pStartMarkers, false, null, null );
			}
			cursor.restoreStack();
		}
		else
		{
			if( 1 == parseType )
			{
				// Type 1 turns off both start and end markers.
				pStartMarkers = false;
				pEndMarkers = false;
			}

			if( ! cursor.isOpen( kind ) )
			{
				captured = cursor.matchOutput( pCursor, getMaxItems(), pStartMarkers, pEndMarkers, null, null );
			}
			else
			{
				captured = cursor.matchOutput( pCursor, 0, pStartMarkers, pEndMarkers, null, null );
			}
		}

		return captured;
	}

	final int findChildIndex( String pName, int pChild, boolean pGoodOrBad )
	{
		// Field counting is not supported on a repeat.
		throw new IllegalOperationException( "Cannot count fields" );
	}

	final int countSegments( boolean pBecomeDefault )
	{
		throw new IllegalOperationException( "Cannot count fields" );
	}

	final int countFields( boolean b )
	{
		throw new IllegalOperationException( "Cannot count fields" );
	}

	final int countRepeats( boolean b )
	{
		throw new IllegalOperationException( "Cannot count fields" );
	}

	final boolean hasRepeats()
	{
		// True whenever this element is attached to a parent.
		return (parent != null);
	}

	final StringBuffer appendEncoded( StringBuffer sb )
	{
		// The numeric path is 1-based: index 2 under a parent path "3.1" gives "3.1.3".
		parent.appendEncoded( sb );
		// Separate path elements with a dot
		if( sb.length() > 0 )
		{
			sb.append( '.' );
		}
		sb.append( index + 1 );
		return sb;
	}

	final void applyRules( SegmentDef pCursor )
	{
		// Null slots are skipped.
		for( int i = 0; i < count; i++ )
			if( children[i] != null )
				children[i].applyRules( pCursor );
	}

	public final byte[] getBinaryValue()
	{
		throw new IllegalOperationException( "getBinaryValue() can only be called on primitive binary fields" );
	}

	final public int getSegmentNumber()
	{
		return segment.getSegmentNumber();
	}

	final public int getSegmentNumberInMessage()
	{
		return segment.getSegmentNumberInMessage();
	}

	protected final void invalidateChildren()
	{
		// Bounded by count, so it must be called after count is updated.
		for( int i = 0; i < count; i++ )
			if( null != children[i] )
				children[i].initialize();
	}

	final boolean getFlagAt( int pField )
	{
		// pField must be less than children.length.
		return children[pField] != null;
	}

	final boolean isIndexValid( int pIndex )
	{
		// These look up the segment value by this repeat's own index.
		return segment.isIndexValid( index );
	}

	final double getNumberAt( int pField )
	{
		return segment.getNumberAt( index );
	}

	final String getStringAt( int pField )
	{
		return segment.getStringAt( index );
	}

	private final BaseField createChild( int pCount )
	{
		// Kind 11 uses a per-index type when the schema is private and the shared restrictions
		// otherwise; kind 10 becomes an ArrayField; kind 9 a FormattedTextElement unless its
		// primary rule is first; other kinds a TextElement with null restrictions.
		int childType = getSchema().kind;
		// 0: simple, 1: composite, 2: primary rule, 3: block
		int kind_ = 0;
		ResolvedReference pResets = null;

		switch( childType )
		{
		case 11:
			if( getSchema().isPrivate() )
				pResets = resolveData( pCount );
			else
				pResets = getRestrictions();
			kind_ = pResets.getResultType();
			break;
		case 10:
			kind_ = 3;
			break;
		case 9:
			if( ! getSchema().primaryRule.isFirst() )
			{
				kind_ = 2;
			}
			break;
		}

		BaseField child = null;

		SegmentDef file = segment.getContext2();
		// A result type outside 0 to 3 leaves child null.
		switch( kind_ )
		{
		case 0:
			child = new TextElement( file, getSchema(), kind, this, pCount, pResets );
			break;
		case 1:
			child = new CompositeElement( file, getSchema(), cursor, kind, this, pCount, pResets );
			break;
		case 2:
			child = new FormattedTextElement( file, getSchema(), kind, this, pCount, pResets );
			break;
		case 3:
			child = new ArrayField( getSchema(), cursor, kind, this, pCount, pResets );
			break;
		}

		return child;
	}

	// Appends the user data stored under the given key.
	public final boolean getUserData( String pItemRef, StringBuffer pData )
	{
		// The key name maps to an index through the owner and is looked up as an Integer key; an
		// unknown name, a missing map or a missing key returns false and leaves pData unchanged.
		int index = getSchema().file.owner.indexOfName( pItemRef );
		if( index != -1 && getSchema().userData != null )
		{
			if( getSchema().userData.containsKey( new Integer( index ) ) )
			{
				pData.append( (String)getSchema().userData.get( new Integer( index ) ) );
				return true;
			}
		}
		return false;
	}

	final void updateRange( int pFrom, int pTo, boolean pChanged )
	{
		// Forwards only when the schema propagates updates, passing this element's index and
		// pFrom; pTo is not passed on.
		if( getSchema().propagatesUpdates() )
			parent.updateRange( index, pFrom, pChanged );
	}

	private final ResolvedReference resolveData( int pIndex )
	{
		// The type comes from a sibling field in the parent. For a repeat type field the pIndex-th
		// value is used, or "" if it has fewer: with 2 type values, pIndex 2 resolves "".
		MessageElement pField = parent.getElementAt( getSchema().restrictionSource.getTypeField() );

		// metadata for this particular instance
		ResolvedReference pMeta = null;

		if( pIndex < count )
		{
			if( null != children[pIndex] )
			{
				pMeta = children[pIndex].getRestrictions();
			}
		}

		// An existing child's restrictions are reused and resolved in place; a fresh one is built
		// only when none exists.
		if( pMeta == null )
			pMeta = new ResolvedReference( getSchema().restrictionSource );

		String type = null;
		if( 2 == pField.getNodeType() )
		{
			if( pField.getElementCount() > pIndex )
				type = pField.getElementAt( pIndex ).getValue();
			else
				type = "";
		}
		else
		{
			type = pField.getValue();
		}

		pMeta.resolve( type, getSchema().file );
		return pMeta;
	}

	final void refreshElement( int pElement )
	{
		// The value is read as text, the child is replaced by a new one of the type now chosen for
		// its slot, and the text is set again.
		String value = children[pElement].getValue();

		children[pElement] = null;

		children[pElement] = createChild( pElement );

		children[pElement].setValue( value );
	}

	final MessageSetDef getSegmentDef()
	{
		return getSchema().file;
	}

	final void collectErrors( ValidationErrorMap pErrors )
	{
		// Adds itself before its children, a depth-first pre-order.
		pErrors.add( this );
		for( int i = 0; i < count; i++ )
			if( null != children[i] )
				children[i].collectErrors( pErrors );
	}

	public final void writeExternal( ObjectOutput out ) throws IOException
	{
		// Order is base, kind, count, then children; readExternal reads the same order. The cursor
		// is not written; attach supplies it.
		super.writeExternal( out );
		out.writeByte( kind );
		out.writeInt( count );
		for( int i = 0; i < count; i++ )
			out.writeObject( children[i] );
	}

	public final void readExternal( ObjectInput in )
	throws IOException, ClassNotFoundException
	{
		super.readExternal( in );
		kind = in.readByte();
		count = in.readInt();
		// The array is sized exactly to count, so the next append doubles it.
		children = new BaseField[count];
		for( int i = 0; i < count; i++ )
			children[i] = (BaseField)in.readObject();
	}

	final void attach( PcfDocument pRoot, FieldDef pSegDef, AbstractMessageElement pParent, int pIndex )
	{
		// Rebinds the base and cursor from the new parent, then each child with this repeat as
		// parent and its slot as index.
		super.attach( pRoot, pSegDef, pParent, pIndex );
		cursor = pParent.getSeparators();
		for( int i = 0; i < count; i++ )
			if( children[i] != null )
				children[i].attach( pRoot, pSegDef, this, i );
	}

}
