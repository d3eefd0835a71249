/*
 * Holds the operands, the comparison code and the nested expression that Condition reads and
 * tests.
 */
package com.aldazo.symphonia3;

final class ConditionData
{

    public Operand leftOperand;
    public Operand rightOperand;
    public int comparison;
    public CompoundCondition nestedCondition;

    ConditionData()
    {
    }
}
