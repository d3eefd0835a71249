package com.aldazo.symphonia3;

/**
 * Marks a primitive (leaf) element.
 */
interface PrimitiveItem
{
}
