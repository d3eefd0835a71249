/*
 * Stack of int values, each paired with a String label, kept in two parallel arrays indexed 0 to
 * size-1. Only the top value can be peeked, while labels are read by position. The clear method
 * just resets the count.
 */
package com.aldazo.symphonia3;

final class IntStringStack
{
   private int[] values;
   private String[] labels;
   private int size;

   private IntStringStack()
   {
      values = new int[32];
      labels = new String[32];
      size = 0;
   }

   protected final int getSize()
   {
      return size;
   }

   protected final void clear()
   {
      size = 0;
   }

   protected final void push(int value, String label)
   {
      // Both arrays double together so their indices stay aligned; for example, the 33rd push
      // grows them from 32 to 64 slots.
      if (size == values.length)
      {
         int[] newStack = new int[size * 2];
         System.arraycopy(values, 0, newStack, 0, size);
         values = newStack;

         String[] newLabels = new String[size * 2];
         System.arraycopy(labels, 0, newLabels, 0, size);
         labels = newLabels;
      }

      values[size] = value;
      labels[size] = label;
      size++;
   }

   protected final void pop()
   {
      size--;
   }

   protected final int peekValue()
   {
      return values[size - 1];
   }

   protected final String getLabel(int i)
   {
      return labels[i];
   }

   IntStringStack(SuperMarker marker)
   {
      this();
   }
}
