/*
 * Holds two strings with value-based equality and hashing; getName and getValue return the same
 * fields as getFirst and getSecond.
 */
package com.ixtero.forms.engine.utility;

import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

public class StringPair
{
   private String first;
   private String second;
   
   public static int hitGuard;
   
   public StringPair(String first, String second)
   {
      this.first = first;
      this.second = second;
   }
   
   public String getFirst()
   {
      return first;
   }

   
   public String getSecond()
   {
      return second;
   }

   public String getName()
   {
      return first;
   }
   
   public String getValue()
   {
      return second;
   }
   

   /**
    * XORs the hashes of the non-null halves, so ("a", "b") and ("b", "a") hash alike and ("x",
    * "x") hashes to 0, while equals still tells these pairs apart.
    */
   public int hashCode()
   {
      int result = 0;
      if (first != null)
      {
         result = result ^ first.hashCode();
      }

      if (second != null)
      {
         result = result ^ second.hashCode();
      }
      return result;
   }

   public boolean equals(Object other)
   {
      if (other == null)
      {
         return false;
      }

      if (!(other instanceof StringPair))
      {
         return false;
      }

      StringPair pair = (StringPair) other;

      // Each half is compared null-safely, so two pairs that both hold nulls in the same positions
      // are equal.
      return
         ObjectUtil.areEqual(getFirst(), pair.getFirst())
         && ObjectUtil.areEqual(getSecond(), pair.getSecond());
   }

   
   public String toString()
   {
      int test = hitGuard;
      
      // A null half prints as null; for example first "a" and second null give "(a, null)".
      String result = "(" + getFirst() + ", " + getSecond() + ")";  
      
      if (test != 0)
      {   
         int count = PipeConfiguration.counter;
         count++;
         PipeConfiguration.counter = count;
      }
      return result;
      
   }
}
