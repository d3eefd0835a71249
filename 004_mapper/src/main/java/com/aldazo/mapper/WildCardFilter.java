package com.aldazo.mapper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Directory lister filter that allows wildcards, just like DOS.
 * Usable with any custom file lister, that uses the FileNameFilter
 * interface.
 */

final class WildCardFilter implements FilenameFilter
{
  /** Sequence of tokens for this wildcard. */
  int tokenTypes[] = new int[DEFAULT_CAPACITY]; // Rather arbitrary.
  int tokenTypeCount = 0; // Used while building it.
  ArrayList tokenValues = new ArrayList(); // The values that go with the tokens.

  // 'Constants':
  static final int DEFAULT_CAPACITY = 10;
  static final int TOKEN_ANY = 1;
  static final int TOKEN_LAST = 2;
  static final int TOKEN_END = 3;
  static final int TOKEN_LITERAL = 4;

  protected String pattern = null;    // NOT lowercase.
  protected boolean includeDirectories;
  protected boolean subdirectoriesAccepted;

  /**
   *  Constructs a new wildcard matching FilenameFilter.
   *  By default, this filters just matching file names;
   *  see the other constructors for ways to change this.
   *  @param pattern Wildcard to match file names, directories excluded.
   */
  WildCardFilter(String pattern)
  {
    this( pattern, false, false);
  }


  /**
   *  Constructs a new wildcard matching FilenameFilter.
   *  @param pattern Wildcard to match.
   *  @param includeDirectories Whether to accept directories as well.
   */
  WildCardFilter(String pattern, boolean includeDirectories)
  {
    this( pattern, includeDirectories, false);
  }


  /**
   *  Constructs a new wildcard matching FilenameFilter.
   *  @param pattern Wildcard to match.
   *  @param includeDirectories Whether to accept directories as well
   *  @param subdirectoriesAccepted Whether included directories
   *    are accepted without matching the pattern.
   */
  WildCardFilter( String pattern,
		  boolean includeDirectories, boolean subdirectoriesAccepted)
  {
    this.includeDirectories     = includeDirectories;
    this.subdirectoriesAccepted = subdirectoriesAccepted;
    this.pattern = pattern;
    parsePattern( pattern);
  }


  /**
   *  Parses the wildcard pattern.
   *  Only the * (asterisk) wildcard is recognized.
   *  @param pattern Wildcard argument.
   */
  protected final void parsePattern(String pattern)
  {
    tokenTypeCount = 0;
    if ( tokenValues == null)
      tokenValues = new ArrayList();
    else
      tokenValues.clear();
    if ( pattern == null)
    {
      tokenTypes[tokenTypeCount++] = TOKEN_ANY;
      return;
    }
    pattern = pattern.toLowerCase();

    // Replace multiple asterisks  by one:
    int msa_pos = pattern.indexOf( "**");
    while ( msa_pos >= 0)
    {
      pattern = pattern.substring(0, msa_pos+1) + pattern.substring(msa_pos+2);
      msa_pos = pattern.indexOf( "**");
    }

    // Scan the pattern for wildcards (*):
    StringTokenizer st = new StringTokenizer( pattern, "*", true);
    String token = null;
    while (st.hasMoreTokens())
    {
      token = st.nextToken();
      if ( token.equals( "*"))
      {
	 // There's certainly non-asterisk stuff coming.
	if ( st.hasMoreTokens())
	{
	  tokenTypes[tokenTypeCount++] = TOKEN_LAST;
	  token = st.nextToken();
	  tokenValues.add( token);
	}
	else
	  tokenTypes[tokenTypeCount++] = TOKEN_ANY; // wildcard at very end
      }
      else
      {
	tokenTypes[tokenTypeCount++] = TOKEN_LITERAL;
	tokenValues.add( token);
      }
    }

    // Did we indeed set the last specified token to literal?
    if ( !token.equals( "*"))
    {
      tokenTypes[tokenTypeCount++] = TOKEN_END;
    }
  }


  /**
   *  Returns whether this file matches the specified wildcard pattern.
   *  Implements interface FilenameFilter.
   *  @param directory The file's parent directory.
   *  @param name The file's name (without directory).
   *  @return <CODE>true</CODE> when the file matches the wildcard,
   *    i.e. when it will be listed as a directory entry and returned
   *    by <CODE>File.list( FilenameFilter)</CODE>.
   */
    public final boolean accept(File directory, String name)
    {
      // If this is a directory, and the user doesn't want directories,
      // reject it.
      String temp = directory.getPath();
      if ( !( temp.endsWith("/") || temp.endsWith("\\")))
	temp += File.separator;
      File f = new File(temp, name);
      if ( f.isDirectory())
      {
	if ( !includeDirectories)
	  return false;
	else if ( subdirectoriesAccepted)
	  return true;
      }

      // User wants just files, by specifying a wildcard match:
      if ( tokenTypes[0] == TOKEN_ANY) return true; // Cheapie for '*'...
      name = name.toLowerCase();
      int         matchingupto = 0;
      int         tokenIndex   = 0;
      int         valueIndex   = 0;
      while (tokenIndex < tokenTypeCount)
      {
	int tokentype = tokenTypes[tokenIndex++];
	switch (tokentype)
	{
	  case TOKEN_ANY:
	    return true;

	  case TOKEN_LAST:
	    // Find the last match.
	    String lookfor = (String)tokenValues.get(valueIndex++);
	    int foundit = tokenTypes[tokenIndex] == TOKEN_END ? name.lastIndexOf( lookfor) : name.indexOf( lookfor, matchingupto);
	    if ( foundit >= matchingupto)
	      matchingupto = foundit + lookfor.length();
	    else
	      return false;
	    break;

	  case TOKEN_END:
	    // Should be at the end now.
	    if ( matchingupto == name.length())
	      return true;
	    else
	      return false;

	  case TOKEN_LITERAL:
	    // Should be literally right here
	    lookfor = (String)tokenValues.get(valueIndex++);
	    int ltrlh = name.indexOf( lookfor, matchingupto);
	    if ( ltrlh != matchingupto)
	      return false;
	    matchingupto += lookfor.length();
	    break;

	  default: throw new RuntimeException( "WildCardFilter Internal Error");
        }
      }
      return true;
    }
  /**
   *  Returns the wildcard pattern.
   */
    public final String toString()
  {
	  return pattern;
  }

  /**
   *  Describes the wildcard pattern.
   */
  public final String describePattern()
  {
    StringBuffer desc = new StringBuffer();
    int tokentype = 0;
    int tokenIndex = 0, valueIndex = 0;
    while (tokenIndex < tokenTypeCount)
    {
      tokentype = tokenTypes[tokenIndex++];
      switch (tokentype)
      {
	case TOKEN_ANY:
	  desc.append( "(find anything)");
	  break;

	case TOKEN_LAST:
	  String lastvalue = (String)tokenValues.get(valueIndex++);
	  desc.append( "(find last ").append(lastvalue).append(")");
	  break;

	case TOKEN_END:
	  desc.append( "(expect nothing)");
	  break;

	case TOKEN_LITERAL:
	  String literalvalue = (String)tokenValues.get(valueIndex++);
	  desc.append( "(expect ").append(literalvalue).append(")");
	  break;
      }
    }
    return desc.toString();
  }

  /**
   *  Sets whether directories should also match the specified
   *  file wildcard pattern.
   */
  public final void setIncludeDirectories(boolean flag)
  {
	  includeDirectories = flag;
  }

  /**
     *  Returns whether this filter considers directories.
     *  @see #setIncludeDirectories
     *  @see #isSubdirectoriesAccepted
     */
    public final boolean isIncludeDirectories()
  {
    return includeDirectories;
  }
  /**
     *  Sets whether included directories are accepted
     *  without matching the wildcard pattern.
     *  @see #isSubdirectoriesAccepted
     */
    public final void setSubdirectoriesAccepted(boolean flag)
  {
	  subdirectoriesAccepted = flag;
  }
  /**
     *  Returns whether included directories are accepted
     *  without matching the wildcard pattern.
     *  @see #setSubdirectoriesAccepted( boolean)
     */
    public final boolean isSubdirectoriesAccepted()
  {
    return subdirectoriesAccepted;
  }
  /**
    *  Specify new wildcard pattern to use.
    *  @see #getPattern
    */
  public final void setPattern(String pattern)
  {
    this.pattern = pattern;
    parsePattern( pattern);
  }
  /**
    *  Returns the wildcard pattern.
    */
  public final String getPattern()
  {
    return pattern;
  }

  /**
     *  Lists the files in the current directory that match the given wildcard.
     *  @param args Command-line arguments.
     */
    public static void main(String args[])
  {
    if ( args.length != 1)
    {
      System.out.println( "usage: java WildCardFilter \"<wildcard>\"");
      return;
    }
    WildCardFilter lwc = new WildCardFilter( args[0]);

    System.out.println( "Internal structure:");

    System.out.println( "  toString: " + lwc.toString());
    System.out.println( "  toPattern: " + lwc.describePattern());

    System.out.println( "Directory listing:");

    String files[] = (new java.io.File(".")).list( lwc);
    if ( files.length == 0)
      System.out.println( "  No files match " + lwc);
    else
    {
      for ( int fx = 0; fx < files.length; fx++)
        System.out.println( "  " + files[fx]);
    }
  }
}
