/*
 * Offers a read-only view of one separator definition: its strings, position code and source field
 * path. Nothing is cached, so each call reads the definition again.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

final class SeparatorImpl implements MVSeparator
{
  // Ctor
  SeparatorImpl(DelimiterSpec separatorDefinition)
  {
    this.separatorDefinition = separatorDefinition;
  }

    
  public final String getValue()
  {
    return separatorDefinition.getInitiator();
  }


  public final String getReplacementValue()
  {
    return separatorDefinition.getTerminator();
  }


  public final String getFieldPath()
  {
    // Uses the same dotted form as MessageSetImpl.getMessageTypeField: the source path name, then
    // each index after a dot, so name P with index 4 gives "P.4".
    String buffer = separatorDefinition.getSourcePath().getName();
    if (separatorDefinition.getSourcePath().hasIndices())
    {
      StringBuffer sb = new StringBuffer(buffer);
      IntList subPath = separatorDefinition.getSourcePath().getIndices();
    
      for (int element = 0; element < subPath.size(); ++element)
      {
        sb.append('.');
        sb.append(subPath.item(element));
      }
      
      return sb.toString();
    }
    
    return buffer;
  }

    
  public final int getPosition()
  {
    return separatorDefinition.getSeparatorCode();
  }


  public final String getInitiator()
  {
    // A non-empty alternate initiator takes precedence; an empty one falls back to the primary
    // initiator.
    return 0 != separatorDefinition.getAltInitiator().length() ?
      separatorDefinition.getAltInitiator() :
      separatorDefinition.getInitiator();
  }


  public final String getTerminator()
  {
    return 0 != separatorDefinition.getAltTerminator().length() ?
      separatorDefinition.getAltTerminator() :
      separatorDefinition.getInitiator();
  }


  public final String getTerminatorReplacement()
  {
    // The separator string wins when non-empty; otherwise the terminator is returned.
    return 0 != separatorDefinition.getSeparator().length() ?
      separatorDefinition.getSeparator() :
      separatorDefinition.getTerminator();
  }


  // Fields
  private DelimiterSpec separatorDefinition;
}
