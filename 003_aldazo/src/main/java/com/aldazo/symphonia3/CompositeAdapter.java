/*
 * Exposes a composite definition through MVComposite, creating a FieldAdapter for each field on
 * first request and caching it in fields. An adapter built with a parent record schema and path
 * gives each field that path plus its own index, so the field reads path-specific settings from
 * the schema. One built without a parent hands its fields the bare definition. Syntax rules come
 * from an explicit syntax context when one is given, else from the definition's extension, else
 * they are absent. initComposite may later swap the definition, which discards the field cache.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

final class CompositeAdapter implements MVComposite
{
	private MessageSetImpl		messageSet;
	private CompositeDefinition	definition;
	private RecordSchema		parentElement;
	private IntList				path;
	private SyntaxRulesImpl		syntaxRules;
	private FieldAdapter[]		fields;

	private final FieldAdapter createField( int index )
	{
		if ( null != parentElement )
		{
			// The index is appended only for the FieldAdapter constructor, which copies the path;
			// it is popped afterwards so this adapter's own path is unchanged for the next field.
			path.add_back( index );
			FieldAdapter f;
			if ( syntaxRules == null )
				f = new FieldAdapter( messageSet, definition.getField( index ), parentElement, path, this, null );
			else
			{
				// Reference comparison: if the rule list behind syntaxRules is the definition's
				// own extension, the field gets no context; otherwise it gets the extension's
				// child at the same index.
				if ( syntaxRules.ruleListDefinition == definition.getExtension() )
					f = new FieldAdapter( messageSet, definition.getField( index ), parentElement, path, this, null );
				else
					f = new FieldAdapter( messageSet, definition.getField( index ), parentElement, path, this,
							definition.getExtension().getChild( index ) );

			}
			path.pop_back();
			return f;
		}
		else
			return new FieldAdapter( messageSet, definition.getField( index ), this, null );
	}

	CompositeAdapter( MessageSetImpl messageSet, CompositeDefinition definition )
	{
		this.messageSet = messageSet;
		this.definition = definition;
		this.fields = new FieldAdapter[this.definition.getFieldCount()];
		if ( definition.getExtension() != null )
			syntaxRules = new SyntaxRulesImpl( this, definition.getExtension() );
	}

	CompositeAdapter( MessageSetImpl messageSet, CompositeDefinition definition, RecordSchema parentElement,
			IntList path, RuleSet syntaxContext )
	{
		this.messageSet = messageSet;
		this.definition = definition;
		this.parentElement = parentElement;
		this.path = new IntList();
		// The caller's path is copied element by element, so later pushes and pops on it do not
		// reach this adapter; a null path leaves an empty one.
		if ( path != null )
			for ( int i = 0 ; i < path.size() ; i++ )
				this.path.add_back( path.item( i ) );
		this.fields = new FieldAdapter[this.definition.getFieldCount()];
		if ( syntaxContext != null )
			syntaxRules = new SyntaxRulesImpl( this, syntaxContext );
		else if ( definition.getExtension() != null )
			syntaxRules = new SyntaxRulesImpl( this, definition.getExtension() );
	}

	public final String getName()
	{
		return definition.getName2();
	}

	public final String getMessageSetName()
	{
		return messageSet.getName();
	}

	public final int getSeparatorType()
	{
		return definition.getSize();
	}

	public final boolean isFixedWidth()
	{
		return definition.isEnabled();
	}

	public final int getMetaType()
	{
		return 1;
	}

	public final int getFieldCount()
	{
		return definition.getFieldCount();
	}

	public final MVField getField( int index )
	{
		if ( index < 0 )
			throw new BadParameterException( "Specified index " + index + " is less than zero" );
		if ( index >= definition.getFieldCount() )
			throw new BadParameterException( "Specified index " + index + " is too high" );

		// Bounds are checked before the cache lookup; an empty slot is filled once and the same
		// FieldAdapter is returned on later calls.
		if ( null == fields[index] )
			fields[index] = createField( index );

		return fields[index];
	}

	public final MVField getField( String name )
	{
		if ( null == name || name.length() == 0 )
			throw new BadParameterException( "Specified name is null or empty" );

		// Linear, case-insensitive scan where the first match wins, so of two names differing only
		// in case only the earlier is reachable by name.
		for ( int i = 0 ; i < definition.getFieldCount() ; i++ )
		{
			if ( definition.getField( i ).name.equalsIgnoreCase( name ) )
				return getField( i );
		}

		throw new BadParameterException( "The field " + name + " could not be found in this composite" );
	}

	public final boolean hasSyntaxRules()
	{
		return ( syntaxRules != null );
	}

	public final MVSyntaxRules getSyntaxRules()
	{
		if ( syntaxRules == null )
			throw new IllegalOperationException( "Composite has no syntax rules" );
		return syntaxRules;
	}

	public final boolean hasValidationEquation( int index )
	{
		if ( index < 0 )
			throw new BadParameterException( "Specified index " + index + " is less than zero" );
		if ( index >= definition.getFieldCount() )
			throw new BadParameterException( "Specified index " + index + " is too high" );

		return definition.getSubField( index ) != null;
	}

	public final String getValidationEquation( int index )
	{
		if ( index < 0 )
			throw new BadParameterException( "Specified index " + index + " is less than zero" );
		if ( index >= definition.getFieldCount() )
			throw new BadParameterException( "Specified index " + index + " is too high" );

		GuardedExpression e = definition.getSubField( index );
		if ( e == null )
			throw new IllegalOperationException( "Specified field does not have a validation equation" );
		// The name is fetched through getField, which builds and caches the field adapter if it
		// was not built yet.
		return e.describe( getField( index ).getName() );
	}

	public final int getCompositeType()
	{
		return definition.isMetadataPresent() ? 1 : 0;
	}

	public final int getSpecialSeparatorType()
	{
		if ( getCompositeType() == 0 )
			throw new IllegalOperationException( "Composite does not have a special separator" );
		return definition.getBufferSize();
	}

	public final String getSpecialSeparatorString()
	{
		// Throws unless the composite type is 1 and the special separator type is 17.
		if ( getCompositeType() == 0
				|| getSpecialSeparatorType() != 17 )
			throw new IllegalOperationException( "Composite does not have a special separator string" );
		return definition.getMetadata();
	}

	// a copy for one field instance, bound to the composite its variable type resolved to
	final CompositeAdapter copy()
	{
		return new CompositeAdapter( messageSet, definition, parentElement, path, null );
	}

	final void initComposite( ResolvedReference restrictions )
	{
		// Only a reference carrying a target element replaces the definition; the cache is
		// reallocated to the new field count because cached adapters were built from the old
		// definition's fields.
		if ( null != restrictions && null != restrictions.getElementTarget() )
		{
			definition = restrictions.getElementTarget();
			fields = new FieldAdapter[definition.getFieldCount()];
		}
	}
}
