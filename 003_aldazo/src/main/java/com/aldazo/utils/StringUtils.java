package com.aldazo.utils;

import java.util.ArrayList;

public final class StringUtils {
    public static int findFirstNotOf(String source, char chFind) {
        return findFirstNotOf(source, chFind, 0);
    }

    public static int findFirstNotOf(String source, char chFind, int startPos) {
        char[] chs = source.toCharArray();

        for (int i = startPos; i < chs.length; i++)
            if (chFind != chs[i])
                return i;

        return -1; // not found
    }

    public static int findFirstNotOf(String source, String delimeters, int startPos) {
        char[] chs = source.toCharArray();
        for (int i = startPos; i < chs.length; i++) {
            //
            // if the char was not found in the delimeter
            // array, its OK to return this index. as
            // indicating the fist one NOT in the delimeter
            // string.
            //
            if (-1 == delimeters.indexOf(chs[i])) {
                return i;
            }
        }
        return -1; // not found
    }

    public static int findFirstOf(String source, String chFinds) {
        return findFirstOf(source, chFinds, 0);
    }

    public static int findFirstOf(String strSource, String strFinds, int start) {
        int firstOf = Integer.MAX_VALUE;

        for (int i = 0; i < strFinds.length(); i++) {
            int pos = strSource.indexOf(strFinds.charAt(i), start);
            if (-1 != pos) {
                firstOf = (pos < firstOf) ? pos : firstOf;
            }
        }

        return (firstOf == Integer.MAX_VALUE) ? -1 : firstOf;
    }

    public static int findLastNotOf(String strSource, char chFind, int start) {
        for (int i = strSource.length() - 1; i >= start; i--)
            if (strSource.charAt(i) != chFind) {
                return i;
            }
        return -1; // not found
    }

    public static int findLastNotOf(String strSource, char chFind) {
        return findLastNotOf(strSource, chFind, 0);
    }

    public static int findLastOf(String strSource, String strFind) {
        int pos = strSource.indexOf(strFind);
        int lastPos = pos;

        while (pos != -1 && lastPos + 1 < strSource.length()) {
            pos = strSource.indexOf(strFind, lastPos + 1);

            if (pos != -1)
                lastPos = pos;
        }

        return lastPos;
    }

    public static int findLastOf(String strSource, char chFind) {
        int pos = strSource.indexOf(chFind);
        int lastPos = pos;

        while (pos != -1 && lastPos + 1 < strSource.length()) {
            pos = strSource.indexOf(chFind, lastPos + 1);

            if (pos != -1)
                lastPos = pos;
        }

        return lastPos;
    }

    public static String erase(String strSource, int pos) {
        return erase(strSource, pos, 1);
    }

    public static String erase(String strSource, int pos, int len) {
        StringBuffer strBuffer = new StringBuffer(strSource.substring(0, pos));
        strBuffer.append(strSource.substring(pos + len));

        return new String(strBuffer);
    }

    public static String setCharAt(String strSource, int pos, char ch) {
        StringBuffer strBuffer = new StringBuffer(strSource.substring(0, pos));

        strBuffer.append(ch);

        if (pos != strSource.length() - 1) {
            strBuffer.append(strSource.substring(pos + 1));
        }

        return new String(strBuffer);
    }

    public static String insert(String strSource, int pos, String strInsert) {
        StringBuffer strBuffer = new StringBuffer(strSource.substring(0, pos));

        strBuffer.append(strInsert);
        strBuffer.append(strSource.substring(pos));

        return new String(strBuffer);
    }

    public static String makeString(char pad, int len) {
        char[] padStr = new char[len];

        for (int i = 0; i < len; i++)
            padStr[i] = pad;

        return new String(padStr);
    }

    public static boolean isHexDigit(char ch) {
        if (Character.isDigit(ch)) {
            return true;
        }

        ch = Character.toUpperCase(ch);

        if (ch >= 'A' && ch <= 'F') {
            return true;
        }

        return false;
    }

    public static String replace(final String input, String strFind, String strRep) {
        int startPos = 0;
        int findPos = strFind.length() == 0 ? -1 : input.indexOf(strFind);

        StringBuffer output = new StringBuffer();

        while (findPos != -1) {
            //
            // 1st dump the string part we're interested in
            //
            output.append(input.substring(startPos, findPos));

            //
            // append the replacement string's chars
            //
            output.append(strRep);

            //
            // 2nd: advance past the replaced string
            //
            startPos = findPos + strFind.length();

            //
            // re-locate the input
            //
            findPos = input.indexOf(strFind, startPos);
        }

        //
        // append remaining buffer
        //
        output.append(input.substring(startPos));

        return new String(output);
    }

    public static byte[] getBytes(final String in) {
        byte[] bytes = new byte[in.length() * 2];
        int bytesPos = 0;

        for (int i = 0; i < in.length(); i++) {
            bytes[bytesPos++] = (byte) ((in.charAt(i) >> 8) & 0x00ff); // hi
            bytes[bytesPos++] = (byte) (in.charAt(i) & 0x00ff); // lo
        }

        return bytes;
    }

    public static String setBytes(final byte[] in) {
        StringBuffer str = new StringBuffer();

        str.ensureCapacity(in.length / 2);

        for (int i = 0; i < in.length; i += 2) {
            int ch = ((in[i] & 0xff) << 8 | (in[i + 1] & 0xff));
            str.append((char) ch);
        }

        return str.toString();
    }

    public static void copy(StringBuffer strDest, StringBuffer strSource) {
        strDest.setLength(strSource.length());
        for (int i = 0; i < strSource.length(); i++) {
            strDest.setCharAt(i, strSource.charAt(i));
        }
    }

    public static boolean sbEndsWith(StringBuffer str, String strCmp) {
        // the compare object is bigger than the source
        if (str.length() < strCmp.length()) {
            return false;
        }
        
        int startPos = str.length() - strCmp.length();
        
        // check each char.. from the end
        for (int i = 0, j = startPos; i < strCmp.length(); i++, j++) {
            if (str.charAt(j) != strCmp.charAt(i)) {
                return false;
            }
        }
        
        // we matched end..
        return true;    
    }
    
    public static void splitString(final String statement, final String delims, ArrayList stringVector, final int maxTokens) {
        int bytesProcessed = 0;
        int currentTokens = 0;
        //
        // locate the first delimeter
        //
        int pos = StringUtils.findFirstOf(statement, delims);

        //
        // loop through the statement until the token limit is reached
        //
        while (pos != -1 && currentTokens < maxTokens - 1) {
            //
            // extract the token
            //
            String statementToken = statement.substring(bytesProcessed, pos);
            stringVector.add(statementToken);
            ++currentTokens;

            //
            // advance bytes processed
            //
            bytesProcessed = pos + 1;

            //
            // advance to the next statement part
            //
            if (bytesProcessed < statement.length()) {
                pos = StringUtils.findFirstOf(statement, delims, bytesProcessed);
            } else {
                pos = -1;
            }
        }

        //
        // now just grab the last token
        //
        if (bytesProcessed < statement.length()) {
            String lastToken = statement.substring(bytesProcessed);
            stringVector.add(lastToken);
        }
    }
    
    public static void appendStringBuffer(StringBuffer strInto, StringBuffer strFrom, int startPos, int endPos) {
        strInto.ensureCapacity(strInto.length() + endPos);
        for (int i = startPos; i < endPos; i++) {
            strInto.append(strFrom.charAt(i));
        }
    }
    
    /**
     * common escape char searcher..
     * looks for \ slash, then:
     * 1) extracts the current literal search segment
     * 2) reduces a known sequence into it's non escaped sequence
     * 3) appends the current literal search segment to the
     *    non escaped sequence, if found
     * 4) advance the literal search index to the escape char position
     *    plus the escape sequence length.
     *
     * @param  input the input statement
     * @return A String that converted the sequence into it's literal 
     *         equivalent
     */

    public static String changeEscapes(final String input) {
        String output = input;
        
        //
        // do we have escaped chars for processing ?
        //
        int escapePos = output.indexOf('\\');
        if (escapePos != -1) {
            StringBuffer statementOne = new StringBuffer();
            
            int lastPos = 0;
            
            while (escapePos != -1) {
                if (((output.length() - escapePos) < 2))
                {
                    // not enough space for escape sequence, just halt escape processing
                    statementOne.append(output.substring(lastPos));
                    break;
                }
                statementOne.append(output.substring(lastPos, escapePos));
                
                //
                // which type of Escape Chars do we have ?
                //
                switch (output.charAt(escapePos + 1)) {
                    case 'u':
                 {
                        //
                        // Unicode 
                        //
                        if (((output.length() - escapePos) < 6)) {
                            // not enough space for escape sequence, keep it literally
                      
                            lastPos = escapePos;
                            break;
                        }
                        
                        //
                        // try to parse each hex digit
                        //
                        String escapedNumber = output.substring(escapePos + 2, escapePos + 6);
                        
                        if (!isHexDigit(escapedNumber.charAt(0)) || !isHexDigit(escapedNumber.charAt(1)) || !isHexDigit(escapedNumber.charAt(2)) || !isHexDigit(escapedNumber.charAt(3))) {
                            // unable to continue parsing, just break out
                            
                              lastPos = escapePos;
                            
                            break;
                        }
                        
                        statementOne.append((char) Integer.valueOf(escapedNumber, 16).intValue());
                        
                        lastPos = escapePos + 6;
                        }
                    break;
                    
                    case 'x':
                 {
                        //
                        // two digit hex code
                        //
                        if (((output.length() - escapePos) < 4)) {
                            // not enough space for escape sequence, keep it literally
                            
                            lastPos = escapePos;
                            break;
                        }
                        
                        //
                        // try to parse each hex digit
                        //
                        String escapedNumber = output.substring(escapePos + 2, escapePos + 4);
                        
                        if (!isHexDigit(escapedNumber.charAt(0)) || !isHexDigit(escapedNumber.charAt(1))) {
                            // unable to continue parsing, just break out
                            
                            lastPos = escapePos;
                            break;
                        }
                        
                        statementOne.append((char) Integer.valueOf(escapedNumber, 16).intValue());
                        
                        lastPos = escapePos + 4;
                    }
                    break;
                    
                    default:
                    {
                        //
                        // copy the slash char
                        //       
                        statementOne.append('\\');

                        //
                        // set start pos 
                        //       
                        lastPos = escapePos + 1;
                    }
                    break;
                }
                //
                // look for more escapes, always past the current one
                //
                escapePos = output.indexOf('\\', Math.max(lastPos, escapePos + 1));
                
                //
                // dump the remainder
                //
                if (escapePos == -1) {
                    statementOne.append(output.substring(lastPos));
                }
            }

            output = new String(statementOne);
        }
        
        return output;
    }
}
