package com.aldazo.mapper.rimu;

import com.aldazo.mapper.Mapper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.text.DecimalFormat;
import java.util.Arrays;

public class ValueObject
{
    ///
    /// V_BOOLEAN is a ValueObject holding a boolean item.  In the instance portion,
    /// the ValueObject stores just the boolean value.  The boolean can be read
    /// with booleanValue, or as a string with toString (true, false).
    ///
    public static final int V_BOOLEAN = 0;

    ///
    /// V_INT is a ValueObject holding a integer item.  In the instance portion,
    /// the ValueObject stores just the integer value.  The int can be read with
    /// intValue, doubleValue; or toString.
    ///
    public static final int V_INT = 1;

    ///
    /// V_DOUBLE is a ValueObject holding a double item.  In the instance portion,
    /// the ValueObject stores just the double value.  The double can be read with
    /// doubleValue; or toString.
    ///
    public static final int V_DOUBLE = 2;

    ///
    /// V_STRING is a ValueObject holding a string item.  In the instance portion,
    /// the ValueObject stores just the string value.  The string can be read with
    /// stringValue.
    ///
    public static final int V_STRING = 3;

    ///
    /// A ValueObject of type V_NULL is used for instances of ValueObject which
    /// carry a null value.  No value of the instance is kept.
    ///
    public static final int V_NULL = 4;

    ///
    /// A ValueObject of type V_EMPTY carries none of the contents of a normal
    /// ValueObject instance.  The way to generate a ValueObject of this type
    /// is to use the default constructor.  Until it is used, it does
    /// not contain null nor any other value.
    ///
    public static final int V_EMPTY = 5;

    ///
    ///  There is a ValueObject item holding a byte array.  It can be accessed using
    ///  binaryValue or as a hex string with toString.
    ///
    public static final int V_BINARY = 6;


    // indicates the type:  BOOLEAN, INT, DOUBLE, STRING, NULL, EMPTY, BINARY
    protected int vtype;

    // the basic return types of the object
    protected boolean bVal;
    protected int iVal;
    protected double dVal;
    protected String sVal;
    protected byte[] binVal;


    public ValueObject()
    {
        this.vtype = V_EMPTY;
    }

    /**
     * a boolean value is used to initialize
     */
    public ValueObject(boolean b)
    {
        bVal = b;
        vtype = V_BOOLEAN;
    }

    /**
     * a integer value is used to initialize
     */
    public ValueObject(int value)
    {
        iVal = value;
        vtype = V_INT;
    }

    /**
     * a double value is used to initialize
     */
    public ValueObject(double d)
    {
        dVal = d;
        vtype = V_DOUBLE;
    }

    /**
     * a string value is used to initialize
     */
    public ValueObject(String s)
    {
        sVal = s;
        vtype = V_STRING;
    }

    /**
     * a BINARY value is used to initialize
     */
    public ValueObject(byte[] val)
    {
        binVal = val;
        vtype = V_BINARY;
    }


    public int type()
    {
        return vtype;
    }

    public boolean booleanValue()
    {
        return bVal;
    }

    public int intValue()
    {
        return iVal;
    }

    public double doubleValue()
    {
        if (vtype == V_INT) return (double) iVal;
        return dVal;
    }

    ///
    /// operators for accessing value object data
    ///
    public String stringValue()
    {
        return sVal;
    }


    public byte[] binaryValue()
    {
        return binVal;
    }


    /*===============================================
    // converts the ValueObject to a Double ValueObject
    //===============================================*/
    public void intToDouble()
    {
        vtype = V_DOUBLE;
        dVal = (double) iVal;
    }

    ///
    /// set methods on objects 
    ///
    public void setValue(boolean b)
    {
        // clear any other allocations
        bVal = b;
        sVal = null;
        binVal = null;

        vtype = V_BOOLEAN;
    }

    public void setValue(int i)
    {
        // clear any other allocations
        iVal = i;
        sVal = null;
        binVal = null;

        vtype = V_INT;
    }


    public void setValue(double d)
    {
        // clear any other allocations
        dVal = d;
        sVal = null;
        binVal = null;

        vtype = V_DOUBLE;
    }

    public void setValue(String s)
    {
        // clear any other allocations
        sVal = s;
        binVal = null;

        vtype = V_STRING;
    }


    public void setValue(byte[] bytes)
    {
        // clear any other allocations
        binVal = bytes;
        sVal = null;

        vtype = V_BINARY;
    }

    public void setValue(ValueObject cs)
    {
        // read all items, then persist the type
        iVal = cs.iVal;
        bVal = cs.bVal;
        dVal = cs.dVal;
        sVal = cs.sVal;
        binVal = cs.binVal;

        vtype = cs.vtype;
    }


    public boolean isNull()
    {
        return (vtype == V_NULL);
    }

    public void setNull()
    {
        vtype = V_NULL;
    }

    public boolean isEmpty()
    {
        return (vtype == V_EMPTY);
    }

    public void setEmpty()
    {
        vtype = V_EMPTY;
    }

    ///
    ///  Change the type of a value object
    ///
    public void setType(int type)
    {
        // change the type and allocate
        sVal = null;
        binVal = null;
        vtype = type;
        if (vtype == V_STRING) sVal = new String();
    }


    ///
    /// Enables generic conversion of any type of value object
    /// to a string.
    ///
    public String toString()
    {
        String returnval = "";
        DecimalFormat fmt;
        switch (vtype)
        {
            case V_BOOLEAN:
                returnval = String.valueOf(bVal);
                break;

            case V_INT:
                returnval = String.valueOf(iVal);
                break;

            case V_DOUBLE:
                fmt = new DecimalFormat();
                fmt.applyPattern("#.#");
                fmt.setMaximumFractionDigits(100);
                returnval = fmt.format(dVal);
                break;

            case V_STRING:
                returnval = sVal;
                break;

            case V_BINARY:
                returnval = ConvertBinToHex(binVal);
                break;
        }

        return returnval;
    }

    public int hashCode()
    {
        if (vtype == V_EMPTY) return 0;
        if (vtype == V_NULL) return 0;

        int returnval = 0;
        switch (vtype)
        {
            case V_BOOLEAN:
                returnval = bVal ? 1 : 0;
                break;

            case V_INT:
                returnval = iVal;
                break;

            case V_DOUBLE:
                Double temp = new Double(dVal);
                returnval = temp.intValue();
                break;

            case V_STRING:
                returnval = sVal.hashCode();
                break;

            case V_BINARY:
            {
                if (binVal.length > 3)
                {
                    try
                    {
                        returnval =
                            new DataInputStream(new ByteArrayInputStream(binVal)).readInt();
                    }
                    catch (Throwable nocon)
                    {
                        returnval = 3;
                    }
                }
                else
                    returnval = 2;

            }
            break;

        }

        return returnval;
    }

    public boolean equals(Object other)
    {
        boolean returnval = false;

        if (other instanceof ValueObject)
        {
            try
            {
                returnval = equals((ValueObject) other);
            }
            catch (RimuError diffType)
            {
                returnval = false;
            }
        }

        return returnval;
    }

    public boolean equals(ValueObject other)
    {
        boolean returnval = false;

        int ttype = vtype;
        int otype = other.vtype;

        // accounts for NULL and EMPTY
        if (ttype == V_NULL && otype != V_NULL) return false;
        if (otype == V_NULL && ttype != V_NULL) return false;
        if (ttype == V_EMPTY && otype != V_EMPTY) return false;
        if (otype == V_EMPTY && ttype != V_EMPTY) return false;

        if (ttype != otype)
        {

            if (ttype == V_INT || ttype == V_DOUBLE)
            {
                if (otype == V_INT || otype == V_DOUBLE)
                {
                    ttype = V_DOUBLE;
                }
                else
                    throw new RimuError(RimuError.REN_RimuValueObject_Equals_DiffType, RimuError.ES_Error, "operator== lhs and rhs must be of the same type.");
            }
            else
                throw new RimuError(RimuError.REN_RimuValueObject_Equals_DiffType, RimuError.ES_Error, "operator== lhs and rhs must be of the same type.");
        }

        switch (ttype)
        {
            case V_BOOLEAN:
                returnval = (bVal == other.bVal);
                break;

            case V_INT:
                returnval = (iVal == other.iVal);
                break;

            case V_DOUBLE:
                double res = doubleValue() - other.doubleValue();
                if (res < 0.0)
                    res = -res;

                returnval = (res < Mapper.GetDoubleAccuracy());
                break;

            case V_STRING:
                returnval = sVal.equals(other.sVal);
                break;

            case V_EMPTY:
                returnval = true;
                break;

            case V_NULL:
                returnval = true;
                break;

            case V_BINARY:
                returnval = Arrays.equals(binVal, other.binVal);
                break;

        }

        return returnval;
    }

    // converts the binary to hex string
    String ConvertBinToHex(byte[] binVal)
    {
        String returnval = "";
        if (binVal == null || binVal.length == 0) return returnval;

        StringBuffer temp = new StringBuffer(2 + 2 * binVal.length);

        temp.append("0x");
        for (int i = 0; i < binVal.length; i++)
        {
            temp.append(GetHexDigit((binVal[i] >> 4) & 0xF));
            temp.append(GetHexDigit(binVal[i] & 0xF));

        }

        returnval = temp.toString();
        return returnval;
    }

    char GetHexDigit(int i)
    {
        // gets the hex digit for the given number
        char returnval = 'x';

        if (i <= 9)
            returnval = (char) (i + '0');
        else
            returnval = (char) (i - 10 + 'A');

        return returnval;
    }

    ///
    /// ValueObject type enumeration for all data value representations except 'collection' value types
    ///
    public static int ConvertTypeEnum(int StdIndex)
    {
        int pbrval = 0;

        // convert the enumeration idx for VariantType
        switch (StdIndex)
        {

            default:
                throw new RimuError(RimuError.REN_RimuValueObject_ConvertTypeEnum, RimuError.ES_Error,
                                    "Unknown datatype " + StdIndex + " can't be converted");

            case 0:
                pbrval = V_STRING;
                break;

            case 1:
                pbrval = V_INT;
                break;

            case 2:
                pbrval = V_DOUBLE;
                break;

            case 3:
                pbrval = V_BOOLEAN;
                break;

            case 5:
                pbrval = V_BINARY;
                break;
        }
        return pbrval;
    }


    // return the type of the value object
    // used for collections (and for good measure)
    public static String ValueTypeToString(int vtype)
    {
        String returnval = "";

        switch (vtype)
        {
            case V_INT:
                returnval = "int";
                break;

            case V_DOUBLE:
                returnval = "double";
                break;

            case V_BOOLEAN:
                returnval = "boolean";
                break;

            case V_STRING:
                returnval = "string";
                break;

            case V_EMPTY:
                returnval = "empty";
                break;

            case V_NULL:
                returnval = "null";
                break;

            case V_BINARY:
                returnval = "binary";
                break;

        }

        return returnval;
    }
}
