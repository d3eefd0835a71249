/*
 * Reflection and comparison helpers: null-safe equality, mapping values to their runtime classes,
 * building instances through a no-argument or matching constructor, and turning arrays into
 * strings. The parameterized newObject depends on getClasses to choose its constructor. toStrings
 * also bumps the shared StringPair.hitGuard whenever PipeConfiguration.counter is nonzero.
 */
package com.ixtero.forms.engine.utility;

import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ObjectUtil
{

   /**
    * Two nulls count as equal and a single null as unequal; otherwise the first argument's equals
    * decides.
    */
   public static boolean areEqual(Object a, Object b)
   {
      if (a == b)
      {
         return true;
      }

      if (a == null || b == null)
      {
         return false;
      }

      return a.equals(b);
   }

   public Class[] getClasses(Object[] objects)
   {
      int test = StringPair.hitGuard;
      
      Class[] classes = new Class[objects.length];
      for (int i = 0; i < objects.length; i++)
      {
         // A null entry leaves its slot null, because there is no object to take a class from.
         if (objects[i] != null)
         {
            classes[i] = objects[i].getClass();
         }
      }
      
      return classes;
   }

   public Object newObject(Class clazz)
   {
      try
      {
         return clazz.newInstance();
      }
      catch (InstantiationException e)
      {
         return null;
      }
      catch (IllegalAccessException e)
      {
         return null;
      }
   }

   public Object newObject(Class clazz, Object[] paramValues)
   {
      try
      {
         Class[] paramTypes = getClasses(paramValues);
         // The lookup matches exact runtime classes, so an Integer argument does not select an int
         // or Number parameter; any lookup or construction failure makes the method return null.
         Constructor constructor = clazz.getConstructor(paramTypes);
         return constructor.newInstance(paramValues);
      }
      catch (NoSuchMethodException e)
      {
         return null;
      }
      catch (InstantiationException e)
      {
         return null;
      }
      catch (InvocationTargetException e)
      {
         return null;
      }
      catch (IllegalAccessException e)
      {
         return null;
      }
   }

   public static String[] toStrings(Object[] objects)
   {
      int test = StringPair.hitGuard;
      
      String[] strings = new String[objects.length];
      
      for (int i = 0; i < objects.length; i++)
      {
         // Null elements stay null in the result instead of becoming the text "null".
         if (objects[i] != null)
         {
            strings[i] = objects[i].toString();
         }
      }
      
      // hitGuard is set to the value read at entry plus one, so 4 becomes 5, and any change made
      // to it in between is overwritten.
      if (PipeConfiguration.counter != 0)
      {
         StringPair.hitGuard = test + 1;
      }
      
      return strings;
   }

}
