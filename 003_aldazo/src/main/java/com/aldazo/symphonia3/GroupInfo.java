package com.aldazo.symphonia3;

final class GroupInfo
{
   int position;
   int total;
   int logicalCount;
   int[] states;
   // the same per-child counts under the names the group and message code use
   int[] counts;
   int[] perChild;

   GroupInfo(int size)
   {
      states = new int[size];
      for (int i = 0; i < size; i++)
         states[i] = 1;
      counts = perChild = states;
   }
}
