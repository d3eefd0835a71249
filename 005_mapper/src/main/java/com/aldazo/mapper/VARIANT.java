package com.aldazo.mapper;

/**
 * Class representing a generic variable holding a value of one of the supported types.
 */
public final class VARIANT
{
    public static final int vtInvalid   = -1;

    public static final int vtEmpty     = 0;
    public static final int vtString    = 1;
    public static final int vtInt       = 2;
    public static final int vtDouble    = 3;
    public static final int vtBool      = 4;
    public static final int vtBinary    = 5;

    public int m_vType;

    public String m_sValue;
    public int m_iValue;
    public double m_dValue;
    public boolean m_blValue;
    public byte[] m_binValue;

    /**
     * Creates an empty VARIANT
     */
    public VARIANT()
    {
        m_vType = vtEmpty;
    }

    /**
     * Creates a VARIANT with string value
     */
    public VARIANT(String value)
    {
        m_sValue = value;
        m_vType = vtString;
    }

    /**
     * Creates a VARIANT with int value
     */
    public VARIANT(int value)
    {
        m_iValue = value;
        m_vType = vtInt;
    }

    /**
     * Creates a VARIANT with double value
     */
    public VARIANT(double value)
    {
        m_dValue = value;
        m_vType = vtDouble;
    }

    /**
     * Creates a VARIANT with bool value
     */
    public VARIANT(boolean value)
    {
        m_blValue = value;
        m_vType = vtBool;
    }

    /**
     * Creates a VARIANT with binary data
     */
    public VARIANT(byte[] value)
    {
        m_binValue = value;
        m_vType = vtBinary;
    }
}
