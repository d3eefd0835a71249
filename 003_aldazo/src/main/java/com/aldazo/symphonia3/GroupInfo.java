package com.aldazo.symphonia3;

final class GroupInfo
{
   int position;
   int limit;
   int[] states;

   GroupInfo(int size)
   {
      states = new int[size];
      for (int i = 0; i < size; i++)
         states[i] = 1;
   }
}
