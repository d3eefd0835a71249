/*
 * Declares an empty package-private interface; implementing it requires no methods.
 */
package com.aldazo.symphonia3;

interface Marker
{
}
