package com.aldazo.symphonia3;

import com.aldazo.utils.BinaryEncoder;
import com.aldazo.utils.IntList;
import com.aldazo.utils.StringUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UnsupportedEncodingException;

/**
 * This is the abstract base class for the actual primitive field
 * implementation class.
 **/
/* package */ abstract class AbstractField extends BaseField
{
	protected byte fieldType;
	protected boolean deferredCheck;
	protected boolean nullFlag;
	protected Object value;
	
	protected abstract boolean validateRecursive( boolean check, BitWriter sch,
		boolean sChecking, boolean vChecking, int [] ruleFlags );

	/**
	 * Checks the format of the value against the data type of the field.
	 * @param pStr The value of the field element
	 * @param sch The separators to use
	 * @param vErr Where to accumulate validation errors
	 * @param vChecking Whether to include warnings
	 */
	/* package */ void validateValueFormat( String pStr, 
		BitWriter sch, ValidationErrorCollection vErr, boolean vChecking )
	{
		int localType = getDataType();
		switch( localType ) {
		case 0:
		case 1:
		case 12:
			if( null != pStr && 0 != pStr.length() ) {
				try {
					String digits = pStr;
					if( '+' == pStr.charAt( 0 ) &&
						( pStr.length() < 2 || '-' != pStr.charAt( 1 ) ) ) {
						digits = pStr.substring( 1 );
						int mode = sch.getErrorCode(
							ErrorCodes.InvalidPlusBeforeNumberError );

						if( 0 == mode || ( 2 == mode && vChecking ) ) {
							vErr.add( new ValidationError( getPath(),
								"Invalid '+' sign preceding Number",
								ErrorCodes.InvalidPlusBeforeNumberError,
								segment.getSegmentNumber(), getEncodedString(), mode ) );
						}
					}
					if( 0 == localType ) {
						Integer.parseInt( digits );
					} else {
						Long.parseLong( digits );
					}
					if( 12 == localType ) {
						int i = 0;
						if( '+' == pStr.charAt( 0 ) ||
							'-' == pStr.charAt( 0 ) ) ++i;
						if( i < pStr.length() && '0' == pStr.charAt( i ) &&
							getLengthOf( pStr ) > getMinItems() ) {
							int mode = sch.getErrorCode(
								ErrorCodes.TooManyLeadingZerosError );

							if( 0 == mode || ( 2 == mode && vChecking ) ) {
								vErr.add( new ValidationError( getPath(),
									"Too many leading zeros",
									ErrorCodes.TooManyLeadingZerosError,
									segment.getSegmentNumber(), getEncodedString(), mode ) );
							}
						}
					}
				} catch( NumberFormatException nfe ) {
					int mode = sch.getErrorCode(
						ErrorCodes.InvalidCharInFieldError );

					if( 0 == mode || ( 2 == mode && vChecking ) ) {
						vErr.add( new ValidationError( getPath(),
							"Invalid character in field",
							ErrorCodes.InvalidCharInFieldError,
							segment.getSegmentNumber(), getEncodedString(), mode ) );
					}
				}
			}
			break;
		case 2:
		case 3:
		case 13:
			if( null != pStr && 0 != pStr.length() ) {
				try {
					// Replace a non-standard decimal point before parsing
					String decPoint = sch.getSeparatorText( 3 );
					if( null != decPoint && 0 != decPoint.length() &&
						( 1 != decPoint.length() || '.' != decPoint.charAt( 0 ) ) ) {
						int pos = pStr.indexOf( decPoint );
						if( pos >= 0 ) {
							StringBuffer sb = new StringBuffer();
							sb.append( pStr.substring( 0, pos ) );
							sb.append( "." );
							sb.append( pStr.substring( pos + decPoint.length() ) );
							Double.parseDouble( sb.toString() );
						} else {
							Double.parseDouble( pStr );
						}
					} else {
						Double.parseDouble( pStr );
					}
					if( '+' == pStr.charAt( 0 ) ) {
						int mode = sch.getErrorCode(
							ErrorCodes.InvalidPlusBeforeNumberError );

						if( 0 == mode || ( 2 == mode && vChecking ) ) {
							vErr.add( new ValidationError( getPath(),
								"Invalid '+' sign preceding Number",
								ErrorCodes.InvalidPlusBeforeNumberError,
								segment.getSegmentNumber(), getEncodedString(), mode ) );
						}
					}
					if( 13 == localType ) {
						int i = 0;
						if( '+' == pStr.charAt( 0 ) ||
							'-' == pStr.charAt( 0 ) ) ++i;
						if( i < pStr.length() && '0' == pStr.charAt( i ) &&
							getLengthOf( pStr ) > getMinItems() ) {
							int mode = sch.getErrorCode(
								ErrorCodes.TooManyLeadingZerosError );

							if( 0 == mode || ( 2 == mode && vChecking ) ) {
								vErr.add( new ValidationError( getPath(),
									"Too many leading zeros",
									ErrorCodes.TooManyLeadingZerosError,
									segment.getSegmentNumber(), getEncodedString(), mode ) );
							}
						}
						for( ; i < pStr.length(); ++i ) {
							char c = pStr.charAt( i );
							if( 'E' == c || 'e' == c ) {
								throw new NumberFormatException(
									"Exponents are not allowed in HIPAA floating point numbers" );
							}
							if( '.' == c ) {
								if( i == pStr.length() - 1 ) {
									int mode = sch.getErrorCode(
										ErrorCodes.DecimalPointFoundAfterIntegerError );

									if( 0 == mode || ( 2 == mode && vChecking ) ) {
										vErr.add( new ValidationError( getPath(),
											"Too many leading zeros",
											ErrorCodes.DecimalPointFoundAfterIntegerError,
											segment.getSegmentNumber(), getEncodedString(), mode ) );
									}
								} else if( '0' == pStr.charAt( pStr.length() - 1 ) ) {
									int mode = sch.getErrorCode(
										ErrorCodes.TrailingZerosFoundAfterDecimalPointError );

									if( 0 == mode || ( 2 == mode && vChecking ) ) {
										vErr.add( new ValidationError( getPath(),
											"Trailing zeros found after decimal point",
											ErrorCodes.TrailingZerosFoundAfterDecimalPointError,
											segment.getSegmentNumber(), getEncodedString(), mode ) );
									}
								}
							}
						}
					}
				} catch( NumberFormatException nfe ) {
					int mode = sch.getErrorCode(
						ErrorCodes.InvalidCharInFieldError );

					if( 0 == mode || ( 2 == mode && vChecking ) ) {
						vErr.add( new ValidationError( getPath(),
							"Invalid character in field",
							ErrorCodes.InvalidCharInFieldError,
							segment.getSegmentNumber(), getEncodedString(), mode ) );
					}
				}
			}
			break;
		case 4:
			if( null != value ) {
				sch.checkInvalidChars( this, pStr, vErr, vChecking, null );
			}
			break;
		default:
			break;
		}

		// Keep count of character data
		if( sch.isCounting() ) {
			sch.countData( this, pStr );
		}
	}

	/** Default implementation of validation.  Implementations that need
	 * special processing may override this method.
	 * @param sch The separators to use in descending the hierarchy
	 * @param vErr Where to accumulate validation errors
	 * @param vChecking Whether to include warnings
	 * @param pStrBuf Receives the resolved value of the field
	 * @return false if the field holds no value to check; true otherwise.
	 */
	protected final boolean validateField( BitWriter sch,
		ValidationErrorCollection vErr, boolean vChecking,
		String [] pStrBuf )
	{
		String pStr = "";
		if( null != value && !getSchema().binary ) {
			pStr = (String) value;
		}

		// Check if field is present
		if( pStr.length() != 0 || !isRequired() || 
			getStoredValue().length() != 0 ) {
			;   // We're good to proceed.
		} else {
			boolean skipCheck = false;

			if( allowsMissing( getHeader(), segment.getTagInfo() ) ) {
				if( sch.referencesField( this ) ) {
					skipCheck = true;
				} else {
					if( getContainer().getSegmentNumber() <= 
						getSchema().file.rootCount ) {
						if( getSchema().file.importCount > 0 ) {
							for( int i = 0; i < getSchema().file.importCount;
								++i ) {
								if( getSchema().file.imports[ i ].evaluate( this ) ) {
									skipCheck = true;
									break;
								}
							}
						}
					}
				}
			}

			if( !skipCheck ) {
				int mode = sch.getErrorCode(
					ErrorCodes.ReqdFieldMissingError );

				if( 0 == mode || ( 2 == mode && vChecking ) ) {
					vErr.add( new ValidationError( getPath(),
						"Required field missing",
						ErrorCodes.ReqdFieldMissingError,
						segment.getSegmentNumber(), getEncodedString(), mode ) );
				}
			}

			return false;
		}

		String resolvedValue = resolveValue( false );
		pStrBuf[0] = resolvedValue;

		// Ensure situational condition satisfied
		validateSituational( segment.getSegmentNumber(),
			sch, vErr, vChecking );

		// Verify field count if present on field
		if( 0 != getCachedCount() ) {
			int uiActual = 0;
			int uiSpecified = 0;

			try {
				uiActual = Integer.parseInt( resolvedValue );
			} catch( NumberFormatException nfe ) {}
			try {
				uiSpecified = Integer.parseInt( pStr );
			} catch( NumberFormatException nfe ) {}

			String nativeStr = (String) value;

			if( null != nativeStr &&
				( 0 != nativeStr.length() ) &&
				uiActual != uiSpecified ) {
				// Report mismatch
				int mode = sch.getErrorCode(
					ErrorCodes.FieldCountMatchError );

				if( 0 == mode || ( 2 == mode && vChecking ) ) {
					vErr.add( new ValidationError( getPath(),
						"Specified field count does not match the actual count",
						ErrorCodes.FieldCountMatchError,
						segment.getSegmentNumber(), getEncodedString(), mode ) );
				}
			}
		}

		// Do tags check if applicable
		if( segment.getTagInfo().isEnabled() && segment.getTagInfo().hasPlusCount( position ) ) {
			int uiActual = 0;
			int uiSpecified = 0;

			try {
				uiActual = Integer.parseInt( pStr );
			} catch( NumberFormatException nfe ) {}
			try {
				uiSpecified = Integer.parseInt( resolvedValue );
			} catch( NumberFormatException nfe ) {}

			String nativeStr = (String) value;

			if( null != nativeStr &&
				( 0 != nativeStr.length() ) &&
				uiActual != uiSpecified ) {
				// Report mismatch
				int mode = sch.getErrorCode( 1051 );

				if( 0 == mode || ( 2 == mode && vChecking ) ) {
					vErr.add( new ValidationError( getPath(),
						"Specified repeat count in tagged segment does not match actual count: " + 
						uiActual + " vs " + uiSpecified,
						1051,
						mode ) );
				}
			}
		}

		int localFieldType = getDataType();

		// Including content rules, if applicable
		if( getSchema().isPrivate() && parent.isIndexValid( index ) ) {
			String value = (String) this.value;

			if( null != value &&
				0 == value.length() &&
				isRequired() ) {
				// Report missing content
				int mode = sch.getErrorCode( ErrorCodes.ReqdFieldMissingError );

				if( 0 == mode || ( 2 == mode && vChecking ) ) {
					vErr.add( new ValidationError(
						getPath(),
						"Required field missing",
						ErrorCodes.ReqdFieldMissingError,
						segment.getSegmentNumber(), getEncodedString(), mode ) );
				}
			} else
			if( 0 != pStr.length() &&
				0 != value.length() ) {
				// Check content against the calculated value
				try {
					if( 4 == localFieldType ) {
						if( !resolvedValue.equals( pStr ) ) {
							int mode = sch.getErrorCode(
								ErrorCodes.ValidationEquationMatchError );

							if( 0 == mode || ( 2 == mode && vChecking ) ) {
								vErr.add( new ValidationError(
									getPath(),
									"Specified field value does not match validation equation value",
									ErrorCodes.ValidationEquationMatchError,
									segment.getSegmentNumber(), getEncodedString(), mode ) );
							}
						}
					} else
					if( 0 == localFieldType ) {
						if( new Integer( resolvedValue ).intValue() !=
							new Integer( pStr ).intValue() ) {

							int mode = sch.getErrorCode(
								ErrorCodes.ValidationEquationMatchError );

							if( 0 == mode || ( 2 == mode && vChecking ) ) {
								vErr.add( new ValidationError(
									getPath(),
									"Specified field value does not match validation equation value",
									ErrorCodes.ValidationEquationMatchError,
									segment.getSegmentNumber(), getEncodedString(), mode ) );
							}
						}
					} else
					if( 1 == localFieldType ||
						12 == localFieldType ) {
						if( new Double( resolvedValue ).longValue() !=
							new Double( pStr ).longValue() ) {
							int mode = sch.getErrorCode(
								ErrorCodes.ValidationEquationMatchError );

							if( 0 == mode || ( 2 == mode && vChecking ) ) {
								vErr.add( new ValidationError(
									getPath(),
									"Specified field value does not match validation equation value",
									ErrorCodes.ValidationEquationMatchError,
									segment.getSegmentNumber(), getEncodedString(), mode ) );
							}
						}
					} else
					if( 3 == localFieldType ||
						13 == localFieldType ) {
						if( new Double( resolvedValue ).doubleValue() !=
							new Double( pStr ).doubleValue() ) {
							int mode = sch.getErrorCode(
								ErrorCodes.ValidationEquationMatchError );

							if( 0 == mode || ( 2 == mode && vChecking ) ) {
								vErr.add( new ValidationError(
									getPath(),
									"Specified field value does not match validation equation value",
									ErrorCodes.ValidationEquationMatchError,
									segment.getSegmentNumber(), getEncodedString(), mode ) );
							}
						}
					}
				} catch( NumberFormatException nfe ) {
					int mode = sch.getErrorCode(
						ErrorCodes.InvalidCharInFieldError );

					if( 0 == mode || ( 2 == mode && vChecking ) ) {
						vErr.add( new ValidationError(
							getPath(),
							"Invalid character in field",
							ErrorCodes.InvalidCharInFieldError,
							segment.getSegmentNumber(), getEncodedString(), mode ) );
					}
				}
			}
		}

		// If THIS field contains nothing, we're done here.
		if( 0 == resolvedValue.length() && !sch.isCounting() ) {
			return false;
		}

		// Check value against reg exps if applicable
		if( localFieldType == 4 && 
			null != getCachedRange() &&
			!getCachedRange().equalsString( resolvedValue ) ) {
			// Report unmatched
			int mode = sch.getErrorCode(
				ErrorCodes.FieldValueMatchError );

			if( 0 == mode || ( 2 == mode && vChecking ) ) {
				vErr.add( new ValidationError( getPath(),
					"Field value does not match regular expression",
					ErrorCodes.FieldValueMatchError,
					segment.getSegmentNumber(), getEncodedString(), mode ) );
			}
		}

		// Check advanced validation rules if applicable
		validateAdvancedRule( resolvedValue, segment.getSegmentNumber(),
			sch, vErr, vChecking );

		// Should we check/complain about length?
		int uiFieldActualLen = validateLength( resolvedValue,
			localFieldType, sch, vErr, vChecking );

		if( uiFieldActualLen > 0 &&
			isHidden() ) {
			// Report content in a hidden field
			int mode = sch.getErrorCode(
				ErrorCodes.HiddenFieldUsedError );

			if( 0 == mode || ( 2 == mode && vChecking ) ) {
				vErr.add( new ValidationError( getPath(),
					"Hidden field used",
					ErrorCodes.HiddenFieldUsedError,
					segment.getSegmentNumber(), getEncodedString(), mode ) );
			}
		}

		// Any validation table to check against?
		if( null != getCachedVTable() &&
			!getCachedVTable().containsEntry( resolvedValue ) ) {
			int mode = sch.getErrorCode( ErrorCodes.FieldValueNotInVTableError );

			if( 0 == mode || ( 2 == mode && vChecking ) ) {
				vErr.add( new ValidationError(
					getPath(),
					"Field value not found in validation table",
					ErrorCodes.FieldValueNotInVTableError,
					segment.getSegmentNumber(), getEncodedString(), mode ) );
			}
		}
		return true;
	}

	/* package */ final boolean checkRulesWith( boolean check,
		BitWriter sch, boolean vChecking, int [] ruleFlags )
	{
		return validateRecursive( check, sch, vChecking, true, ruleFlags );
	}

	/* package */ final BitWriter getSeparators(){
		return parent.getSeparators();
	}

	/* package */ final void clearSeparatorValues( BitWriter sep ){}

	/* package */ final boolean matchesIndexes( IntList idxList, int iIDLen )
	{
		throw new IllegalOperationException( "Internal error" );
	}

	protected AbstractField(){}

	protected AbstractField( SegmentDef sSchema, FieldDef fSchema,
		int fldType,
		AbstractMessageElement parent, int position, ResolvedReference extref )
	{
		super( parent, position, fSchema, extref );
		fieldType = (byte) fldType;
		nullFlag = false;
		deferredCheck = false;
	}

	/* package */ final void applyRules( SegmentDef localSegSchema ){}

	/* package */ final MessageSetDef getSegmentDef()
	{
		return getSchema().file;
	}

	/**
	 * Return True if the item is numeric; false if not.
	 * @return True if the item is numeric; false if not
	 */
	protected final boolean isNumeric()
	{
		return (
			getSchema().typeCode == 3 ||
			getSchema().typeCode == 2 ||
			getSchema().typeCode == 1 ||
			getSchema().typeCode == 0 ||
			getSchema().typeCode == 12 ||
			getSchema().typeCode == 13
			);

	}

	protected final boolean isEncoded()
	{
		return (
			getSchema().typeCode == 8 ||
			getSchema().typeCode == 6 ||
			getSchema().typeCode == 7 );
	}

	protected final boolean isComposite()
	{
		return ( getSchema().typeCode == 10 );
	}

	protected final boolean isTagged()
	{
		return ( getSchema().typeCode == 9 );
	}

	protected final boolean isSegmentRef()
	{
		return ( getSchema().typeCode == 11 );
	}

	/* package */ final int getDataType(){
		switch( getSchema().typeCode ) {
		case 9:
			return getSchema().valueMap.getTypeCode();
		case 10:
			return getSchema().compositeRef.getComponentType();
		case 11:
			return getRestrictions().getResultType();
		default:
			return getSchema().typeCode;
		}
	}

	protected final FieldImplBase$LocalInstValues getLocalValues(){
		FieldBase$FieldData fd = getFieldData();
		if( null == fd.values ) {
			fd.values = new FieldImplBase$LocalInstValues(this);
		}
		return (FieldImplBase$LocalInstValues) fd.values;
	}
	protected final FieldBase$InstValues getInstValues(){
		return getLocalValues();
	}

	protected final String getStoredValue()
	{
		if( getSchema().repeatable ) {
			FieldBase$InstValues vals = getLocalValues();
			if( 0 == ( vals.kind & 1 ) ) {
				if( null != segment.getSegmentDef2() ) {
					vals.text = segment.getSegmentDef2().builder.readString(
						vals.path, 0 );
							vals.kind |= 1;
				} else {
					/* There isn't any MV data, so return schema default */
					return getSchema().getFormat();
				}
			}
			return vals.text;
		} else {
			return getSchema().getFormat();
		}
	}

	protected final ValueAccessor getCachedRange()
	{
		if( getSchema().repeatable ) {
			FieldImplBase$LocalInstValues vals = getLocalValues();
			if( 0 == ( vals.kind & 2 ) ) {
				if( null != segment.getSegmentDef2() ) {
					vals.localType = segment.getSegmentDef2().builder.readValue(
							vals.path, 0 );
						vals.kind |= 2;
				} else {
					/* There isn't any MV data, so return schema default */
					return getSchema().getValueParser();
				}
			}
			return vals.localType;
		} else {
			return getSchema().getValueParser();
		}
	}

	protected final TypeDefinition getCachedVTable()
	{
		if( getSchema().repeatable ) {
			FieldImplBase$LocalInstValues vals = getLocalValues();
			if( 0 == ( vals.kind & 4 ) ) {
				if( null != segment.getSegmentDef2() ) {
					vals.field = segment.getSegmentDef2().builder.readBinding(
							getIndexes(), 0 );
						vals.kind |= 4;
				} else {
					/* There isn't any MV data, so return schema default */
					return getSchema().getEnumType();
				}
			}
			return vals.field;
		} else {
			return getSchema().getEnumType();
		}
	}


	/**
	 * Get a reference to the string storing the raw (unresolved)
	 * value of the field.  For static fields this just returns
	 * the text in the data dictionary.
	 * @return the raw value of the field
	 */
	protected final String getRawValue()
	{
		return getStoredValue();
	}

	/**
	 * Returns the count type of the field, looked up in the MV data
	 * for repeatable fields; zero if the field is not counted.
	 * @return the count type of the field
	 */
	protected final int getCachedCount()
	{
		if( getSchema().repeatable ) {
			FieldImplBase$LocalInstValues vals = getLocalValues();
			if( 0 == ( vals.kind & 0x200 ) ) {
				if( null != segment.getSegmentDef2() ) {
					vals.index = segment.getSegmentDef2().builder.readCount(
							getIndexes(), 0 );
							vals.kind |= 0x200;
				} else {
					return getSchema().getCountType();
				}
			}
			return vals.index;
		} else {
			/* No repeats, so no count */
			return getSchema().getCountType();
		}
	}

	/**
	 * Resolves the raw value of the field as a path relative to the
	 * named level parent and counts the items it refers to.
	 * Return -1 on count parsing error.
	 * @return the counted number of items, or -1 on error
	 */
	protected final int computeCount(){
		try{
			String resolvedPath = getRawValue();
			if( 0 != resolvedPath.length() ){
				resolvedPath = resolvePath( resolvedPath );
			} else {
				resolvedPath = "";
			}

			AbstractMessageElement nlg = getNamedLevelParent();

			while( resolvedPath.startsWith( "(parent)" ) ){
				nlg = (AbstractMessageElement) nlg.getParent();
				if( resolvedPath.length() > "(parent)".length() ){
					resolvedPath = resolvedPath.substring(
						"(parent)".length() );
					if( resolvedPath.charAt( 0 ) == '/' ||
						resolvedPath.charAt( 0 ) == '.' )
					{
						resolvedPath = resolvedPath.substring( 1 );
					}
				} else {
					resolvedPath = "";
				}
			}
			return nlg.findChildIndex(
				resolvedPath, getCachedCount(), !isChanged() );
		} catch( BadParameterException bpe ){
		} catch( IllegalOperationException ioe ){}
		return -1;
	}

	/**
	 * Get the value of the element
	 * @return The value of the element
	 */
	public final String getValue ()
	{
		return resolveValue( true );
	}

	/**
	 * Get the value of the element.
	 * @param repairDeferredWithSideEffects true to store a non-empty
	 *  result as the value of the field
	 * @return The value of the element 
	 */
	/* package */ final String resolveValue( boolean repairDeferredWithSideEffects )
	{
		BitWriter sch = getSeparators();

		if( isNull() && sch.isOpen( 2 ) ) {
			return sch.getSlotText( 2 );
		}

		else if( getSchema().binary ) {
			return null == value ? "" : decodeUnicode( (byte[]) value );
		} else {
			if( deferredCheck ) {
				normalizeNumber();
			}
		
			String localValue = (String) value;
			
			if( getSchema().file.owner.isFlagFour() ) {
				if( null == localValue ) {
					return "";
				} else {
					return localValue;
				}
			}

			if( null == localValue ) {
				localValue = "";
			}

			// If the existance of the field is controlled by a count,
			// calculate and return value.
	        if (getCachedCount() != 0)
	        {
				localValue = String.valueOf(computeCount());
	        } 
	        else {
	        	if (segment.getTagInfo().isEnabled() && segment.getTagInfo().hasPlusCount(position) ) {
					localValue = "" + ((TaggedSegmentImpl)segment).countRepeats(
	                                                                        this, position );
	        	}
	        }

			// Private fields have some other special processing that we
			// have to do
			if( getSchema().isPrivate() && parent.isIndexValid( index ) ) {
				localValue = formatNumericValue();
			}

			if( localValue.length() != 0 ) {
				if( repairDeferredWithSideEffects ) {
					value = localValue;
				}
			} else if( isRequired() ||
				getSchema().file.owner.isFlagOne() ||
				( getSchema().file.owner.isFlagTwo() &&
					segment == parent &&
					segment.isChildFilled( index ) ) ) {
				// If there isn't anything there, attempt to retrieve
				// schema default
				localValue = getStoredValue();
			} else {
				// Do nothing; pretending not present
			}
			return localValue;			
		}
	}

	/**
	 * Retrieve the value of the field as an array of bytes.
	 * This method may only be called on fields with primitive
	 * subtypes of Binary.  Otherwise, this method throws an
	 * IllegalOperationException.
	 * @return A copy of the value of the field as an array of bytes
	 */
	public final byte [] getBinaryValue()
	{
		if( !getSchema().binary ) {
			throw new IllegalOperationException(
				"getBinaryValue() can only be called on primitive binary fields" );
		}
		if( null == value ) {
				return new byte [0];
		}
		byte [] src = (byte[]) value;
    byte [] dst = new byte [src.length];
		System.arraycopy( src, 0, dst, 0, src.length );
		return dst;
	}

	/**
	 * Sets the value of the field
	 * @param value
	 */
	public final void setValue( String value )
	{
		if( null == value ) {
			this.value = null;
			nullFlag = true;
			deferredCheck = false;
		} else {
			nullFlag = false;
			if( getSchema().binary ) {
				// Just call setValue( byte [] )
				setValue( encodeUnicode( value ) );
			} else {
				String oldValue = (String) this.value;
				if( null != oldValue && oldValue.equals( value ) ) {
					// It's not really a change, don't document it
					// as such
					return;
				}
				if( 0 != value.length() ) {
					this.value = value;
				} else {
					if( segment.getTagInfo().isEnabled() && segment.getTagInfo().hasPlusCount(position) ) {
						this.value = "";
					} else {
						this.value = null;
					}
				}
			}
	
			BitWriter sch = getSeparators();
	
			// Keep count of total data
			if( sch.isCounting() ) {
				sch.countData( this, value );
			}
		}

		setChanged( true );

		// Ensure proper running of dependents
		refreshDependents();
	}

	/**
	 * Sets the value of the binary field
	 * @param value
	 */
	public final void setValue( byte [] value )
	{
		if( !getSchema().binary ) {
			throw new IllegalOperationException(
				"setValue(byte[]) can only be called on primitive binary fields" );
		}

		if( null == value ) {
			this.value = null;
		} else {
			if( value.length > 0 ) {
        byte [] dst = new byte [value.length];
				System.arraycopy( value, 0, dst, 0, value.length );
				this.value = dst;
			} else {
				this.value = null;
			}

			// Raw binary fields also update their length field
			if( getSchema().typeCode == 5 ) {
				updateLengthField();
			}
		}
		setChanged( true );

		// Ensure proper dependancy processing
		refreshDependents();
	}

	/**
	 * Sets every preceding sibling field named as this field's count
	 * field to the number of bytes in this field.
	 */
	protected final void updateLengthField()
	{
		FieldProvider flds = (FieldProvider) parent;
		FieldDef [] schemas = flds.getFields();
					
		for( int i = 0; i < index; ++i ) {
			if( schemas[i].name.equalsIgnoreCase(
				getSchema().getCountFieldName() ) )
			{
				parent.getElementAt( i ).setValue(
					null != value ? 
						Integer.toString( ((byte[]) value).length ) :
						"" );
			}
		}				  
	}

	/**
	 * Return a reference to a buffer that holds an encoded/literal
	 * representation of the field.
	 * @param fValidate	Passed on as the checking flag of the rule check
	 * @param sep The separators to write with, or null to create new ones
	 * @return a StringBuffer the holds the encoded version of the field
	 */
	/* package */ final StringBuffer buildPath( boolean fValidate,
		BitWriter sep )
	{
		if( null == sep ) {
			sep = createWriter( segment.getSeparatorDef() );
		} else {
			sep.resetOutput();
		}
			
		checkRulesWith( true, sep, fValidate, null );
		return sep.getOutputBuffer();
	}

	/**
	 * Return a reference to a buffer that holds an encoded/literal
	 * representation of the field.
	 * @return a StringBuffer the holds the encoded version of the field
	 */
	public final StringBuffer encodeBuffer()
	{
		return buildPath( false, null );
    }

    /* package */ final String getLabel()
	{    
		BitWriter sch = getSeparators();
		String ret;
		if( isNull() && sch.isOpen( 2 ) ){
			ret = sch.getSlotText( 2 );
		} else {
			if( null == value ) {
				ret = "";
			} else if( getSchema().binary ) {
	            ret = new String( (byte[])value );
			} else {
				ret = (String) value;
			}
		}
		return ret;
	}

	/**
	 * Set the value of this item to an encoded literal string
	 * @param encodedLiteralString The string containing the literal
	 * 							encoded data to be applied to this item
	 * @return The text left in the reader after the value was applied
	 */
	public final String setEncodedValue(
		String encodedLiteralString )
	{
		String elems = getSeparators().expandSeparators( encodedLiteralString );
		setChanged( true );
		TextCursor element = new TextCursor(
			elems );
		applyRuleTo( element, new ValidationErrorMap(), new Options() );
		return element.getCurrent();
	}

	/* package */ final StringBuffer appendPath( StringBuffer sb )
	{
		sb.append( getPath() );
		return sb;
	}

	/** This is a helper method used to construct XML paths
	 * by iteratively descending the hierarchy.
	 * @param sb The string buffer to add the encoded path segment to
	 * @return true if the segment has MV data; false otherwise
	 */
	protected final boolean appendPathSegment( StringBuffer sb )
	{
		parent.appendPath( sb );
		if( parent.getNodeType() == 2 ) {
			sb.append( '[' );
			if( index < 10 ) {
				sb.append( (char) ( 48 + index ) );
			} else if( index < 100 ) {
				sb.append( (char) ( 48 + ( index / 10 ) ) );
				sb.append( (char) ( 48 + ( index % 10 ) ) );        
			} else {
				sb.append( index );
			}
			sb.append( ']' );
		} else {
			if( sb.length() > 0 ) {
				sb.append( '/' );
			}
			sb.append( getName() );
		}
		return ( null != segment.getSegmentDef2() );
	}

	/**
	 * Returns the schema name of the field
	 */
	public final String getName()
	{
		return getSchema().name;
    }

	/**
	 * Returns 0, the node type of a primitive field
	 */
	public final int getNodeType()
	{
		return 0;
    }

	public final boolean isNull()
	{
		return nullFlag;
	}
	public final void setNull(){
		value = null;
		nullFlag = true;
		deferredCheck = false;
		setChanged( true );
		refreshDependents();
	}

	public final boolean isEmpty()
	{
		if( segment.getTagInfo().isEnabled() && segment.getTagInfo().hasPlusCount(position) ) {
			return false;
		}
		if( nullFlag ) {
			return false;
		}
		if( null == value ) {
			return true;
		}
		if( getSchema().binary ) {
			return ( ( (byte[]) value ).length == 0 );
		} else {
			return 0 == ( (String) value ).length();
		}
	}
	public final void setEmpty(){
		value = null;
		nullFlag = false;
		deferredCheck = false;
		setChanged( true );
		refreshDependents();
	}
	public final boolean isPresent()
	{
		return !isEmpty();
	}

	public final ValidationErrorCollection collectValidation(
		boolean wtfc )
	{
		BitWriter sch = createWriter(
			segment.getSeparatorDef() );
		ValidationErrorCollection vErr = new ValidationErrorCollection();
		validateTree( sch, vErr, wtfc, !isChanged() );
		return vErr;
	}
	
	/** Validate the hierarchy from the current element downward.
	 *  @return An ErrorCollection with validation errors found in the 
	 *  hierarchy traversed
	 */
	public final ValidationErrorCollection validate()
	{
		return collectValidation( true );
	}
	
	/** Find validation errors from the current element downward.
	 *  @return An ErrorCollection with validation errors found in the 
	 *  hierarchy traversed
	 */
	public final ValidationErrorCollection validateWithErrorsOnly()
	{
		return collectValidation( false );
	}

	/**
	 * Return the meta data of this property
	 */
	public final MetaData getMetaData()
	{
		FieldBase$FieldData fd = getFieldData();
		if( null == fd.meta ) {
			MetaData meta = getSchema().getMetaData();
			if( !getSchema().repeatable && getSchema().declaredType != 11 ) {
				fd.meta = meta; // Pull from schema
			} else {
				fd.meta = new MetaData();
				fd.meta.type = 0;
				fd.meta.name = getSchema().name;
				fd.meta.numChildren = 0;

				fd.meta.minLength = getMinItems();
				fd.meta.maxLength = getMaxItems();

				fd.meta.minRepeat = 1; 
				fd.meta.maxRepeat = 1;

				fd.meta.required = isRequired();
				fd.meta.hidden = isHidden();
				fd.meta.choiceGroup = false;
				fd.meta.dataType = meta.dataType;
				if( 11 == getSchema().typeCode ) {
					FieldAdapter fa = ( (FieldAdapter) getSchema().mvField ).copy();
					fa.setVariableInfo( getRestrictions() );
					fd.meta.pMetaElement = fa;
				} else {
					IntList indexes = getIndexes();
					MVSegment ms = (MVSegment) segment.getMetaData().pMetaElement;
					try {
						MVComposite mc = null;
						for( int i = 0, size = indexes.size(); i < size; ++i ){
							MVField mf = null;
							if( null == mc ) {
								mf = ms.getField( indexes.item( i ) );
							} else {
								mf = mc.getField( indexes.item( i ) );
							}
							if ( i == size - 1 ) {
								fd.meta.pMetaElement = mf;
							} else {
								mc = mf.getComposite();
							}
						}
					} catch( BadParameterException bpe ){ 
					} catch( IllegalOperationException ioe ){

					}
				}
			}
		}
		return fd.meta;
	}

	/**
	 * Just returns zero
	 */
	public final int getElementCount()
	{
		return 0;
	}
	public final MessageElement getElementAt( int index )
	{
		throw new IllegalOperationException(
			"getElementAt() cannot be called on primitive fields" );
	}
	public final MessageElement getElementAt( String xpath )
	{
    if (parent != null && xpath.startsWith("(parent)")) {
			if (xpath.length() > "(parent)".length() + 1)
			{
				return parent.getElementAt(xpath.substring("(parent)".length() + 1));
			}
			else
			{
				return parent; //relative path ended with (parent)
			}
    } else {
      throw new IllegalOperationException(
        "getElementAt() cannot be called on primitive fields");
    }
	}
	public final ElementCollection getElementCollection( String xpath )
	{
		throw new IllegalOperationException(
			"getElementCollection() cannot be called on primitive fields" );
	}
	public final void removeElementAt( int index )
	{
		throw new IllegalOperationException(
			"removeElementAt() can only be called on repeating items" );
	}
	public final void removeAllElements()
	{
		throw new IllegalOperationException(
			"removeAllElements() can only be called on repeating items" );
	}
  public final MessageElement appendElement( String path )
  {
    throw new IllegalOperationException(
      "appendElement() can only be called on repeating items" );
  }
	public final MessageElement appendElement()
	{
		throw new IllegalOperationException(
			"appendElement() can only be called on repeating items" );
	}
	/* package */ final boolean setParentLink(
		AbstractSegment s, int index )
	{
		throw new IllegalOperationException( "Internal error" );
	}

	public final MessageElement getParent(){
		return parent;
	}

	/* package */ final boolean hasIndex( int idx )
	{
		return false;
	}

	/* package */ final boolean applyRuleTo( ParseInput rdr,
		ValidationErrorMap reporter, Options options )
	{
		BitWriter sch = getSeparators();
		String pStr = rdr.getCurrent();
		if( sch.isOpen( 2 ) && pStr.equals( sch.getSlotText( 2 ) ) ) {
			setNull();
		} else {
			if( pStr.length() != 0 ) {
				boolean error = false;

				// Numeric field length check
				int dt = getDataType();
				if( 13 == dt ||
					12 == dt ) {
					int minLen = getMinItems();
					int maxLen = getMaxItems();

					if( minLen != 0 || maxLen != 0 ) {
						int fieldLen = getLengthOf( pStr );
						if( ( fieldLen < minLen ) ||
							( maxLen != 0 && fieldLen > maxLen ) ) {
							error = true;
						}

						if( 0 != pStr.length() ) {
							int i = 0;
							if( '+' == pStr.charAt( i ) ||
								'-' == pStr.charAt( i ) ) ++i;
							if( i < pStr.length() && '0' == pStr.charAt( i ) &&
								fieldLen > minLen ) {
								error = true;
							}
						}
					}
				}

				if( !error ) {
					int mode = getSchema().subType;
					if( 6 == mode || 7 == mode ) {
						/* Remove leading zeroes, keeping the sign */
						int lpIdx = 0;
						char [] pStrBuf = pStr.toCharArray();
						if( '+' == pStrBuf[0] ||
							'-' == pStrBuf[0] ) {
							lpIdx = 1;
						}
						int firstDigit = -1;
						for( int i = lpIdx; i < pStrBuf.length; ++i ) {
							if( pStrBuf[i] != '0' ) {
								firstDigit = i;
								break;
							}
						}
						if( -1 == firstDigit ) {
							pStrBuf[lpIdx] = '0';
							pStr = new String( pStrBuf, 0, lpIdx + 1 );
						} else {
							if( firstDigit != 0 && pStrBuf[firstDigit] == '.' ) {
								firstDigit--;
							}
							if( firstDigit > lpIdx ) {
								if( 1 == lpIdx ) {
									--firstDigit;
									pStrBuf[firstDigit] = pStrBuf[0];
								}
								pStr = new String( pStrBuf, firstDigit,
									( pStrBuf.length - firstDigit ) );
							}
						}
					} else if( sch.isOpen( 4 ) && getSchema().typeCode != 5 ) {
						// Trim padding, maybe
						if( !sch.isStrictLength() || sch.isTruncating() ) {
							if( mode != 3 && mode != 1 ) {
								mode = 4;
							} else {
								mode = 5;
							}
						}
						int trimPtr = 0;

						switch( mode ) {
						case 2:
						case 4:
							trimPtr = StringUtils.findLastNotOf(
								pStr, sch.getSlotText( 4 ).charAt( 0 ) );
	
							if( -1 == trimPtr ) {
								pStr = "";
							} else {
								pStr = pStr.substring( 0, trimPtr + 1 );
							}
							break;
						case 3:
						case 5:
							trimPtr = StringUtils.findFirstNotOf(
								pStr, sch.getSlotText( 4 ).charAt( 0 ) );
							if( -1 == trimPtr ) {
								pStr = "";
							} else {
								pStr = pStr.substring( trimPtr );
							}
							break;
						default:
							break;
						}
					}

					if( pStr.length() != 0 ) {
						// Determine whether to postpone range checking or no
						if( ( null != getSchema().getValueParser() &&
							!getSchema().repeatable ) ||
							!isNumeric() ) {
							if( isEncoded() ) {
								// Convert to blob
								byte [][] pbuf = new byte [1][];
								if( BinaryEncoder.decode( getSchema().typeCode, pStr, pbuf ) ) {
									value = pbuf[0];
								} else {
									value = null;
								}
							} else if( getSchema().binary ) {
								value = encodeUnicode( pStr );
							}
						} else {
							deferredCheck = true;
						}
					}
				}
			}

			if( pStr.length() == 0 ) {
				value = null;
			} else if( !getSchema().binary ) {
				value = pStr; // Store value
			}

			// Keep count of character data
			if( sch.isCounting() ) {
				sch.countData( this, pStr );
			}
		}
		refreshDependents();
		return true;
	}

	/* package */ final void refreshDependents()
	{
		if( getSchema().hasDependents() ) {
			parent.updateRange(
				index, -1, false );
		}
	}

	/** If the field contains purely numeric data, calculate and return the
	 * text value for the data field.
	 * @return The text value of the field
	 */
	/* package */ final String formatNumericValue()
	{
		int uiType = getDataType();

		if( 4 == uiType ){
			return parent.getStringAt( index );
		}

		double val = parent.getNumberAt( index );
		if( 0 == uiType ) {
			return String.valueOf(
				new Double( val ).intValue() );
		} else if( 1 == uiType ||
			12 == uiType ) {
			return String.valueOf(
				new Double( val ).longValue() );
		} else {
			return String.valueOf( val );
		}
	}

		
	/**
	 * Return the situational rule for the field.  Returns null if the
	 * field is not repeatable or there is no MV data.
	 */
	/* package */ final CompoundCondition getSituationalRule()
	{
		return ( getSchema().repeatable && null != segment.getSegmentDef2() )
			? segment.getSegmentDef2().builder.readExtra(
				getIndexes(), 0 ) : null;
	}
	/* package */ final AdvancedValidationRules getAdvancedRules()
	{
		return ( getSchema().repeatable && null != segment.getSegmentDef2() )
			? segment.getSegmentDef2().builder.readConstant(
				getIndexes(), 0 ) : null;
	}

	/* package */ final boolean validateSituational( int segNum,
		BitWriter sch,
		ValidationErrorCollection vErr,
		boolean vChecking )
	{
			boolean content = true;

		/* Check whether situational rule should be verified. */
		CompoundCondition rule;

			int mode = sch.getErrorCode( ErrorCodes.SituationalRuleError );
			if( ( 0 == mode ) ||
					( 2 == mode && vChecking ) ) {
					if( null != ( rule = getSituationalRule() ) ) {
							/* Have a rule; see if it's satisfied */
							int err = 0;
							if( rule.evaluate( this ) ) {
									/* Field should contain data. */
									if( isEmpty() ) {
											err = 1;
									}
							} else {
									/* Field should be absent/empty */
									if( !isEmpty() ) {
											err = 1;
									}
							}
							if( 0 != err ) {
									vErr.add( new ValidationError(
															getPath(),
															"Situational rule violated",
															ErrorCodes.SituationalRuleError,
															segNum, getEncodedString(), mode ) );
									content = false;
							}
					}
			}
			return content;
	}

	/* package */ final boolean validateAdvancedRule( String pStr,
		int segNum, BitWriter sch,
		ValidationErrorCollection vErr,
		boolean vChecking )
	{
			AdvancedValidationRules rule;
		int mode = sch.getErrorCode( ErrorCodes.FieldDoesNotMatchAdvancedValidationRuleRegExp );
		if( ( 0 == mode ) ||
				( 2 == mode && vChecking ) ) {		
				rule = getAdvancedRules();
	
				return ( null == rule ) ||
						( rule.validate( this, pStr, getPath(), getEncodedString(),
								segNum, sch, vErr, vChecking ) );
		} else {
			return true;
		}
	}

	/* package */ final MessageSetDef getHeader(){
		return getSchema().file;
	}

	protected int getLengthOf( String value )
	{
		int localtype = getDataType();
		if( !( localtype == 13 ||
			localtype == 12 ) ) {
			throw new IllegalArgumentException( "Wrong datatype" );
		}
		int fieldLen = value.length();
		if( fieldLen != 0 ) {
			if( '+' == value.charAt( 0 ) || '-' == value.charAt( 0 ) ) {
				fieldLen--;
			}
			if( localtype == 13 &&
				value.indexOf( '.' ) != -1 ) {
				fieldLen--;
			}
		}
		return fieldLen;
	}

	/**
	 * Checks and reports length inconsistencies
	 * @param pStr	The string containing the data
	 * @param localType	The field datatype
	 * @param sch		The SEPARATORS object
	 * @param vErr		The error collection containing the errors
	 * @param vChecking	Whether to include warnings
	 * @return the actual length of the field
	 */
	protected final int validateLength( String pStr,
		int localType, BitWriter sch,
		ValidationErrorCollection vErr,
		boolean vChecking )
	{
		int uiFieldActualLen = 0;
		int uiMin = getMinItems();
		int uiMax = getMaxItems();
		if( 0 == uiMin && 0 == uiMax ) {
			return pStr.length();
		} else {
			// Determine actual length
			if( getSchema().binary ) {
				uiFieldActualLen = ( null == value ) ? 0 : ( (byte[]) value ).length;
			} else if( 12 == localType ||
				13 == localType ) {
				uiFieldActualLen = getLengthOf(
					pStr )	;
			} else {
				/* Flatten before length check if necessary. */
				if( getSchema().file.enabled ) {
					sch.resetOutput();
					validateRecursive( true, sch, false, false, null );
					uiFieldActualLen = sch.getOutputBuffer().length();
				} else {
					uiFieldActualLen = pStr.length();
				}
			}

			// Check minimum
			if( uiFieldActualLen < uiMin ) {
				int subType = getSchema().subType;
				if( 0 == subType || 
					1 == subType ||
					sch.getSlotText( 4 ).length() == 0 ) {
					int mode = sch.getErrorCode(
						ErrorCodes.FieldTooShortError );

					if( 0 == mode || ( 2 == mode && vChecking ) ) {
						vErr.add( new ValidationError(
							getPath(),
							"Field too short: " + uiFieldActualLen
							+ " < " + uiMin,
							ErrorCodes.FieldTooShortError,
							segment.getSegmentNumber(), getEncodedString(), mode ) );
					}
				}
			}

			// Check maximum
			if( 0 != uiMax &&
				uiFieldActualLen > uiMax ) {
				if( sch.isStrictLength() &&
				!sch.isTruncating() ) {
					int mode = sch.getErrorCode(
						ErrorCodes.FieldTooLongError );

					if( 0 == mode || ( 2 == mode && vChecking ) ) {
						vErr.add( new ValidationError(
							getPath(),
							"Field too long: "
							+ uiFieldActualLen + " > " + uiMax,
							ErrorCodes.FieldTooLongError,
							segment.getSegmentNumber(),
							getEncodedString(), mode ) );
					}
				} else {
					int mode = sch.getErrorCode(
						ErrorCodes.FieldTooLongTruncatedError );

					if( 0 == mode || ( 2 == mode && vChecking ) ) {
						vErr.add( new ValidationError(
							getPath(),
							"Field too long, truncated: "
							+ uiFieldActualLen + " > " + uiMax,
							ErrorCodes.FieldTooLongTruncatedError,
							segment.getSegmentNumber(),
							getEncodedString(), mode ) );
					}
				}
			}

			return uiFieldActualLen;
		}
	}

	/**
	 * Private helper for constructing strings holding the result of an
	 * unresolved hierarchical path.
	 * @param xpath The starting path on which to construct the extended path
	 * 	from
	 * @return A string representing the extended path from the starting
	 * 	xpath
	 */
	protected final String resolvePath( String xpath )
	{
		StringBuffer retPath = new StringBuffer();
		String resolvedPath = getPath();
		AbstractMessageElement nnlg = null;

		// Find a named level group as parent, this will be used to
		// create the next level base xpath
		for( AbstractMessageElement nlg = parent; nlg.hasRepeats(); 
			nlg = (AbstractMessageElement) nlg.getParent() ) {
			if( nlg.getParent().getNodeType() == 3 ) {
				nnlg = nlg;
				break;
			}
		}
		if( null != nnlg ) {
			// There is a next level group, the base of the path must be based on
			// this next level
			retPath.append( nnlg.getPath() );
			retPath.append( "/" );
		}

		retPath.ensureCapacity( retPath.length() + xpath.length() + 10 );
		retPath.append( xpath );		
		int i = 0;
		int minLen = ( retPath.length() < resolvedPath.length() ? retPath.length() : resolvedPath.length() );
		for( ; i < minLen; ++i ) {
			if( resolvedPath.charAt( i ) == '[' ) {
				int j = resolvedPath.indexOf( ']', i );
				String substring = resolvedPath.substring( i, j + 1 );
				retPath.insert( i, substring );
				minLen = ( retPath.length() < resolvedPath.length() ? retPath.length() : resolvedPath.length() );
			} else if( resolvedPath.charAt( i ) != retPath.charAt( i ) ) {
				break;
			}
		}
		if( retPath.length() < resolvedPath.length() ) {
			if( resolvedPath.charAt( i ) == '[' ){
				int j = resolvedPath.indexOf( ']', i );
				if( j != -1 ){
					/*  If found, make sure that it isn't the terminal
						character.  If so, ignore. */
					if( j != resolvedPath.length() - 1 ){
						String substring = resolvedPath.substring( i, j + 1 );
						retPath.insert( i, substring );
					}
				}
			}
		}

		return retPath.toString();
	}

		/** Encode a string into a byte array as little endian Unicode.
		 */
	private final byte [] encodeUnicode( String input )
	{
		try {
			return input.getBytes( "UnicodeLittleUnmarked" );
		} catch( UnsupportedEncodingException uee ){
			byte [] ret = new byte [input.length() * 2];
			for( int i = 0; i != input.length(); ++i ){
				char c = input.charAt( i );
				ret[i * 2] = (byte) ( c & 0xFF );
				ret[(i * 2) + 1] = (byte) ( ( c & 0xFF00 ) >>> 8 );
			}
			return ret;
		}
	}

			/** Decode a byte array holding little endian Unicode into a string.
		 */
	private final String decodeUnicode( byte [] input )
	{
		try {
			return new String( input, "UnicodeLittleUnmarked" );
		} catch( UnsupportedEncodingException uee ){
			try {
				return new String( input, "UnicodeLittle" );
			} catch( UnsupportedEncodingException uee2 ){
				StringBuffer sbRet = new StringBuffer( input.length / 2 );
				for( int i = 0; i != input.length; i += 2 ){
					sbRet.append( (char)
						( ( input[i + 1] << 8 ) | input[i] ) );
				}
				return sbRet.toString();
			}
		}
	}

	protected final void normalizeNumber(){
		if( !getSchema().binary ) {
				String nativeStr = (String) value;
				if( null != nativeStr &&
					nativeStr.length() != 0 ) {
					if( null != getCachedRange() ) {
						switch( getSchema().typeCode ) {
						case 0:
						case 1:
						case 12:
							if( getCachedRange().matchesString( nativeStr ) ) {
								nativeStr = new Integer(
									getCachedRange().getIntValue() ).toString();
							}
							break;
						case 2:
						case 3:
						case 13:
							if( getCachedRange().matchesString( nativeStr ) ) {
								nativeStr = new Double(
									getCachedRange().getDoubleValue() ).toString();
							}
							break;
						default:
							break;
						}
						value = nativeStr;
					}
				}
		}
		deferredCheck = false;
	}

	/* package */ final int findChildIndex( String orArray, int len,
		boolean justmatch )
	{
			throw new IllegalOperationException(
					"Cannot count fields" );
	}
	
	/* package */ final int countSegments( boolean bool )
	{
			throw new IllegalOperationException(
					"Cannot count fields" );
	}
	
	/* package */ final int countFields( boolean bool )
	{
			throw new IllegalOperationException(
					"Cannot count fields" );
	}
	
	/* package */ final int countRepeats( boolean bool )
	{
			throw new IllegalOperationException(
					"Cannot count fields" );
	}

	/* package */ final boolean hasRepeats() {
		return null != parent;
	}
	
	/**
	 * Returns the segment that holds this field.
	 */
	/* package */ final AbstractSegment getContainer()
	{
		return segment;
	}
	
	/* package */ final StringBuffer appendEncoded( StringBuffer sb ){
	    parent.appendEncoded( sb );
	    if( parent.getNodeType() == 2 ){
	      sb.append( '[' );
	      if( index < 10 ) {
	        sb.append( (char)( 48 + index ) );
	      } else if( index < 100 ) {
	        sb.append( (char) ( 48 + ( index / 10 ) ) );
	        sb.append( (char) ( 48 + ( index % 10 ) ) );        
	      } else {
	        sb.append( index );
	      }
	      sb.append( ']' );
	    }
	    else{
	      if( sb.length() > 0 ) sb.append( '.' );
	      sb.append( index + 1 );
	    }
	    return sb;
	  }
	
		public final int getSegmentNumber()
		{
			return segment.getSegmentNumber();
		}
		public final int getSegmentNumberInMessage()
		{
			return segment.getSegmentNumberInMessage();
		}

				/**
		 * Just do nothing
		 */
		protected final void invalidateChildren() {}

	public final boolean getUserData( String key, StringBuffer result ){
		int uiTagID = getSchema().file.owner.indexOfName( key );
		if( uiTagID != -1 && 
			getSchema().tagNames != null &&
			getSchema().tagNames.containsKey( new Integer( uiTagID ) ) ){
			result.append( (String) getSchema().tagNames.get( new Integer( uiTagID ) ) );
			return true;	
		} else{
			return false;
		}
	}

	/**
	 * Writes this object to an ObjectOutput.
	 * @param  A <code>java.io.ObjectOutput</code> object.
	 * @exception java.io.IOException
	 */
	public final void writeExternal(ObjectOutput out) throws IOException{

		super.writeExternal(out);

		out.writeBoolean(deferredCheck);
		out.writeBoolean(nullFlag);
		out.writeByte(fieldType);
		out.writeObject(value);

		return;

	}

	/**
	 * Reads this object from an ObjectInputStream.
	 * @param  A <code>java.io.ObjectInput</code> object.
	 * @exception java.io.IOException
	 */
	public final void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{

		super.readExternal(in);

		deferredCheck = in.readBoolean();
		nullFlag = in.readBoolean();
		fieldType = in.readByte();
		value = in.readObject();

		return;

	}

	/* package */ final void validateTree( BitWriter sch,
		ValidationErrorCollection vErr, boolean vChecking, boolean unchanged )
	{
		validateInto( sch, vErr, vChecking, unchanged );
	}

	/* Whether a required field may be missing: imported definitions or tag counts may supply it */
	private final boolean allowsMissing( MessageSetDef header, Descriptor tagInfo )
	{
		return header.importCount > 0 || tagInfo.isEnabled();
	}

	/* The nearest parent that names a level of the path: the segment */
	private final AbstractMessageElement getNamedLevelParent()
	{
		return segment;
	}

	/* The conditions of the field apply when the segment's item rules cover its indexes */
	/* package */ final boolean matchesIndexes( MessageSetDef set, AbstractSegment holder )
	{
		return holder.matchesIndexes( getIndexes(), 0 );
	}
}
