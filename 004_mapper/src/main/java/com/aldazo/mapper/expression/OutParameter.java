/*
 * Binds a callable statement's output parameter to a reference value and copies the result into
 * that value after the call. The constructor may retype the target value based on the descriptor,
 * and fetchResult reads the parameter with the getter that matches the descriptor's precision
 * code.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.RefValue;
import com.aldazo.mapper.rimu.RefValueBase;
import com.aldazo.mapper.rimu.ValueObject;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class OutParameter
{
	CallableStatement statement;
	int index;
	RefValue value;
	ColumnDescriptor descriptor;
	String text;
	boolean isArray;
	boolean isBinary;

	OutParameter(CallableStatement s, ColumnDescriptor desc, int col, RefValue ext)
	{
		statement = s;
		index = col;
		descriptor = desc;
		text = null;
		value = ext;
		// Type code 5 marks the target as binary and type code 4 as an array. When the descriptor
		// size is 2 or 4, such targets are retyped from the precision code.
		int outType = ((RefValueBase) value).getReferentValue().type();
		isBinary = outType == 5;
		isArray = outType == 4;
		int dataType = desc.getSize();
		if ((isBinary || isArray) && (dataType == 2 || dataType == 4))
		{
			// the column type overrides the output type
			((RefValueBase) value).getReferentValue().setType(ValueObject.ConvertTypeEnum(desc.getPrecision()));
		}
	}

	final void fetchResult() throws SQLException
	{
		int type = descriptor.getSize();

		// Only descriptor sizes 2 and 4 are fetched; any other size leaves the value untouched.
		// Precision codes 0, 1, 2, 3 and 5 select string, int, double, boolean and bytes; any
		// other precision reads nothing.
		if (type == 4 || type == 2)
		{
			switch (descriptor.getPrecision())
			{
				case 0:
				{
					this.value.setReferentValue(statement.getString(index));
					break;
				}
				case 1:
				{
					this.value.setReferentValue(statement.getInt(index));
					break;
				}
				case 2:
				{
					this.value.setReferentValue(statement.getDouble(index));
					break;
				}
				case 3:
				{
					this.value.setReferentValue(statement.getBoolean(index));
					break;
				}
				case 5:
				{
					byte[] buf = statement.getBytes(index);
					this.value.setReferentValue(buf);
					break;
				}
			}
			// A SQL NULL is stored as a null marker on the current value object rather than as the
			// default the getter returned, such as 0 from getInt.
			if (statement.wasNull())
			{
				ValueObject val = ((RefValueBase) this.value).getReferentValue();
				val.setNull();
				this.value.setReferentValue(val);
			}
		}
	}
}
