/*
 * Keeps one small int, from 0 to 2, for each code from ErrorCodes.MinErrorCode through 1052,
 * stored at index code minus MinErrorCode. Codes outside that range read as 0. Writes to such
 * codes, or writes of any other value, are dropped.
 */
package com.aldazo.symphonia3;

class ErrorCodeTable
{
   private int[] table;
   private int tableSize;
   private final BitWriter source;

   public ErrorCodeTable(BitWriter source)
   {
      this.source = source;
      tableSize = 1052 - ErrorCodes.MinErrorCode + 1;
      table = new int[tableSize];
      for (int i = 0; i < tableSize; i++)
         table[i] = 0;
      // Slots 42 and 43, that is codes MinErrorCode+42 and MinErrorCode+43, start at 1 and every
      // other slot starts at 0.
      table[42] = 1;
      table[43] = 1;
   }

   public int getTableSize()
   {
      return tableSize;
   }

   public int getValue(int code)
   {
      int ret = 0;

      if (code >= ErrorCodes.MinErrorCode && code <= 1052)
      {
         int offset = code - ErrorCodes.MinErrorCode;
         if (offset >= 0 && offset < tableSize)
            ret = table[offset];
      }
      return ret;
   }

   public void setValue(int code, int value)
   {
      if ((code >= ErrorCodes.MinErrorCode && code <= 1052) && (value >= 0 && value <= 2))
      {
         int offset = code - ErrorCodes.MinErrorCode;
         if (offset >= 0 && offset < tableSize)
            table[offset] = value;
      }
   }
}
