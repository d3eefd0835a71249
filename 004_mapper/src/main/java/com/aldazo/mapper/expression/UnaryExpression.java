/*
 * Base for expressions with one operand. readOperation creates an instance from a kind byte, and
 * parse then fills it in. parse reads the operand's kind and body, then reads and discards one
 * trailing value; if that value is missing, the parse fails.
 */
package com.aldazo.mapper.expression;

import java.io.EOFException;
import java.util.Map;

abstract class UnaryExpression extends Expression {
    protected Expression operand;
    
    static final int KIND_NOT = 1;
    static final int KIND_NEGATE_INT = 2;
    static final int KIND_IS_EMPTY = 3;
    static final int KIND_IS_NULL = 4;
    static final int KIND_NEGATE_LONG = 5;
    
    /**
     * Kinds 1 to 5 select not, int negation, is-empty, is-null and long negation. Any other byte
     * gives null.
     */
    static Expression readOperation(PcfDataInput stream) throws EOFException {
        switch (stream.readByte()) {
            case KIND_NOT:
                return new NotExpression();
            case KIND_NEGATE_INT:
                return new NegateIntExpression();
            case KIND_NEGATE_LONG:
                return new NegateLongExpression();
            case KIND_IS_EMPTY:
                return new IsEmptyExpression();
            case KIND_IS_NULL:
                return new IsNullExpression();                
        }
        return null;
    }           
                       
    final boolean parse(PcfDataInput stream, PcfFile file)  throws EOFException {
        // parse is final here, so every unary subclass shares this stream layout.
        operand = read(stream);
        if (!operand.parse(stream, file))
            return false;
        if (null == stream.readValue())  // Read and discard the trailing value
            return false;
        return true;
    }
    
    final boolean validate(Map map) {
        return operand.validate(map);
    }
}
