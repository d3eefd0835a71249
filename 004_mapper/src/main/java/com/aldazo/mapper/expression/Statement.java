/*
 * Base class of every statement in the compiled program tree. parseStatement builds each statement
 * from a kind byte, read then fills it from the same stream, link later resolves it against a name
 * table, and execute finally runs it with an iteration depth and a context. read and link report
 * failure by returning false instead of throwing.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;

import java.io.EOFException;
import java.util.Map;

abstract class Statement
{
	static final int ASSIGN = 1;
	static final int CALL = 2;
	static final int CHOOSE = 3;
	static final int NOOP = 4;
	static final int IF_ELSE = 5;
	static final int LOCAL_VAR = 6;
	static final int PROCEDURE = 7;
	static final int BLOCK = 8;
	static final int WHILE_LOOP = 9;
	static final int FOR_LOOP = 10;
	static final int PRINT = 11;
	static final int PROCEDURE_CALL = 12;
	static final int USER_ERROR = 13;
	static final int SET_ENCODED_VALUE = 14;
	static final int INCLUDE = 15;
	static final int EXPRESSION = 16;
	static final int EMPTY_ALT = 17;
	static final int SKIP = 18;
	static final int EXTERNAL_CALL = 19;
	static final int ARRAY_REMOVE = 20;

	abstract void execute(int iterDepth, Context ctx);

	abstract boolean read(PcfDataInput in, PcfFile file) throws EOFException;

	/**
	 * The default link succeeds, which suits statements that refer to no names.
	 */
	boolean link(Map nametab, PcfFile file)
	{
		return true;
	}

	/**
	 * Returns null for an unknown kind byte, and the callers shown treat that as a read failure.
	 * The caller must still call read on the result, because this method consumes only the kind
	 * and the optional count.
	 */
	static Statement parseStatement(PcfDataInput source) throws EOFException
	{
		Statement result = null;
		int kind = source.readByte();

		switch (kind)
		{
			case ARRAY_REMOVE:
				result = new ArrayRemoveStatement();
				break;
			case EMPTY_ALT:
				result = new VoidStatement();
				break;
			case INCLUDE:
				result = new IncludeStatement();
				break;
			case EXTERNAL_CALL:
				result = new ExternalCallStatement();
				break;
			case CHOOSE:
				result = new ChooseStatement();
				break;
			case SKIP:
				result = new DeadStatement();
				break;
			case PROCEDURE_CALL:
				result = new ProcedureCallStatement();
				break;
			case FOR_LOOP:
				result = new ForStatement();
				break;
			case IF_ELSE:
				result = new IfStatement();
				break;
			case NOOP:
				result = new NopStatement();
				break;
			// A CALL carries one extra boolean after the kind: true builds a collection call and
			// false a function call.
			case CALL:
				if (source.readBoolean())
				{ // Collection or Function
					result = new CollectionCallStatement();
				}
				else
				{
					result = new FunctionCallStatement();
				}
				break;
			case ASSIGN:
				result = new AssignStatement();
				break;
			case PRINT:
				result = new PrintStatement();
				break;
			case USER_ERROR:
				result = new UserErrorStatement();
				break;
			case EXPRESSION:
				result = new ExpressionStatement();
				break;
			case SET_ENCODED_VALUE:
				result = new SetEncodedValueStatement();
				break;
			case BLOCK:
				result = new StatementBlock();
				break;
			case WHILE_LOOP:
				result = new WhileStatement();
				break;
			case PROCEDURE:
				result = new ProcedureCall();
				break;
			case LOCAL_VAR:
				result = new LocalVarStatement();
				break;
			default:
				break;
		}

		// newer format versions store an additional count after the kind
		if (source.getVersion() >= 65545)
		{
			source.readCount();
		}

		return result;
	}
}
