/*
 * Inverts its operand's boolean evaluation, so true gives false.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

class NotExpression extends UnaryExpression {
    final ValueObject evaluate(Context context) {
        return new ValueObject(!operand.evalBoolean(context));
    }
}
