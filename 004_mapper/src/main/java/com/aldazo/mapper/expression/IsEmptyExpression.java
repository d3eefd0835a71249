/*
 * Tests whether its operand is empty by asking the path expression's isEmpty2. Any operand that is
 * not a path expression yields false.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

class IsEmptyExpression extends UnaryExpression {
    final ValueObject evaluate(Context context) {
        if (operand instanceof PathExpression)
            return new ValueObject(((PathExpression)operand).isEmpty2(context));
        return new ValueObject(false);
    }
}
