package com.aldazo.mapper.external;

import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.RefValue;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * This class contains standard external methods callable from Rimu.
 */
public final class StdFunctions {

	// loaded ini files, keyed by file name
	protected static HashMap iniFiles = new HashMap( );

	/**
	 * Searches for the index of the first occurrence of substring in string.
	 * Returns -1 if substring is not found.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>Find?</b> String=( string ), Substring=( substring )
	 * </code></p>
	 */
	public static Referent StrFind( Referent[] refs ) 
		throws RimuError 
	{
		String string = ( (RefValue) refs[0] ).getReferentValue(
			).stringValue( );
		if ( string == null )
			return new RefValue( -1 );
		String pattern = ( (RefValue) refs[1] ).getReferentValue(
			).stringValue( );
		if ( pattern == null )
			return new RefValue( -1 );
		int idx = string.indexOf( pattern );
		return new RefValue( idx );
	}

	/**
	 * Search's for the index of the last occurrence of substring in string.
	 * Returns -1 if substring is not found.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>RevFind?</b> String=( string ), Substring=( substring )
	 * </code></p>
	 */
	public static Referent StrRFind(  Referent[] refs  )
		throws  RimuError
	{
		String haystack = (  (  RefValue  )  refs[0]  ).getReferentValue(  
			).stringValue(  );
		if (  haystack == null  )
			return new RefValue(  -1  );
		String needle = (  (  RefValue  )  refs[1]  ).getReferentValue(  
			).stringValue(  );
		if (  needle == null  )
			return new RefValue(  -1  );
		int idx = haystack.lastIndexOf(  needle  );
		return new RefValue(  idx  );
	}

	/**
	 * Tests if the input string is a representation of a numeric value.  
	 * Returns true if the string represents a number.  Accepted characters
	 * are: decimal place. 0-9 
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>IsNumeric?</b> String=( string )
	 * </code></p>
	 */
	public static Referent IsNumeric( Referent[] refs ) 
		throws RimuError
	{
		String string = ( (RefValue) refs[0] ).getReferentValue(
			).stringValue( );
		if ( string == null )
			return new RefValue( false );
		int len = string.length( );
		for ( int i = 0; i < len; i++ ) {
			if ( ( Character.isDigit( string.charAt( i ) ) == false ) &&
				( string.charAt(i) != '.' ))
				return new RefValue( false );
		}
		return new RefValue( true );
	}

	/**
	 * Converts the given string to an integer value.  The string is trimmed
	 * and everything from the first .(decimal) on is dropped.  Returns 0 if
	 * the value is not a string or cannot be parsed.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>StrToInt?</b> String=( string )
	 * </code></p>
	 */
	public static Referent StrToInt( Referent[] refs ) 
		throws RimuError 
	{
		int result = 0;
		ValueObject vo = ( (RefValue) refs[0] ).getReferentValue( );
		if ( vo.type( ) == 3 ) { // string value
			String string = vo.stringValue( ).trim( );
			int dotPos = string.indexOf( "." );
			if ( dotPos != -1 ) {
				string = string.substring(  0,  dotPos  );
			}

			try {
				result = Integer.parseInt( string );
			} catch ( NumberFormatException ex ) {
				// fall out with a value of zero
			}
		}
		return new RefValue( result );
	}

	/**
	 * Converts the given integer to a string value.  Returns "0" if the
	 * value is not an integer.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>IntToStr?</b> String=( integer )
	 * </code></p>
	 */
	public static Referent IntToStr(Referent[] refs) throws RimuError {
		String result = "";
		ValueObject vo = ( (RefValue) refs[0]).getReferentValue();
		if (vo.type() == 1) // integer value
			result = vo.toString();
		else
			result = "0";

		return new RefValue( result );
	}

	/**
	 * Converts the given string to a floating point (real) number.  Returns
	 * 0.0 if the value is not a string or cannot be parsed.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>StrToDbl?</b> String=( string )
	 * </code></p>
	 */
	public static Referent StrToDbl( Referent[] refs )
		throws RimuError
	{
		double result = 0.0;
		ValueObject vo = ( (RefValue) refs[0] ).getReferentValue( );
		if ( vo.type( ) == 3 ) { // string value
			try {
				result = Double.parseDouble( vo.stringValue( ) );
			}
			catch ( NumberFormatException ex ) {
				// fall out with value of 0.0
			}
		}
		return new RefValue( result );
	}

	/**
	 * Converts the given double number to a string value.  Trailing zeros
	 * after the decimal point are removed, and the point too if nothing
	 * follows it.  Returns "0.0" if the value is not a double.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>DblToStr?</b> Number=( double )
	 * </code></p>
	 */
	public static Referent DblToStr( Referent[] refs)
		throws RimuError
	{
		String result = "";
		ValueObject vo = ( (RefValue) refs[0] ).getReferentValue( );
		if ( vo.type( ) == 2 ) { // double value
			result = vo.toString( );
			int dotPos = result.indexOf( "." );
			if ( dotPos != -1 ) {
				while ( result.endsWith( "0" ) ) {
					result = result.substring( 0, result.length( ) - 1 );
				}
				if ( result.length( ) == ( dotPos + 1 ) ) {
					result = result.substring( 0, dotPos );
				}
			}
		}
		else
			result = "0.0";
		return new RefValue( result );
	}

	/**
	 * Extracts a substring of the given arguments string starting at the
	 * beginning of the substring and going to the nth chracter.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>Left?</b> String=( string ), EndingAt=( integer )
	 * </code></p>
	 */
	public static Referent StrLeft( Referent[] refs)
		throws RimuError
	{
		String string = ( (RefValue) refs[0]).getReferentValue().stringValue();
		if (string == null)
			return new RefValue( "" );
		int endPos = ( (RefValue) refs[1]).getReferentValue().intValue();
		if ( endPos < 0 )
			endPos = string.length( ) + 1;
		if ( string.length( ) < endPos ) {
			return new RefValue( string );
		}
		return new RefValue( string.substring( 0, endPos ) );
	}

	/**
	 * Returns the last n characters of the given arguments string, or the
	 * whole string if it is shorter than n.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>Right?</b> String=( string ), StartingAt=( integer )
	 * </code></p>
	 */
	public static Referent StrRight( Referent[] refs)
		throws RimuError
	{
		String string = ( (RefValue) refs[0]).getReferentValue().stringValue();
		if (string == null)
			return new RefValue( "" );
		int startPos = ( (RefValue) refs[1]).getReferentValue().intValue();
		int stringLength = string.length( );
		if ( stringLength < startPos)
			return new RefValue( string );
		return new RefValue( string.substring(
			stringLength-startPos) );
	}

	/**
	 * Extracts a substring of the given length from the given arguments 
	 * string.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>Mid?</b> String=( string ), StartingAt=( integer ), Length=( integer )
	 * </code></p>
	 */
	public static Referent StrMid(Referent[] refs)
		throws RimuError
	{
		String string = ( (RefValue) refs[0]).getReferentValue().stringValue();
		if ( string == null )
			return new RefValue( "" );
		int startPos = ( (RefValue) refs[1]).getReferentValue().intValue();
		int length = ( (RefValue) refs[2]).getReferentValue().intValue();
		String result = null;
		int stringLength = string.length( );
		if ( stringLength < startPos )
			result = "";
		else if ( stringLength < (startPos + length) )
			result = string.substring( startPos, stringLength );
		else
			result = string.substring( startPos, startPos + length );
		return new RefValue( result );
	}

	/**
	 * Returns the number of char that make up the string, or -1 for a null
	 * string.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>Size?</b> String=( string )
	 * </code></p>
	 */
	public static Referent StrSize( Referent[] refs)
		throws RimuError
	{
		String string = ( (RefValue) refs[0]).getReferentValue().stringValue();
		if (string == null)
			return new RefValue( -1 );
		int size = string.length( );
		return new RefValue( size );
	}

	/**
	 * Changes the input string to all upper case
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>ToUpper?</b> String=( string )
	 * </code></p>
	 */
	public static Referent StrToUpper(Referent[] refs)
		throws RimuError
	{
		String string = ( (RefValue) refs[0]).getReferentValue().stringValue();
		if ( string == null )
			return new RefValue( "" );
		return new RefValue( string.toUpperCase( ) );
	}

	/**
	 * Changes the input string to all lower case
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>ToLower?</b> String=( string )
	 * </code></p>
	 */
	public static Referent StrToLower(Referent[] refs)
		throws RimuError
	{
		String string = ( (RefValue) refs[0]).getReferentValue().stringValue();
		if ( string == null )
			return new RefValue( "" );
		return new RefValue( string.toLowerCase( ) );
	}

	/**
	 * Trims whitespace off the front and end of the string (like java
	 * String.trim( )). Returns an empty string for a null string.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>Trim?</b> String=( string )
	 * </code></p>
	 */
	public static Referent StrTrim( Referent[] refs )
		throws RimuError
	{
		String string = ( (RefValue) refs[0]).getReferentValue().stringValue();
		if ( string == null )
			return new RefValue( "" );
		return new RefValue( string.trim( ) );
	}

	/**
	 * Trims whitespace off the front of the string.  Whitespace can be
	 * space, newline, return, tab, feed, etc.  Returns an empty string for
	 * a null string.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>TrimL?</b> String=( string )
	 * </code></p>
	 */
	public static Referent StrTrimL( Referent[] refs )
		throws RimuError
	{
		String string = ( (RefValue) refs[0]).getReferentValue().stringValue();
		if ( string == null )
			return new RefValue( "" );
		int left = 0;
		for ( ; left < string.length( ); left++)
			if ( Character.isWhitespace( string.charAt( left ) ) == false )
				break;
		if ( left < string.length( ) ) {
			return new RefValue( string.substring( left ) );
		}
		else
			return new RefValue( "" );
	}

	/**
	 * Trims whitespace off the end of the string.  Whitespace can be
	 * space, newline, return, tab, feed, etc.  Returns an empty string for
	 * a null string.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>TrimR?</b> String=( string )
	 * </code></p>
	 */
	public static Referent StrTrimR( Referent[] refs)
		throws RimuError
	{
		String string = ( (RefValue) refs[0]).getReferentValue().stringValue();
		if ( string == null )
			return new RefValue( "" );
		int right = string.length( ) - 1;
		for ( ; right >= 0; right--)
			if ( Character.isWhitespace( string.charAt( right ) ) == false )
				break;
		if ( right >= 0 ){
			return new RefValue( string.substring( 0, right + 1 ) );
		} else {
			return new RefValue( "" );
		}
	}

	/**
	 * Replaces all the occurrences of substring contained in
	 * string with newSubstring.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>Replace?</b> String=( string ), SubString=( string ), With?=(
	 * newSubstring )
	 * </code></p>
	 */
	public static Referent StrReplace(Referent[] refs)
		throws RimuError
	{
		String string = ( (RefValue) refs[0]).getReferentValue().stringValue();
		String pattern = ( (RefValue) refs[1]).getReferentValue( ).stringValue( );
		String replace = ( (RefValue) refs[2]).getReferentValue( ).stringValue( );
		if ( string == null )
			return new RefValue( "" );
		if ( null == pattern || pattern.equals( "" ) )
			return new RefValue( string );
		if ( null == replace )
			replace = "";

		StringBuffer buf = new StringBuffer( string.length( ) );
		
		for ( int i = 0; i < string.length( ); ){
			if ( true == string.startsWith( pattern, i ) ){
				i += pattern.length( );
				buf.append( replace );
			} else {
				buf.append( string.charAt( i++ ) );
			}
		}
		return new RefValue( buf.toString( ) );
	}

	/**
	 * This method removes all occurances of substring from the string.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>Remove?</b> String=( string ), Substring=( string )
	 * </code></p>
	 */
	public static Referent StrRemove(Referent[] refs)
		throws RimuError
	{
		String string = ( (RefValue) refs[0]).getReferentValue().stringValue();
		String pattern = ( (RefValue) refs[1]).getReferentValue( ).stringValue( );
		if ( string == null )
			return new RefValue( "" );
		if ( null == pattern || pattern.equals( "" ) )
			return new RefValue( string );

		StringBuffer buf = new StringBuffer( string.length( ) );
		
		for ( int i = 0; i < string.length( ); ){
			if ( true == string.startsWith( pattern, i ) ){
				i += pattern.length( );
			} else {
				buf.append( string.charAt( i++ ) );
			}
		}
		return new RefValue( buf.toString( ) );
	}

	/**
	 * This method will remove the chars from the given string
	 * if they appear int he chars field.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>RemoveChars?</b> String=( string ), InThisString? Chars=( string )
	 * </code></p>
	 */
	public static Referent StrRemoveChars( Referent[] args ) {
		String string = ( (RefValue) args[0]).getReferentValue( ).stringValue(
			);
		String set = ( (RefValue) args[1]).getReferentValue( ).stringValue( );
		if ( string == null )
			return new RefValue( "" );
		if ( set == null || set.equals( "" ) )
			return new RefValue( string );
		// now populate the removal array list
		ArrayList chars = new ArrayList( );

		for ( int i = 0; i < set.length( ); i++ ) {
			chars.add( "" + set.charAt( i ) );
		}

		ArrayList strChars = new ArrayList( );

		for ( int i = 0; i < string.length( ); i++ ) {
			strChars.add( "" + string.charAt( i ) );
		}
		// remove items from string
		boolean tooled = strChars.removeAll( chars );
		String tooledBy = "";
		// reconstitute string
		if ( tooled == true ) {
			for ( int i = 0; i < strChars.size( ); i++ ) {
				tooledBy += strChars.get( i );
			}
		} else {
			tooledBy = string;
		} // end of else
		
		return new RefValue( tooledBy );
	}

	/**
	 * Returns back a string that has been reversed.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>Reverse?</b> String=( string )
	 * </code></p>
	 */
	public static Referent StrReverse( Referent[] refs) {
		String string = ((RefValue) refs[0]).getReferentValue().stringValue();
		if ( null == string )
			return new RefValue( "" );
		StringBuffer buf = new StringBuffer( string );
		return new RefValue(  buf.reverse( ).toString(  ) );
	}

	/**
	 * Converts the given double to an integer number.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>DblToInt?</b> Double=( double )
	 * </code></p>
	 */
	public static Referent DblToInt( Referent[] refs) 
		throws RimuError
	{
		int result = (int) ((RefValue) refs[0]).getReferentValue( ).doubleValue( );
		return new RefValue( result ); 
	}
	
	/**
	 * Converts the given integer to a double number.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>IntToDbl?</b> Integer=( integer )
	 * </code></p>
	 */
	public static Referent IntToDbl( Referent[] refs)
		throws RimuError
	{
		double result = ((RefValue) refs[0]).getReferentValue( ).intValue( );
		return new RefValue( result );
	}
	
	/**
	 * Rounds a double to the specified number of digits.  
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>Round?</b> Number=( double ), ToDecimalPlaces=( integer )
	 * </code></p>
	 */
	public static Referent Round( Referent[] refs)
		throws RimuError
	{
		double x = ((RefValue) refs[0]).getReferentValue( ).doubleValue( );
		double exp = ((RefValue) refs[1]).getReferentValue( ).intValue(  );
		double power = Math.pow( 10.0, exp );
		double result = Math.floor( x * power + 0.5) / power;
		return new RefValue( result );
	}
	
	/**
	 * Returns the square root of the given double.  If the input is negative
	 * then -1 is returned.
	 */
	public static Referent SquareRoot( Referent[] refs)
		throws RimuError
	{
		double num = ((RefValue) refs[0]).getReferentValue( ).doubleValue( );
		double result = -1.0;
		if (num >= 0.0)
			result = Math.sqrt(num);
		return new RefValue( result );
	}
	
	/**
	 * Returns the current date as "MM/dd/yyyy" (American) or "dd/MM/yyyy".
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>CurrentDate?</b> UseAmericanFormat=( boolean )
	 * </code></p>
	 */
	public static Referent CurrentDate( Referent[] refs)
		throws RimuError
	{
		boolean american = ((RefValue) refs[0]).getReferentValue().booleanValue();
		if (american)
			return new RefValue( ( new java.text.SimpleDateFormat(
				"MM/dd/yyyy" ) ).format( new java.util.Date( ) ) );
		else
			return new RefValue( ( new java.text.SimpleDateFormat(
				"dd/MM/yyyy" ) ).format( new java.util.Date( ) ) );
	}

	/**
	 * Returns the Current Time in "HH:mm:ss" format.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>CurrentTime?</b>
	 * </code></p>
	 */
	public static Referent CurrentTime( Referent[] refs )
		throws RimuError 
	{
		return new RefValue( ( new java.text.SimpleDateFormat(
			"HH:mm:ss" ) ).format( new java.util.Date( )));
	}

	/**
	 * Returns the current date and time, with the date as "MM/dd/yyyy"
	 * (American) or "dd/MM/yyyy" and the time as "HH:mm:ss".
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>CurrentDateTime?</b> UseAmericanFormat=( boolean )
	 * </code></p>
	 */
	public static Referent CurrentDateTime( Referent[] refs)
		throws RimuError
	{
		boolean american = ((RefValue) refs[0]).getReferentValue().booleanValue();
		if ( american )
			return new RefValue( ( new java.text.SimpleDateFormat(
				"MM/dd/yyyy HH:mm:ss" ) ).format( new java.util.Date( ) ) );
		else
			return new RefValue( ( new java.text.SimpleDateFormat(
				"dd/MM/yyyy HH:mm:ss" ) ).format( new java.util.Date( ) ) );
	}
	
	/**
	 * Format's the current date and time according to user defined format.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>FormatCurrentDateTime!</b> OutputFormat=( string )
	 * </code></p>
	 */
	public static Referent FormatCurrentDateTime( Referent[] refs)
		throws RimuError
	{
		String formatStr = ((RefValue) refs[0]).getReferentValue().stringValue();
		if ( null == formatStr )
			return new RefValue( StrFTime.strftime( ) );
		return new RefValue( StrFTime.strftime( formatStr ) );
	}
	
	/**
	 * Adds the number of days to the given date, either in US or European
	 * format.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>DateAdd?</b> Date=( string ), ToDate?=( integer ), UseAmericanFormat=(
	 * boolean )
	 * </code></p>
	 */
	public static Referent DateAddDays( Referent[] refs)
		throws RimuError
	{
		String dateString = ((RefValue) refs[0]).getReferentValue().stringValue();
		int amount = ((RefValue) refs[1]).getReferentValue().intValue( );
		boolean american = ((RefValue) refs[2]).getReferentValue().booleanValue();
		Calendar date = Calendar.getInstance();
		try {
			if (american)
				date.setTime( (  new java.text.SimpleDateFormat(
					"MM/dd/yyyy" ) ).parse( dateString ) );
			else
				date.setTime( (  new java.text.SimpleDateFormat(
					"dd/MM/yyyy" ) ).parse( dateString ) );
			date.add( Calendar.DAY_OF_MONTH, amount );
			if (american)
				return new RefValue( ( new java.text.SimpleDateFormat(
					"MM/dd/yyyy" ) ).format( date.getTime( ) ) ); 
			else
				return new RefValue( ( new java.text.SimpleDateFormat(
					"dd/MM/yyyy" ) ).format( date.getTime() ));
		} catch ( ParseException pe ) {
			return new RefValue();
		}
	}
	
	/**
	 * Finds the difference of the two dates and return the 
	 * as String (years, months, days).
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>DateDifferenceAsString?</b> Date1=( string ), Date2?=( string ),
	 * UsingAmericanFormat=( boolean )
	 * </code></p>
	 */
	public static Referent DateDifferenceAsString ( Referent[] refs )
		throws RimuError
	{
		String date1String = ( ( RefValue ) refs[ 0 ] ).getReferentValue( ).stringValue( );
		String date2String = ( ( RefValue ) refs[ 1 ] ).getReferentValue( ).stringValue( );
		
		boolean american = ( ( RefValue ) refs[ 2 ] ).getReferentValue( ).booleanValue( );
		
		// sign prefix, "-" when the first date is earlier than the second
		String subvalue = "" ;
		int years = 0, months = 0, days = 0;
		Calendar start, end;

		start = Calendar.getInstance( );
		end = Calendar.getInstance( );
		
		/*
		 *  parse both dates
		 */
		try {
			if ( true == american ) {
				start.setTime( ( new java.text.SimpleDateFormat( "MM/dd/yyyy" ) ).parse( date1String ) ); 
				end.setTime( ( new java.text.SimpleDateFormat( "MM/dd/yyyy" ) ).parse( date2String ) );
			} else {
				start.setTime( ( new java.text.SimpleDateFormat( "dd/MM/yyyy" ) ).parse( date1String ) );
				end.setTime( ( new java.text.SimpleDateFormat( "dd/MM/yyyy" ) ).parse( date2String ) );
			}
		} catch ( ParseException pe ) {
			return new RefValue();
		}
		
		if ( true == start.equals( end ) ){
			return new RefValue(  years +" years, " +months +" months, " +days + " days"  );
		} else if ( true == start.before( end ) ){
			subvalue = "-";
			Calendar swap = start;
			start = end;
			end = swap;
		}
		
		final Calendar scratch = Calendar.getInstance(  );
		scratch.set( Calendar.MONTH, start.get( Calendar.MONTH ) - 1 );
		scratch.set( Calendar.YEAR, start.get( Calendar.YEAR ) );
		scratch.set( Calendar.DATE,
					 2 );
		boolean borrowedfromFeb = false;
		
		// Calculate years
		years = start.get(  Calendar.YEAR  )  -  end.get(  Calendar.YEAR  );
		
		// 29 February of a leap year against a non-leap year: step back a day
		if ( start.get( Calendar.MONTH ) == 1 ){
			if ( start.get( Calendar.DATE ) == 29 ){
				if ( start.getActualMaximum( Calendar.DATE ) == 29 ){
					if ( end.getActualMaximum( Calendar.DATE ) != 29 ){
						start.set( Calendar.DATE, start.get( Calendar.DATE ) - 1 );
						start.set( Calendar.YEAR, end.get( Calendar.YEAR ) );
						borrowedfromFeb = true;
					} else {
						start.set( Calendar.YEAR, end.get( Calendar.YEAR ) );
					}
				} else {
					start.set( Calendar.YEAR, end.get( Calendar.YEAR ) );
				}
			} else {
				start.set( Calendar.YEAR, end.get( Calendar.YEAR ) );
			}
		} else {
			start.set( Calendar.YEAR, end.get( Calendar.YEAR ) );
		}
		if ( true == start.before( end ) )
			years--;
		
			
		// Calculate months
		months = start.get( Calendar.MONTH ) - end.get( Calendar.MONTH );
		if ( months < 0 )
			months += 12;
		start.set( Calendar.MONTH, end.get( Calendar.MONTH ) );
		if ( true == start.before( end ) ){
			months--;
			if ( months < 0  )
				months += 12;
		}
		
		// Calculate Days
		days = start.get( Calendar.DATE ) - end.get( Calendar.DATE );
		
		if ( true == borrowedfromFeb ){
			days = days +1;
		}
		// If end of month fix up
		if ( days < 0 ){
			days += scratch.getActualMaximum( Calendar.DATE );
		}
			
		return new RefValue( subvalue + years +" years, " +months +" months, " +days + " days" );		
	}

	/**
	 * Use this method when you need to difference two dates and return the 
	 * difference in days as a integer.  The return value will be set to an 
	 * error value of the dates cannot be parsed correctly.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>DateDifference?</b> Date1=( string ), Date2=( string ),
	 * UsingAmericanFormat=( boolean )
	 * </code></p>
	 */
	public static Referent DateDifferenceInDays ( Referent[] refs )
		throws RimuError
	{
		String date1String = ( ( RefValue ) refs[0] ).getReferentValue().stringValue();
		String date2String = ( ( RefValue ) refs[1] ).getReferentValue().stringValue();
		boolean american = ( ( RefValue ) refs[2] ).getReferentValue().booleanValue();
		
		final long MILLISECONDS_IN_A_DAY = 86400000;
		
		Calendar date1 = Calendar.getInstance( );
		Calendar date2 = Calendar.getInstance( );
		
		/*
		 *  parse both dates
		 */
		try {
			if ( true == american ) {
				date1.setTime( ( new java.text.SimpleDateFormat( "MM/dd/yyyy" ) ).parse( date1String ) ); 
				date2.setTime( ( new java.text.SimpleDateFormat( "MM/dd/yyyy" ) ).parse( date2String ) );
			} else {
				date1.setTime( ( new java.text.SimpleDateFormat( "dd/MM/yyyy" ) ).parse( date1String ) );
				date2.setTime( ( new java.text.SimpleDateFormat( "dd/MM/yyyy" ) ).parse( date2String ) );
			}
			int days = (int) Math.round( ( date1.getTime().getTime() - date2.getTime().getTime() ) / (double) MILLISECONDS_IN_A_DAY );
			return new RefValue( days );
		} catch ( ParseException pe ) {
			return new RefValue();
		}
	}
	
	/**
	 * Returns the current date and time formatted so that it can be used 
	 * in SQL Server as a datetime field.
	 *
	 * @return RefValue A Rimu string, formatted in a manner acceptable for 
	 *	SQL Server.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>SQLServCurrentDateTime?</b>
	 * </code></p>
	 */
	public static Referent SQLServCurrentDateTime( Referent[] refs )
	{
		String result = ( new java.text.SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS" ) ).format( new java.util.Date( ) );
		return new RefValue( result );
	}

	/**
	 * Returns the current date and time formatted so that it can be used 
	 * in SQL Server as a smalldatetime field.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>SQLServCurrentSmallDateTime?</b>
	 * </code></p>
	 */
	public static Referent SQLServCurrentSmallDateTime( Referent[] refs )
	{
		String result = ( new java.text.SimpleDateFormat(
			"yyyy-MM-dd HH:mm:'00'" ) ).format( new java.util.Date( ) );
		return new RefValue( result );
	}

	private static int clamp( int value, int max, int min ) {
		if ( value > max )
			value = max;
		if ( value < min )
			value = min;
		return value;
	}
	
	/**
	 * Returns a properly formatted datetime string that SQL Server can
	 * understand, using the passed in values.  Year should be in the
	 * range 1753 - 9999 otherwise it will be trimmed to the valid range.
	 * The other values are trimmed to their valid ranges as well.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>SQLServGetDateTimeString?</b> Year=( integer ), Month=( integer ),
	 * Day=( integer ), Hour=( integer ), Minute=( integer ), Second=( integer ),
	 * Millisecond=( integer )
	 * </code></p>
	 */
	public static Referent SQLServGetDateTimeString( Referent[] refs )
		throws RimuError
	{
		int year = ( (RefValue) refs[0] ).getReferentValue( ).intValue( );
		year = clamp( year, 9999, 1753 );
		int month = ( (RefValue) refs[1] ).getReferentValue( ).intValue( );
		month = clamp( month, 12, 1 );
		int day = ( (RefValue) refs[2] ).getReferentValue( ).intValue( );
		day = clamp( day, 31, 1 );
		int hour = ( (RefValue) refs[3] ).getReferentValue( ).intValue( );
		hour = clamp( hour, 23, 0 );
		int minute = ( (RefValue) refs[4] ).getReferentValue( ).intValue( );
		minute = clamp( minute, 59, 0 );
		int second = ( (RefValue) refs[5] ).getReferentValue( ).intValue( );
		second = clamp( second, 59, 0 );
		int millisecond = ( (RefValue) refs[6] ).getReferentValue( ).intValue( );
		millisecond = clamp( millisecond, 999, 0 );

		NumberFormat twoDigits = new DecimalFormat( "00" );
		NumberFormat threeDigits = new DecimalFormat( "000" );
		NumberFormat fourDigits = new DecimalFormat( "0000" );
		StringBuffer buf = new StringBuffer( );
		
		buf.append( fourDigits.format( year ) );	// yyyy
		buf.append( '-' );
		buf.append( twoDigits.format( month ) );	// mm
		buf.append( '-' );
		buf.append( twoDigits.format( day ) );		// dd
		buf.append( ' ' );
		buf.append( twoDigits.format( hour ) );		// hh
		buf.append( ':' );
		buf.append( twoDigits.format( minute ) );	// MM
		buf.append( ':' );
		buf.append( twoDigits.format( second ) );	// ss
		buf.append( '.' );
		buf.append( threeDigits.format( millisecond ) ); // SSS
			
		return new RefValue( buf.toString( ) );
	}

	/**
	 * Returns a properly formatted smalldatetime string that SQL Server can
	 * understand, using the passed in values.  Year should be in the
	 * range 1753 - 9999 otherwise it will be trimmed to the valid range.
	 * The other values are trimmed to their valid ranges as well.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>SQLServGetSmallDateTimeString?</b> Year=( integer ), Month=( integer ),
	 * Day=( integer ), Hour=( integer ), Minute=( integer )
	 * </code></p>
	 */
	public static Referent SQLServGetSmallDateTimeString( Referent[] refs )
		throws RimuError
	{
		int year = ( (RefValue) refs[0] ).getReferentValue( ).intValue( );
		year = clamp( year, 9999, 1753 );
		int month = ( (RefValue) refs[1] ).getReferentValue( ).intValue( );
		month = clamp( month, 12, 1 );
		int day = ( (RefValue) refs[2] ).getReferentValue( ).intValue( );
		day = clamp( day, 31, 1 );
		int hour = ( (RefValue) refs[3] ).getReferentValue( ).intValue( );
		hour = clamp( hour, 23, 0 );
		int minute = ( (RefValue) refs[4] ).getReferentValue( ).intValue( );
		minute = clamp( minute, 59, 0 );

		NumberFormat twoDigits = new DecimalFormat( "00" );
		NumberFormat fourDigits = new DecimalFormat( "0000" );
		StringBuffer buf = new StringBuffer( );
		
		buf.append( fourDigits.format( year ) );	// yyyy
		buf.append( '-' );
		buf.append( twoDigits.format( month ) );	// mm
		buf.append( '-' );
		buf.append( twoDigits.format( day ) );		// dd
		buf.append( ' ' );
		buf.append( twoDigits.format( hour ) );		// hh
		buf.append( ':' );
		buf.append( twoDigits.format( minute ) );	// MM
		buf.append( ":00" );					// ss
			
		return new RefValue( buf.toString( ) );
	}

	/**
	 * Fills the variables supplied in the variable list with values extracted from 
	 * the supplied sql server date time string.  Returns true if the format was
	 * correct and false otherwise.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>SQLServExtractDateTime?</b> DateTime=( string ), DateTimeVariables?=( variables )
	 * </code></p>
	 */
	public static Referent SQLServExtractDateTime( Referent[] refs )
		throws RimuError
	{
		try {
			String dateTime = ( (RefValue) refs[0] ).getReferentValue( ).stringValue( );
			Calendar date = Calendar.getInstance( );
			date.setTime( ( new java.text.SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS" ) ).parse( dateTime ) );
			( (RefValue) refs[1] ).setReferentValue( date.get( Calendar.YEAR ) );
			( (RefValue) refs[2] ).setReferentValue( date.get( Calendar.MONTH ) );
			( (RefValue) refs[3] ).setReferentValue( date.get( Calendar.DATE ) );
			( (RefValue) refs[4] ).setReferentValue( date.get( Calendar.HOUR_OF_DAY ) );
			( (RefValue) refs[5] ).setReferentValue( date.get( Calendar.MINUTE ) );
			( (RefValue) refs[6] ).setReferentValue( date.get( Calendar.SECOND ) );
			( (RefValue) refs[7] ).setReferentValue( date.get( Calendar.MILLISECOND ) );
		} catch ( ParseException ex ) {
			return new RefValue( false );
		}
		return new RefValue( true );
	}

	/**
	 * Formats the supplied values to a string according to the supplied 
	 * format string.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>FormatTime?</b> format=( string ), year=( integer ),
	 * month=( integer - jan=1 ), mday=( integer ),
	 * hour=( integer - 0..23 ), min=( integer ),
	 * sec=( integer ), msec=( integer )
	 * </code></p>
	 */
	public static Referent FormatTime( Referent[] refs )
		throws RimuError
	{
		String formatStr = ( (RefValue) refs[0] ).getReferentValue( ).stringValue( );
		Calendar cal = Calendar.getInstance( ); 
		int year = ( (RefValue) refs[1] ).getReferentValue( ).intValue( ); 
		int month = ( ( (RefValue) refs[2] ).getReferentValue( ).intValue( ) - 1); 
		int mDay = ( (RefValue) refs[3] ).getReferentValue( ).intValue( ); 
		int hour = ( (RefValue) refs[4] ).getReferentValue( ).intValue( ); 
		int min = ( (RefValue) refs[5] ).getReferentValue( ).intValue( ); 
		int sec = ( (RefValue) refs[6] ).getReferentValue( ).intValue( ); 
		int msec = ( (RefValue) refs[7] ).getReferentValue( ).intValue( ); 
		cal.set( year, month, mDay, hour, min, sec );
		cal.set( Calendar.MILLISECOND, msec );
		return new RefValue( 
			StrFTime.strftime( cal.getTime( ), formatStr ) );
	}
	
	/**
	 *	Return a string taken from the specified part of the specified ini file.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>GetINIString?</b> File=( string ), Section=( string ), Item=(
	 * string ), Value=( Variable1 )
	 * </code></p>
	 */
	public static Referent GetINIString( Referent[] refs )
		throws RimuError
	{
		if ( refs.length < 4 )
			throw new RimuError( 
				4303, 
				"Wrong number of arguments to method GetINIString", 
				1 
			);
		String fileName = ((RefValue) refs[0]).getReferentValue( ).stringValue( );
		String section = ((RefValue) refs[1]).getReferentValue( ).stringValue( );
		String id = ((RefValue) refs[2]).getReferentValue( ).stringValue( );
		IniFile file;
		if ( iniFiles.get( fileName ) == null ) {
			file = new IniFile( fileName );
			if ( ! file.load( ) ) {
				return new RefValue( false );
			}
			iniFiles.put( fileName, file );
		}
		else {
			file = (IniFile) iniFiles.get( fileName );
		}
		if ( file.getString( section, id, refs[ 3 ] ) )
			return new RefValue( true );
		else
			return new RefValue( false);
	}

	/**
	 *	Return an int taken from the specified part of the specified ini file.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>GetINIInt?</b> File=( string ), Section=( string ), Item=( string ),
	 * Value=( Variable1 )
	 * </code></p>
	 */
	public static Referent GetINIInt( Referent[] refs )
		throws RimuError
	{
		if ( refs.length < 4 )
			throw new RimuError( 
				4303, 
				"Wrong number of arguments to method GetINIInt", 
				1 
			);
		String fileName = ((RefValue) refs[0]).getReferentValue( ).stringValue( );
		String section = ((RefValue) refs[1]).getReferentValue( ).stringValue( );
		String id = ((RefValue) refs[2]).getReferentValue( ).stringValue( );
		IniFile file;
		if ( iniFiles.get( fileName ) == null ) {
			file = new IniFile( fileName );
			if ( ! file.load( ) ) {
				return new RefValue( false );
			}
			else {
				iniFiles.put( fileName, file );
			}
		}
		else {
			file = (IniFile) iniFiles.get( fileName );
		}
		if ( file.getInt( section, id, refs[ 3 ] ) )
			return new RefValue( true );
		else
			return new RefValue( false);
	}

	/**
	 *	Return a boolean taken from the specified part of the specified ini file.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>GetINIBoolean?</b> File=( string ), Section=( string ), Item=( string ),
	 * Value=( Variable1 )
	 * </code></p>
	 */
	public static Referent GetINIBoolean( Referent[] refs )
		throws RimuError
	{
		if ( refs.length < 4 )
			throw new RimuError( 
				4303, 
				"Wrong number of arguments to method GetINIBoolean", 
				1 
			);
		String fileName = ((RefValue) refs[0]).getReferentValue( ).stringValue( );
		String section = ((RefValue) refs[1]).getReferentValue( ).stringValue( );
		String id = ((RefValue) refs[2]).getReferentValue( ).stringValue( );
		IniFile file;
		if ( iniFiles.get( fileName ) == null ) {
			file = new IniFile( fileName );
			if ( ! file.load( ) ) {
				return new RefValue( false );
			}
			else {
				iniFiles.put( fileName, file );
			}
		}
		else {
			file = (IniFile) iniFiles.get( fileName );
		}
		if ( file.getBoolean( section, id, refs[ 3 ] ) )
			return new RefValue( true );
		else
			return new RefValue( false);
	}

	/**
	 *	Return a double taken from the specified part of the specified ini file.
	 *
	 * <p>Rimu usage:<br><code>
	 * <b>GetINIDouble?</b> File=( string ), Section=( string ), Item=( string ),
	 * Value=( Variable1 )
	 * </code></p>
	 */
	public static Referent GetINIDouble( Referent[] refs )
		throws RimuError
	{
		if ( refs.length < 4 )
			throw new RimuError( 
				4303, 
				"Wrong number of arguments to method GetINIDouble", 
				1 
			);
		String fileName = ((RefValue) refs[0]).getReferentValue( ).stringValue( );
		String section = ((RefValue) refs[1]).getReferentValue( ).stringValue( );
		String id = ((RefValue) refs[2]).getReferentValue( ).stringValue( );
		IniFile file;
		if ( iniFiles.get( fileName ) == null ) {
			file = new IniFile( fileName );
			if ( ! file.load( ) ) {
				return new RefValue( false );
			}
			else {
				iniFiles.put( fileName, file );
			}
		}
		else {
			file = (IniFile) iniFiles.get( fileName );
		}
		if ( file.getDouble( section, id, refs[ 3 ] ) )
			return new RefValue( true );
		else
			return new RefValue( false);
	}

	/**
	 * <p>
	 * Search's for the index of the first match of the regular expression 
	 * in string, starting at the specified start position.  
	 * Returns -1 if no match is found.
	 * The regular expression matching is done using Jakarta Regexp.
	 * </p>
	 * 
	 * <p>
	 * Rimu usage:<br><code>
	 * <b>RegFindFromPos!</b> String=( string ), F_Pattern=( string ), 
	 * FromIndex=( int ), F_Length=( Variable1 )
	 * </code>
	 * </p>
	 * 
	 * @param refs	The referents list.
	 * @return The index of the match.
	 * @throws RimuError If the argument count is wrong or the pattern
	 *	cannot be compiled.
	 */
	public static Referent StrRegFindFromPos( Referent[] refs )
		throws RimuError 
	{
		if ( null != refs && refs.length == 4 ){
			String string = ( (Ref) (Object) refs[0] ).getReferentValue( ).stringValue( );
			String pattern = ( (Ref) (Object) refs[1] ).getReferentValue( ).stringValue( );
			int startPos = ( (Ref) (Object) refs[2] ).getReferentValue( ).intValue( );
			int retValue = -1;
			if ( startPos < 0 ){
				startPos = 0;
			}
			if ( startPos < string.length( ) ){
				try {
					RE re = new RE( pattern );
					if ( re.match( string, startPos ) ){
						( (Ref) (Object) refs[3] ).setReferentValue( re.getParenEnd( 0 ) - 1 );
						retValue = re.getParenStart( 0 );
					}
				} catch ( RESyntaxException ex ) {
					throw new RimuError( 
						2068,    
						"Failed to compile regular expression in StrRegFindFromPos",
						1 
					);
				}
			}
			return new RefValue( retValue );
		} else {
			throw new RimuError(
				2008,
				"Wrong number of arguments to method StrRegFindFromPos",
				1
			);
		}
	}

	/**
	 * Returns the index of the first match of the regular expression in
	 * the string, or -1 if the pattern is not found.
	 * <p>
	 * Rimu usage:<br><code>
	 * <b>RegFind!</b> String=( string ), F_Pattern=( string )
	 * </code></p>
	 * 
	 * @param refs	The referents list.
	 * @return The index of the match.
	 * @throws RimuError If the argument count is wrong or the pattern
	 *	cannot be compiled.
	 */
	public static Referent StrRegFind( Referent[] refs )
		throws RimuError 
	{
		if ( null != refs && refs.length == 2 ){
			String string = ( (Ref) (Object) refs[0] ).getReferentValue( ).stringValue( );
			String pattern = ( (Ref) (Object) refs[1] ).getReferentValue( ).stringValue( );
			int retValue = -1;
			try {
				RE re = new RE( pattern );
				if ( re.match( string ) ){
					retValue = re.getParenStart( 0 );
				}
			} catch ( RESyntaxException ex ) {
				throw new RimuError( 
					2068,
					"Failed to compile regular expression in StrRegFind",
					1 
				);
			}
			return new RefValue( retValue );
		} else {
			throw new RimuError(
				2008,
				"Wrong number of arguments to method StrRegFind",
				1
			);
		}
	}
	
}
