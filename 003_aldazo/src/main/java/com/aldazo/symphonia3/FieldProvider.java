/*
 * Declares one method that supplies an array of field definitions.
 */
package com.aldazo.symphonia3;

interface FieldProvider
{
   public abstract FieldDef[]   getFields();
}
