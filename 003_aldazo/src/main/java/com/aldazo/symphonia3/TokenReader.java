package com.aldazo.symphonia3;

import com.aldazo.utils.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

final class TokenReader implements ParseInput
{
   private MarkableInputStream reader;
   private boolean eof = false;

   public TokenReader(InputStreamReader r, StringBuffer buf)
   {
      reader = new MarkableInputStream(r, buf);
   }

   // true if this reader has encountered end of file
   public boolean isDone()
   {
      if (eof)
         return true;
      else
      {
         String s = getTextAt(1);
         if (null == s || s.length() == 0)
         {
            eof = true;
            return true;
         }
      }
      return false;
   }

   // true if the string matches starting at the current position
   public boolean matches(String s)
   {
      return getTextAt(s.length()).equals(s);
   }

   // true if any of the strings in the input array
   // match starting at the current position
   public boolean matchAny(ArrayList strings)
   {
      int max = 0;
      String got;

      // find the largest string in the array
      for (int i = 0; i < strings.size(); i++)
         if (((String)strings.get(i)).length() > max)
            max = ((String)strings.get(i)).length();
      got = getTextAt(max);

      for (int i = 0; i < strings.size(); i++)
         if (got.startsWith((String)strings.get(i)))
            return true;
      return false;
   }

   // consumes the string if it matches at the current position
   public boolean startsWith(String s)
   {
      if (getTextAt(s.length()).equals(s))
      {
         getTextFor(s.length());
         return true;
      }
      return false;
   }

   // consumes the longer of the two strings if it matches,
   // otherwise the shorter one if that matches
   public boolean matchPair(String s1, String s2)
   {
      String got = s1.length() > s2.length() ?s1 :s2;
      String other = s1.length() <= s2.length() ?s1 :s2;

      if (!startsWith(got))
         return startsWith(other);
      return true;
   }

   // reads all the remaining input
   public String getCurrent()
   {
      String text = new String();
      while (!isDone())
         text = new StringBuffer().append(text).append(getTextFor(1000)).toString();
      return text;
   }

   // returns the specified number of characters
   // without consuming any input
   public String getTextAt(int length)
   {
      boolean eofSave = eof;
      long position = reader.placeMark();
      String text = getTextFor(length);
      reader.resetToPosition(position);
      eof = eofSave;
      return text;
   }

   // returns the specified number of characters
   public String getTextFor(int length)
   {
      char[] textBuffer = new char[length];
      int charsRead = 0;
      int charsToRead = length;

      // read till we get the required number of characters
      while (charsToRead != 0)
         try
         {
            int nRead = reader.readChars(textBuffer, charsRead, charsToRead);

            // EOF reached mark the reader done
            if (nRead == -1)
            {
               eof = true;
               break;
            }
            charsRead += nRead;
            charsToRead -= nRead;
         }
         catch (IOException e)
         {
            eof = true;
            break;
         }
      return new String(textBuffer, 0, charsRead);
   }

   public ValueHolder getState()
   {
      // save the reader's position in a state object
      LongHolder position = new LongHolder(null);
      LongHolder.setPosition(position, reader.placeMark());
      return new ValueHolder(position);
   }

   public void setState(ValueHolder state)
   {
      // go back to a state saved earlier
      LongHolder position = (LongHolder)state.getValue();
      reader.resetToPosition(LongHolder.getPosition(position));
   }

   // scans the input with the given trie, reading at most maxCharacters characters
   // (0 for no limit), and returns the text read before the match; when isActive is set
   // the replacements of matched nodes are put into the returned text;
   // matchLabel[0] receives the id of the matched token or -1
   public final String match(TrieNode start, int maxCharacters, boolean isActive, int[] matchLabel)
   {
      if (matchLabel != null)
         matchLabel[0] = -1;
      StringBuffer text = new StringBuffer();
      StringBuffer result = new StringBuffer();
      long endPosition = reader.placeMark();
      long tokenStart = endPosition;
      long readPosition = endPosition;
      int level = start.getDepth();
      int delimiterCount = start.getMatchCount();

      scan:
      while (!isDone() && (maxCharacters == 0 || endPosition - tokenStart < maxCharacters))
      {
         boolean readOk = true;
         boolean atDelimiter = false;
         int character = 0;

         // skip characters up to the next delimiter
         while (!isDone() && (maxCharacters == 0 || readPosition - tokenStart < maxCharacters))
         {
            try
            {
               character = reader.read();
               if (character == -1)
                  throw new IOException();
               text.append((char)character);
            }
            catch (IOException e)
            {
               eof = true;
               readOk = false;
               break;
            }
            for (int i = 0; i < delimiterCount && !atDelimiter; i++)
               if (start.delimiters[i] == character)
                  atDelimiter = true;
            if (atDelimiter)
               break;
            readPosition += 1;
         }
         endPosition = readPosition;
         if (!readOk || maxCharacters != 0 && readPosition - tokenStart == maxCharacters)
            break scan;

         // follow the transitions formed by the input
         TrieNode node;
         TrieNode next;
         for (node = start; node.isNotLeaf() && (maxCharacters == 0 || readPosition - tokenStart < maxCharacters); node = next)
         {
            next = null;
            if (atDelimiter)
               atDelimiter = false;
            else
            {
               try
               {
                  character = reader.read();
                  text.append((char)character);
               }
               catch (IOException e)
               {
                  // the previous character is kept
               }
            }
            if (character != -1)
            {
               next = node.findChild((char)character, level);
               readPosition += 1;
            }
            if (next == null)
               break;
         }

         // at the character limit keep following the transitions past it
         if (maxCharacters != 0 && !isDone() && readPosition - tokenStart == maxCharacters && node.isNotLeaf())
         {
            TrieNode following;
            for (; node.isNotLeaf(); node = following)
            {
               try
               {
                  character = reader.read();
                  text.append((char)character);
               }
               catch (IOException e)
               {
                  // the previous character is kept
               }
               following = null;
               if (character != -1)
               {
                  following = node.findChild((char)character, level);
                  readPosition += 1;
               }
               if (null == following)
                  break;
            }
            if (!node.isNotLeaf())
               break scan;
         }

         // a complete token
         if (node.getKind() == 1 && node.getDepth() <= level)
         {
            if (matchLabel != null)
               matchLabel[0] = node.getPayload();
            break scan;
         }

         // a token that needs a closing sequence
         if ((node.getKind() & 0x10000) == 0x10000 && node.getDepth() <= level)
         {
            boolean nestedReadOk = true;
            boolean firstPass = true;
            while (!isDone() && (maxCharacters == 0 || readPosition - tokenStart < maxCharacters))
            {
               if (!firstPass)
               {
                  try
                  {
                     character = reader.read();
                     if (character == -1)
                        throw new IOException();
                     text.append((char)character);
                  }
                  catch (IOException e)
                  {
                     eof = true;
                     nestedReadOk = false;
                     break;
                  }
               }
               boolean found = false;
               for (int i = 0; i < delimiterCount && !found; i++)
                  if (start.delimiters[i] == character)
                     found = true;
               if (found)
                  break;
               if (!firstPass)
                  readPosition += 1;
               firstPass = false;
            }
            endPosition = readPosition;
            if (!nestedReadOk || maxCharacters != 0 && readPosition - tokenStart == maxCharacters)
               break scan;

            TrieNode inner;
            TrieNode innerNext;
            for (inner = start; inner.isNotLeaf() && (maxCharacters == 0 || readPosition - tokenStart < maxCharacters); inner = innerNext)
            {
               innerNext = inner.findChild((char)character, level);
               readPosition += 1;
               if (null == innerNext)
                  break;
               inner = innerNext;

               // a restart node: scan again from here
               if ((inner.getKind() & 0x20000) == 0x20000 && inner.getDepth() <= level)
               {
                  endPosition = readPosition;
                  inner = null;
                  break;
               }
               try
               {
                  character = reader.read();
                  if (character == -1)
                     throw new IOException();
                  text.append((char)character);
               }
               catch (IOException e)
               {
                  eof = true;
                  break;
               }
               if (!nestedReadOk || null == innerNext)
                  break;
            }
            if (null == inner)
               continue scan;
            if (inner.isPrefixReachable(level))
            {
               endPosition = readPosition - 1;
               if (matchLabel != null)
                  matchLabel[0] = inner.getPayload();
               break scan;
            }
         }

         // a node with a replacement
         if (2 == node.getKind())
         {
            String delimiterText = new String(start.delimiters);
            if (isActive && node.getText() != null)
            {
               int length = (int)(endPosition - tokenStart);
               result.append(text.toString().substring(0, length));
               tokenStart += (long)length;
               if (node.rescansReplacement() && delimiterText.indexOf(node.getText().charAt(0)) != -1)
                  break scan;
               result.append(node.getText());
               tokenStart = readPosition;
               text = new StringBuffer();
            }
            if (node.rescansReplacement() && delimiterText.indexOf(node.getText().charAt(0)) != -1)
            {
               if (start.findChild(node.getText().charAt(0), level) == null)
               {
                  readPosition = endPosition + 2;
                  continue scan;
               }
               if (matchLabel != null)
                  matchLabel[0] = 21;
               break scan;
            }
            endPosition = readPosition;
            continue scan;
         }

         // no match: step one character past the delimiter and scan again
         endPosition += 1;
         if (readPosition > endPosition)
            text.setLength((int)(endPosition - tokenStart));
         readPosition = endPosition;
         reader.resetToPosition(readPosition);
      }
      reader.resetToPosition(endPosition);
      if (endPosition != tokenStart)
         StringUtils.appendStringBuffer(result, text, 0, (int)(endPosition - tokenStart));
      return result.toString();
   }
}
