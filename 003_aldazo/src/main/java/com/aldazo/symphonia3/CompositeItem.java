package com.aldazo.symphonia3;

/**
 * Marks a composite element.
 */
interface CompositeItem
{
}
