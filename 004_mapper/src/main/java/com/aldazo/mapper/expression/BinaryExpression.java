/*
 * Base for two-operand expressions. readOperator reads the operator byte to pick a concrete
 * subclass, then parse reads the left and right operand trees from the stream, and validate checks
 * them in order. Subclasses supply only evaluate, which uses the left and right fields that parse
 * set.
 */
package com.aldazo.mapper.expression;

import java.io.EOFException;
import java.util.Map;

abstract class BinaryExpression
    extends Expression
{
    protected Expression left;
    protected Expression right;

    /**
     * Byte codes read by readOperator; changing a value changes which operator a given byte in the
     * file yields.
     */
    static final int OP_AND = 1, OP_OR = 2,
            OP_EQUAL = 3, OP_INT_LESS = 4,
            OP_INT_LESS_EQUAL = 5, OP_INT_GREATER = 6,
            OP_INT_GREATER_EQUAL = 7, OP_INT_ADD = 8,
            OP_INT_SUBTRACT = 9, OP_INT_MULTIPLY = 10,
            OP_INT_DIVIDE = 11, OP_INT_MODULO = 12,
            OP_DOUBLE_LESS = 13, OP_DOUBLE_LESS_EQUAL = 14,
            OP_DOUBLE_GREATER = 15, OP_DOUBLE_GREATER_EQUAL = 16,
            OP_DOUBLE_ADD = 17, OP_DOUBLE_SUBTRACT = 18,
            OP_DOUBLE_MULTIPLY = 19, OP_DOUBLE_DIVIDE = 20,
            OP_STRING_CONCAT = 21, OP_NOT_EQUAL = 22,
            OP_BINARY_CONCAT = 23;

	final boolean
	parse(PcfDataInput in, PcfFile file)
	throws EOFException
	{
		// Each operand is a kind header read by Expression.read, followed by its own body. A null
		// header means an unknown kind and fails the parse.
		this.left = Expression.read(in);

		if (this.left == null)
		{
			return false;
		}

		if (!this.left.parse(in, file))
		{
			return false;
		}

		this.right = Expression.read(in);

		if (this.right == null)
		{
			return false;
		}

		if (!this.right.parse(in, file))
		{
			return false;
		}

		// A trailing value follows both operands; it must be present, but it is not kept.
		if (null == in.readValue())
		{
			return false;
		}

		return true;
	}

	static Expression
	readOperator(PcfDataInput in)
	throws EOFException
	{
		// Reads one byte: for example, 8 yields IntAddExpression and 23 yields
		// BinaryConcatExpression. An unknown code returns null, which Expression.read passes on as
		// null.
		switch (in.readByte())
		{
		case OP_AND:
			return new AndExpression();

		case OP_OR:
			return new OrExpression();

		case OP_EQUAL:
			return new EqualsExpression();

		case OP_NOT_EQUAL:
			return new NotEqualsExpression();

		case OP_INT_LESS:
			return new IntLessThanExpression();

		case OP_INT_LESS_EQUAL:
			return new IntLessEqualExpression();

		case OP_INT_GREATER:
			return new IntGreaterThanExpression();

		case OP_INT_GREATER_EQUAL:
			return new IntGreaterEqualExpression();

		case OP_INT_ADD:
			return new IntAddExpression();

		case OP_INT_SUBTRACT:
			return new IntSubtractExpression();

		case OP_INT_MULTIPLY:
			return new IntMultiplyExpression();

		case OP_INT_DIVIDE:
			return new IntDivideExpression();

		case OP_INT_MODULO:
			return new IntModuloExpression();

		case OP_DOUBLE_LESS:
			return new DoubleLessThanExpression();

		case OP_DOUBLE_LESS_EQUAL:
			return new DoubleLessEqualExpression();

		case OP_DOUBLE_GREATER:
			return new DoubleGreaterThanExpression();

		case OP_DOUBLE_GREATER_EQUAL:
			return new DoubleGreaterEqualExpression();

		case OP_DOUBLE_ADD:
			return new DoubleAddExpression();

		case OP_DOUBLE_SUBTRACT:
			return new DoubleSubtractExpression();

		case OP_DOUBLE_MULTIPLY:
			return new DoubleMultiplyExpression();

		case OP_DOUBLE_DIVIDE:
			return new DoubleDivideExpression();

		case OP_STRING_CONCAT:
			return new StringConcatExpression();

		case OP_BINARY_CONCAT:
			return new BinaryConcatExpression();

		default :
			return null;
		}
	}

	final boolean
	validate(Map fileList)
	{
		// Stops at the first operand that fails, so right is not checked when left fails.
		if (!this.left.validate(fileList))
		{
			return false;
		}

		return this.right.validate(fileList);
	}
}
