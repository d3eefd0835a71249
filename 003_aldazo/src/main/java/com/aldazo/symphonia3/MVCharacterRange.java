package com.aldazo.symphonia3;

/**
 * This interface defines the getXXX methods used to access the contents of 
 * a custom segment's character range specification.
 */
public interface MVCharacterRange
{
	/**
	 * Determine if this range allows the characters or does not.
	 */
	public boolean isAllowed();
	
	/**
	 * Get the character code starting this range.
	 */
	public int getStartChar();
	
	/**
	 * Get the character code ending this range.
	 */
	public int getEndChar();
}
