package com.aldazo.symphonia3;

/**
 * Empty marker type for the FieldDescriptor constructor used by FieldDescriptorReader
 */
class FactoryConstructorTag
{
}
