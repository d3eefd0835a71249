/*
 * Exposes one field definition as an MVField in two modes. With a parent record schema and path,
 * the length limits, required and hidden flags, default value, validation table and situational
 * and advanced rules are read from the schema for that path. Without one, the definition itself
 * answers, and the situational and advanced rule queries report none. Composite fields get a
 * CompositeAdapter at construction, and fields with type code 11 need setVariableInfo before the
 * variable-type queries reflect a resolved type. Custom, array and advanced-rule views are built
 * lazily and cached.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

final class FieldAdapter implements MVField
{
	private MessageSetImpl		messageSet;
	private FieldDef		definition;
	private RecordSchema		parentElement;
	private IntList				path;
	private CompositeAdapter	composite;
	private MVMessageElement	owner;
	private CustomTypeAdapter	customType;
	private ArrayFieldView		arrayType;
	private ResolvedReference	variableInfo;
	private ValidationRuleSet	advancedRules;
	private RuleSet				syntaxContext;

	/**
	 * Path-less form: path stays null, and initComposite passes it on to CompositeAdapter, whose
	 * constructor treats null as an empty path.
	 */
	FieldAdapter( MessageSetImpl messageSet, FieldDef definition, MVMessageElement owner, RuleSet syntaxContext )
	{
		this.messageSet = messageSet;
		this.definition = definition;
		this.owner = owner;
		this.syntaxContext = syntaxContext;
		arrayType = null;
		customType = null;
		advancedRules = null;
		if ( definition.kind == 1 )
			initComposite( syntaxContext );
	}

	FieldAdapter( MessageSetImpl messageSet, FieldDef definition, RecordSchema parentElement, IntList path,
			MVMessageElement owner, RuleSet syntaxContext )
	{
		this.messageSet = messageSet;
		this.definition = definition;
		this.parentElement = parentElement;
		this.path = new IntList();
		this.owner = owner;
		this.syntaxContext = syntaxContext;
		arrayType = null;
		customType = null;
		advancedRules = null;
		// The path is copied, so the caller may keep changing its own list, as
		// CompositeAdapter.createField does right after this returns.
		for ( int i = 0 ; i < path.size() ; i++ )
			this.path.add_back( path.item( i ) );
		if ( definition.kind == 1 )
			initComposite( syntaxContext );
	}

	final FieldAdapter copy()
	{
		// A parent with an empty path falls back to the path-less form. The copy starts with no
		// variable info and no cached custom, array or advanced-rule views.
		if ( parentElement == null || path.size() <= 0 )
			return new FieldAdapter( messageSet, definition, owner, syntaxContext );
		else
			return new FieldAdapter( messageSet, definition, parentElement, path, owner, syntaxContext );
	}

	final void setVariableInfo( ResolvedReference info )
	{
		variableInfo = info;
	}

	public final String getName()
	{
		return definition.name;
	}

	public final String getMessageSetName()
	{
		return messageSet.getName();
	}

	public final boolean isHidden()
	{
		if ( null != parentElement )
			return parentElement.readReadOnly( path, 0 );
		else
			return definition.isHidden();
	}

	public final boolean isRequired()
	{
		if ( null != parentElement )
			return parentElement.readRequired( path, 0 );
		else
			return definition.isRequired();
	}

	public final int getAlignment()
	{
		return definition.position;
	}

	public final int getMinLength()
	{
		if ( null != parentElement )
			return parentElement.readMinValue( path, 0 );
		else
			return definition.getMinLength();
	}

	public final int getMaxLength()
	{
		if ( null != parentElement )
			return parentElement.readMaxValue( path, 0 );
		else
			return definition.getMaxLength();
	}

	public final int getMinRepeats()
	{
		return definition.minRepeat;
	}

	public final int getMaxRepeats()
	{
		return definition.maxRepeat;
	}

	public final boolean isComposite()
	{
		return 1 == definition.kind;
	}

	public final boolean isVariable()
	{
		return 11 == definition.typeCode;
	}

	public final int getMetaType()
	{
		if ( isComposite() )
			return 1;
		else
			return 0;
	}

	public final int getDatatype()
	{
		if ( 0 != definition.kind )
			throw new IllegalOperationException( "Composite field does not have a simple datatype" );

		return definition.getDataType();
	}

	public final String getDefaultValue()
	{
		if ( 0 != definition.kind )
			throw new IllegalOperationException( "Composite field does not have a default value" );

		// When a parent exists, its string for this path is returned and the definition's format
		// is not consulted.
		if ( null != parentElement )
			return parentElement.readString( path, 0 );
		return definition.getFormat();
	}

	public final MVValidationTable getValidationTable()
	{
		TypeDefinition ste;
		if ( 0 != definition.kind )
			throw new IllegalOperationException( "Composite field does not have a validation table" );
		if ( null != parentElement )
			ste = parentElement.readBinding( path, 0 );
		else
			ste = definition.getEnumType();
		// The table is looked up in the message set by the bound type's name; with no bound type
		// the result is null.
		if ( null != ste )
			return messageSet.getValidationTable( ste.getName() );
		else
			return null;
	}

	public final MVComposite getComposite()
	{
		if ( 1 != definition.kind )
			throw new IllegalOperationException( "This field is not a composite" );
		return composite;
	}

	/**
	 * Binds the composite in this order: with a parent, the composite inherits it and the path.
	 * Otherwise a descriptor with slots becomes the composite's parent schema, or else a syntax
	 * context forces a separate adapter. Only when none of these apply is the message set's shared
	 * adapter for that composite name reused.
	 */
	public final void initComposite( RuleSet syntax )
	{
		if ( parentElement != null )
		{
			if ( syntax == null )
				composite = new CompositeAdapter( messageSet, definition.composite, parentElement, path, null );
			else
				composite = new CompositeAdapter( messageSet, definition.composite, parentElement, path, syntax );
		}
		else
		{
			if ( definition.descriptor.hasSlots() )
			{
				if ( syntax == null )
					composite = new CompositeAdapter( messageSet, definition.composite, definition.descriptor, path,
							null );
				else
					composite = new CompositeAdapter( messageSet, definition.composite, definition.descriptor, path,
							syntax );
			}
			else
			{
				if ( syntax != null )
					composite = new CompositeAdapter( messageSet, definition.composite, definition.descriptor, path,
							syntax );
				else
					composite = (CompositeAdapter)messageSet.getComposite( definition.composite.getName2() );
			}
		}
	}

	public final int getVariableType()
	{
		if ( 11 != definition.typeCode )
			throw new IllegalOperationException( "Field is not variable type" );
		// Result types 0 to 3 are returned as they are and any other becomes -1; without variable
		// info the answer is 0.
		if ( variableInfo != null )
			switch ( variableInfo.getResultType() )
			{
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			default:
				return -1;
			}
		else
			return 0;
	}

	public final int getVariableDataType()
	{
		if ( 11 != definition.typeCode )
			throw new IllegalOperationException( "Field is not variable type" );
		// Without variable info the answer is 4. Result type 1 throws and 3 gives 7. Type 2 maps
		// the referenced element's type code, and any other maps the default mode, both folded as
		// in CustomTypeAdapter.getBaseType: 6, 7 and 8 give 5, 12 gives 1, 13 gives 3. For
		// example, result type 2 with type code 13 yields 3.
		if ( variableInfo != null )
		{
			if ( 1 == variableInfo.getResultType() )
				throw new IllegalOperationException( "Variable field is currently a composite" );
			if ( 3 == variableInfo.getResultType() )
				return 7;
			int x;
			if ( 2 == variableInfo.getResultType() )
			{
				x = variableInfo.getElementRef().getTypeCode();
				if ( 6 == x || 7 == x
						|| 8 == x )
					return 5;
				else if ( 12 == x )
					return 1;
				else if ( 13 == x )
					return 3;
				else
					return x;
			}

			x = variableInfo.getDefaultMode();
			if ( 6 == x || 7 == x
					|| 8 == x || 5 == x )
				return 5;
			else if ( 12 == x )
				return 1;
			else if ( 13 == x )
				return 3;
			else
				return x;
		}
		else
			return 4;
	}

	public final MVComposite getVariableCompositeType()
	{
		if ( 11 != definition.typeCode )
			throw new IllegalOperationException( "Field is not variable type" );
		if ( variableInfo != null )
		{
			if ( 1 != variableInfo.getResultType() )
				throw new IllegalOperationException( "Variable field is not a composite" );
			// Each call builds the composite from the resolved target element and its extension
			// and stores it in composite, replacing what getComposite returns. The message set's
			// shared adapter is reused only for a target without an extension, when there is no
			// parent and not both a repeatable field and a slotted descriptor.
			if ( parentElement != null )
				composite = new CompositeAdapter( messageSet, variableInfo.getElementTarget(), parentElement, path,
						variableInfo.getElementTarget().getExtension() );
			else
			{
				if ( definition.repeatable && definition.descriptor.hasSlots() )
					composite = new CompositeAdapter( messageSet, variableInfo.getElementTarget(), definition.descriptor,
							path, variableInfo.getElementTarget().getExtension() );
				else
				{
					if ( variableInfo.getElementTarget().getExtension() != null )
						composite = new CompositeAdapter( messageSet, variableInfo.getElementTarget(),
								definition.descriptor, path, variableInfo.getElementTarget().getExtension() );
					else
						composite = (CompositeAdapter)messageSet.getComposite( variableInfo.getElementTarget()
								.getName2() );
				}
			}
			return composite;
		}
		else
			throw new IllegalOperationException( "Internal error" );
	}

	public final MVCustom getVariableCustomType()
	{
		// Allowed for type code 9, or for 11 once variable info gives result type 2. The view
		// wraps the resolved element reference for 11 and the definition's value map for 9; it is
		// built on the first call and then reused.
		if ( ( 9 != definition.typeCode && 11 != definition.typeCode )
				|| ( 11 == definition.typeCode && null == variableInfo ) )
			throw new IllegalOperationException( "Field is not a custom primitive type" );
		if ( ( 11 == definition.typeCode
				&& 2 == variableInfo.getResultType() )
				|| 9 == definition.typeCode )
		{
			if ( customType == null )
			{
				if ( 11 == definition.typeCode )
					customType = new CustomTypeAdapter( definition, variableInfo.getElementRef() );
				else
					customType = new CustomTypeAdapter( definition, definition.valueMap );
			}
			return customType;
		}
		else
			throw new IllegalOperationException( "Field is not a custom primitive type" );
	}

	public final MVArray getVariableArrayType()
	{
		// Follows the same pattern as getVariableCustomType for type code 10, or 11 with result
		// type 3, wrapping the resolved field reference or the definition's compositeRef.
		if ( ( 10 != definition.typeCode && 11 != definition.typeCode )
				|| ( 11 == definition.typeCode && null == variableInfo ) )
			throw new IllegalOperationException( "Field is not a custom array type" );
		if ( ( 11 == definition.typeCode
				&& 3 == variableInfo.getResultType() )
				|| 10 == definition.typeCode )
		{
			if ( arrayType == null )
			{
				if ( 11 == definition.typeCode )
					arrayType = new ArrayFieldView( definition, variableInfo.getFieldRef() );
				else
					arrayType = new ArrayFieldView( definition, definition.compositeRef );
			}
			return arrayType;
		}
		else
			throw new IllegalOperationException( "Field is not a custom array type" );
	}

	public final boolean hasSituationalRule()
	{
		// Situational rules exist only in the parent-schema mode, as an extra entry stored for
		// this path.
		if ( parentElement != null )
			return parentElement.readExtra( path, 0 ) != null;
		else
			return false;
	}

	public final String getSituationalRule()
	{
		if ( !hasSituationalRule() )
			throw new IllegalOperationException( "Field does not have a situational rule" );
		return parentElement.readExtra( path, 0 ).describe();
	}

	public final boolean hasAdvancedValidationRules()
	{
		if ( parentElement != null )
			return parentElement.readConstant( path, 0 ) != null;
		else
			return false;
	}

	public final MVAdvancedValidation getAdvancedValidationRules()
	{
		AdvancedValidationRules constants;
		if ( !hasAdvancedValidationRules() )
			throw new IllegalOperationException( "Field does not have advanced validation rules" );

		// The ValidationRuleSet is created once from the parent's constant entry for this path and
		// reused.
		if ( null == advancedRules )
		{
			constants = parentElement.readConstant( path, 0 );
			advancedRules = new ValidationRuleSet( constants );
		}

		return advancedRules;
	}

	public final boolean hasFieldPresenceIndicator()
	{
		return definition.isDerived();
	}
};
