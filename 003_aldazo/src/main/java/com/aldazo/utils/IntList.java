/*
 * Keeps ints in insertion order in a growable array, where only the first count slots hold values.
 * add_back appends and doubles capacity when full, pop_back and clear only lower count, and the
 * readers see only that live prefix.
 */
package com.aldazo.utils;

/**
 * IntList is a class that emulates the behavior of an STL <list>, only
 * for only integers.
 * <p>
 * This class is dynamically growable.
 */
public final class IntList {
       public IntList() {
             data = new int [3];
       }
       public final int size() {
             return count;
       }
       public final void add_back(int d) {
             if( count >= data.length ) {
                    // Doubling from the initial 3 gives capacities 6, 12, 24, so appends take
                    // amortized constant time.
                    int [] newdata = new int[ data.length*2 ];
                    System.arraycopy(data, 0, newdata, 0, data.length );
                    data = newdata;
             }
             data[count++] = d;
       }
       
       public final void reverseList() {
              if( count > 1 ) {
                     // The copy is sized exactly to count, so [1,2,3] at capacity 6 becomes length
                     // 3 holding [3,2,1], and the next add_back doubles it.
                     int [] newdata = new int[ count ];
                     for( int i = count-1, j = 0; i >= 0; i--, j++ ) {
                           newdata[j] = data[i];
                     }
                     data = newdata;
              }
       }

       public final int pop_back() {
             if(count== 0)
                    throw new ArrayIndexOutOfBoundsException();
             return data[--count];
       }

       public final int back() {
             return data[count-1];
       }

       public final int item(int n) {
             if(count== 0)
                    throw new ArrayIndexOutOfBoundsException();
             return data[n];
       }

       public final void clear() {
    	   // Old values stay in the array until later appends overwrite them.
    	   count= 0;
       }
       
       public boolean equals(Object o) {
              if(o instanceof IntList) {
                     final IntList tmp = (IntList)o;
                     // Capacities may differ, and only slots below count are compared, so stale
                     // values past count are ignored.
                     if( count != tmp.count ) {
                           return false;
                     }
                     for(int i = 0; i < count; i++) {
                           if( data[i] != tmp.data[i] )
                                  return false;
                     }
                     return true;
              }
              return false;
       }
       
       /**
        * Number of live elements, kept between 0 and data.length.
        */
       private int  count = 0;
       private int[] data;
}
