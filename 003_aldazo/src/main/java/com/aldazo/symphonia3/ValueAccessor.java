/*
 * Reads and writes one value as a string, int or double, and compares it against strings.
 */
package com.aldazo.symphonia3;

interface ValueAccessor
{
    boolean matchesString(String value);
    
    void setIntValue(int value);
    
    void setDoubleValue(double value);
    
    String getStringValue();
    
    int getIntValue();
    
    double getDoubleValue();
    
    boolean equalsString(String value);

}
