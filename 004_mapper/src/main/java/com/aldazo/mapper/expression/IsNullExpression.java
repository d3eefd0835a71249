/*
 * Tests whether its operand is null by asking the path expression's isNull2. Any operand that is
 * not a path expression yields false.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

class IsNullExpression extends UnaryExpression {
    final ValueObject evaluate(Context context) {
        if (operand instanceof PathExpression)
            return new ValueObject(((PathExpression)operand).isNull2(context));
        return new ValueObject(false);
    }
}
