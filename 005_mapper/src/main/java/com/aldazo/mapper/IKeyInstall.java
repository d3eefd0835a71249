package com.aldazo.mapper;

import java.io.IOException;
import java.io.InputStream;

public interface IKeyInstall
{
  /** Install the key in the location specified.
   *  
   *   @param    strKeyLocation    The location to which the key must be installed
   *   @param    strKey            The key
   *
   */
  public int run (String strKeyLocation, String strKey, boolean bPubKey);

  /** Install the key from the given stream.
   *  
   *   @param    strKeyLocation    The location to which the key must be installed
   *   @param    key               The key
   *
   */
  public void run (final String strKeyLocation, final InputStream key) throws IOException;


}
