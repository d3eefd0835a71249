/*
 * Empty marker type; IntStringStack takes one to reach its private constructor.
 */
package com.aldazo.symphonia3;

class SuperMarker
{
}
