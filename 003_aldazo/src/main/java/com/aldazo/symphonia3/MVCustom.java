package com.aldazo.symphonia3;

/**
 * This interface defines the getXXX methods used to access the meta knowledge
 * defining the contents of a custom segment.  
 */

public interface MVCustom extends MVMessageElement
{
	/**
	 * Name of the custom segment
	 */
	public String getName();
	
	/**
	 * The standard EDI base type.
	 */
	public int getBaseType();
	
	/**
	 * Which separators are allowed - index from 0x1C and up.  Data is a set of boolean flags.
	 */
	public boolean[] getAllowedSeparators();
	
	/**
	 * Returns true if Symphonia will evaluate the content of this field
	 * for validity and invalidity.  Otherwise, it is not checked.
	 */
	public boolean doValidation();

	/**
	 * Determine if this field has a regular expression associated with it or not.
	 */
	public boolean hasRegularExpression();
	
	/**
	 * Get the contents of the regular expression.
	 */
	public String getRegularExpression();
	
	/**
	 * Determine if we should treat N arbitrarily large escape characters
	 * as starting and ending characters of escaped content.
	 */
	public boolean isUsingSpecialEscapeCharacters();
	
	/**
	 * Get the start escape character.  All ascii and unicode values allowed.
	 */
	public int getStartEscapeCharacter();
	
	/**
	 * Get the end escape character.  All ascii and unicode values allowed.
	 */
	public int getEndEscapeCharacter();
	
	/**
	 * Determine the number of character ranges we are to interpret.
	 */
	public int getCharacterRangeCount();

	/**
	 * Access the CharacterRange located at the indicated index.
	 */
	public MVCharacterRange getCharacterRange(int index);
}
