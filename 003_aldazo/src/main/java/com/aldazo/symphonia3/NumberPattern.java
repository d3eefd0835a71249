package com.aldazo.symphonia3;

import com.aldazo.utils.StringUtils;

import java.text.NumberFormat;
import java.util.Locale;

final class NumberPattern implements ValueAccessor
{
   private double scale;
   private double value;
   private String pattern;
   private boolean grouping;
   private int decimalPos;
   private int minIntDigits;
   private int minFracDigits;

   NumberPattern(String newPatternString)
   {
      pattern = newPatternString;
      scale = 1.0;
      grouping = false;

      // mark every character escaped by \ by setting its high bit
      for (int i = 0; i < pattern.length() - 1; i++)
         if (pattern.charAt(i) == '\\')
            pattern = StringUtils.setCharAt(pattern, i + 1, (char)(pattern.charAt(i + 1) | 0x80));

      decimalPos = StringUtils.findFirstOf(pattern, ".v");
      if (decimalPos == -1)
         decimalPos = pattern.length();

      // find all trailing ,'s and remove them and do some scaling
      while (decimalPos > 0 && pattern.charAt(decimalPos - 1) == ',')
      {
         pattern = StringUtils.erase(pattern, decimalPos - 1, 1);
         scale *= 1000.0;
         decimalPos--;
      }

      // See if the pattern exhibits grouping
      if (pattern.indexOf(',') != -1)
      {
         grouping = true;
         for (int comma = pattern.indexOf(','); comma != -1 && comma < decimalPos; comma = pattern.indexOf(',', comma - 1))
         {
            pattern = StringUtils.erase(pattern, comma, 1);
            decimalPos--;
         }
      }

      // See if the pattern exhibits scaling
      if (pattern.indexOf('%') != -1)
         scale /= 100.0;

      // find the first 0 and convert all # to 0 between there and the decimal point
      int start = pattern.indexOf('0');
      if (start != -1)
         for (int i = start; i < decimalPos; i++)
            if (pattern.charAt(i) == '#')
               pattern = StringUtils.setCharAt(pattern, i, '0');

      // find the last 0 and convert all # to 0 between there and the decimal point
      int end = StringUtils.findLastOf(pattern, '0');
      if (decimalPos < pattern.length() && pattern.charAt(decimalPos) == 'v')
         end = pattern.length() - 1;
      if (end != -1)
         for (int i = end; i > decimalPos; i--)
            if (pattern.charAt(i) == '#')
               pattern = StringUtils.setCharAt(pattern, i, '0');

      // count the digit positions and the fraction digit positions
      minIntDigits = 0;
      minFracDigits = 0;
      for (int i = 0; i < pattern.length(); i++)
         if (pattern.charAt(i) == '#' || pattern.charAt(i) == '0')
         {
            minIntDigits++;
            if (i > decimalPos)
               minFracDigits++;
         }
   }

   // try to match the given string with this number pattern
   public final boolean matchesString(String text)
   {
      String input = text;
      int p = 0;
      int s = 0;
      boolean negative = false;

      // check for a leading -
      if (input.length() > 0 && input.charAt(s) == '-' && pattern.charAt(0) != '-')
      {
         negative = true;
         input = input.substring(1);
      }

      // check for a trailing number to be converted with an implied decimal point
      if (decimalPos < pattern.length() && pattern.charAt(decimalPos) == 'v' && minFracDigits != 0)
      {
         int fraction = 0;

         // determine how many digits to insert a decimal point before
         for (int i = decimalPos + 1; i < pattern.length(); i++)
            if (pattern.charAt(i) != '\\')
               fraction++;

         // insert the decimal point
         if (input.length() < fraction)
            return false;
         input = new StringBuffer().append(input.substring(0, input.length() - fraction)).append(".").append(input.substring(input.length() - fraction)).toString();
      }

      int q;
      while ((q = StringUtils.findFirstNotOf(pattern, "0#", p)) != -1)
      {
         // if there are no digits here
         if (q == p)
         {
            // check to see if it is a decimal point
            if (pattern.charAt(p) != 'v' && pattern.charAt(p) != '.')
            {
               // it isn't a decimal point or a digit so we have to match it
               while (p < pattern.length() && s < input.length())
               {
                  // check to see if it is a valid symbol character
                  if (pattern.charAt(p) == '#' || pattern.charAt(p) == '0' || pattern.charAt(p) == '.' || pattern.charAt(p) == 'v')
                     break;

                  // check to see if the character is an escaped symbol
                  if (p < pattern.length() - 1 && pattern.charAt(p) == '\\' && (pattern.charAt(p + 1) & 0x7F) == input.charAt(s))
                  {
                     p += 2;
                     input = StringUtils.erase(input, s);
                     continue;
                  }

                  // check for invalid character for this number pattern
                  if (pattern.charAt(p) != input.charAt(s))
                     break;

                  // match the valid symbol character
                  p++;
                  input = StringUtils.erase(input, s);
               }

               // see if we matched anything
               if (p == q)
                  return false;
            }
            else
            {
               // decimal point is automatically good
               s++;
               p++;
            }

            // go back for the next set of digits
            continue;
         }

         // skip and allow all digits up to the decimal point
         while (s < input.length())
         {
            // skip the digits
            if (Character.isDigit(input.charAt(s)))
            {
               s++;
               continue;
            }

            // any comma must be on the implicit decimal point side
            if (input.charAt(s) != ',' || p > decimalPos)
               break;

            // remove that comma if found
            input = StringUtils.erase(input, s);
         }
         p = q;
      }

      // now that we have matched the digits and discarded the symbols try to convert the string to a value
      try
      {
         // if it doesn't include a decimal point convert as a long otherwise convert as a double
         if (minFracDigits == 0)
            value = Long.valueOf(input).doubleValue();
         else
            value = Double.valueOf(input).doubleValue();
      }
      catch (NumberFormatException e)
      {
         return false;
      }
      value *= scale;

      // apply sign if any
      if (negative)
         value = -value;

      return true;
   }

   public final void setIntValue(int newValue)
   {
      setDoubleValue((double)newValue);
   }

   public final void setDoubleValue(double newValue)
   {
      value = newValue;
   }

   // converts the Number into a string and formats it according to the pattern
   // currently limited to handling digits and , as an group separator and . as a decimal point
   public final String getStringValue()
   {
      double temp = value / scale;
      boolean negative = false;

      if (temp < 0)
      {
         temp = -temp;
         negative = true;
      }

      NumberFormat f = NumberFormat.getInstance(Locale.US);
      f.setGroupingUsed(false);
      f.setMinimumIntegerDigits(minIntDigits);
      f.setMinimumFractionDigits(minFracDigits);
      f.setMaximumFractionDigits(minFracDigits);

      String output = f.format(temp);

      {
         int nonZero = StringUtils.findFirstNotOf(output, '0');
         if (nonZero != -1)
            output = output.substring(nonZero);
         if (minFracDigits != 0)
         {
            int i = StringUtils.findLastNotOf(output, '0');
            if (i == -1)
               output = "";
            else if (i < output.length() - 1)
               output = StringUtils.erase(output, i + 1);
         }
      }

      // count the digits and the fraction digits of the formatted value
      int intDigits = 0;
      int fracDigits = 0;
      boolean readingInt = true;
      for (int i = 0; i < output.length(); i++)
      {
         if (Character.isDigit(output.charAt(i)))
         {
            intDigits++;
            if (!readingInt)
               fracDigits++;
         }
         if (output.charAt(i) == '.')
            readingInt = false;
      }

      StringBuffer input = new StringBuffer();
      int p = 0;

      // transcribe any prefix before the first interesting pattern symbol
      while (p < pattern.length())
      {
         char ch = pattern.charAt(p);

         // break at the next pattern symbol
         if (ch == '#' || ch == '0' || ch == '.' || ch == '.')
            break;

         // escaped character
         if (ch == '\\' && p < pattern.length() - 1)
         {
            p++;
            ch = pattern.charAt(p);
            input.append((char)(ch & 0x7F));
         }
         else
            input.append(ch);
         p++;
      }

      // if no pattern symbols found then it is a fixed string
      if (p == pattern.length())
         return new String(input);

      // copy the leading digits that exceed the integer positions of the pattern
      int i = fracDigits;
      int s = 0;
      while (intDigits - i > minIntDigits - minFracDigits)
      {
         input.append(output.charAt(s));
         if (grouping && intDigits - i != 1 && (intDigits - i) % 3 == 1)
            input.append(',');
         intDigits--;
         s++;
      }

      int intDigitsToCopy = minIntDigits;
      int fracDigitsToCopy = minFracDigits;

      // copy the pattern positions that the integer digits of the value do not fill
      while (intDigitsToCopy - fracDigitsToCopy > intDigits - fracDigits)
      {
         // unused # positions are dropped
         if (pattern.charAt(p) == '#')
            intDigitsToCopy--;
         else if (pattern.charAt(p) == '\\' && p < pattern.length() - 1)
         {
            p++;
            input.append((char)(pattern.charAt(p) & 0x7F));
         }
         else
         {
            input.append(pattern.charAt(p));
            if (pattern.charAt(p) == '0')
            {
               if (grouping && intDigitsToCopy - fracDigitsToCopy != 1 && (intDigitsToCopy - fracDigitsToCopy) % 3 == 1)
                  input.append(',');
               intDigitsToCopy--;
            }
         }
         p++;
      }

      // copy the significant integer part
      while (intDigitsToCopy > fracDigitsToCopy)
      {
         if (pattern.charAt(p) == '#' || pattern.charAt(p) == '0')
         {
            input.append(output.charAt(s));
            s++;

            if (grouping && intDigitsToCopy - fracDigitsToCopy != 1 && (intDigitsToCopy - fracDigitsToCopy) % 3 == 1)
               input.append(',');
            intDigitsToCopy--;
            intDigits--;
         }
         else if (pattern.charAt(p) == '\\' && p < pattern.length() - 1)
         {
            p++;
            input.append((char)(pattern.charAt(p) & 0x7F));
         }
         else
            input.append(pattern.charAt(p));
         p++;
      }

      // skip the decimal point if present
      if (s < output.length() && output.charAt(s) == '.')
         s++;

      // eat up static content before the decimal point or the implied decimal point
      while (p < pattern.length() && pattern.charAt(p) != '.' && pattern.charAt(p) != 'v')
      {
         input.append(pattern.charAt(p));
         p++;
      }

      // make sure p is on the decimal point or the implied decimal point
      if (p < pattern.length() && pattern.charAt(p) == '.')
      {
         input.append(pattern.charAt(p));
         p++;
      }
      else if (p < pattern.length() && pattern.charAt(p) == 'v')
         p++;

      // copy out the fraction part and leave any unsignificant 0's in place of #'s
      while (p < pattern.length())
      {
         if (fracDigitsToCopy != 0 && (pattern.charAt(p) == '#' || pattern.charAt(p) == '0'))
         {
            if (fracDigits != 0)
            {
               input.append(output.charAt(s));
               s++;
               fracDigits--;
            }
            else if (pattern.charAt(p) == '0')
               input.append('0');
            fracDigitsToCopy--;
         }
         else if (pattern.charAt(p) == '\\' && p < pattern.length() - 1)
         {
            p++;
            input.append((char)(pattern.charAt(p) & 0x7F));
         }
         else
            input.append(pattern.charAt(p));
         p++;
      }

      // apply negative if any
      if (negative)
         input.insert(0, '-');

      // clear the escape mark on every character that follows a \
      for (i = 0; i < input.length() - 1; i++)
         if (input.charAt(i) == '\\')
            input.setCharAt(i + 1, (char)(input.charAt(i + 1) & ~0x80));
      return new String(input);
   }

   public final int getIntValue()
   {
      return (int)value;
   }

   public final double getDoubleValue()
   {
      return value;
   }

   public final boolean equalsString(String string)
   {
      return matchesString(string);
   }
}
