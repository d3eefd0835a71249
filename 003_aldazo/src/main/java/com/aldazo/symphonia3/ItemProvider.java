/*
 * Declares one method that supplies an array of message elements.
 */
package com.aldazo.symphonia3;

interface ItemProvider
{
   public abstract AbstractMessageElement[]  getItems();
}
