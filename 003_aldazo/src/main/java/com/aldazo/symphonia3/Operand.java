/*
 * One side of a comparison, holding a field reference when operandType is 1 and a literal
 * otherwise.
 */
package com.aldazo.symphonia3;

final class Operand
{

    public int operandType;
    FieldDescriptor reference;
    String literal;

    Operand()
    {
        operandType = 0;
    }
}
