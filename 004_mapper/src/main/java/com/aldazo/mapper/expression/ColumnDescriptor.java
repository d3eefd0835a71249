/*
 * Plain holder for one column or parameter description, set once in the constructor and read
 * through getters. OutParameter reads size and precision as selector codes when it fetches output
 * values.
 */
package com.aldazo.mapper.expression;

final class ColumnDescriptor
{
	protected String name;
	protected String label;
	protected int size;
	protected int scale;
	protected int precision;
	protected int typeCode;
	protected int length;
	protected boolean nullable;

	ColumnDescriptor(String cname, String clabel, int csize, int cscale, int cprec, int ctype, int clen, boolean cnull)
	{
		name = cname;
		label = clabel;
		size = csize;
		scale = cscale;
		precision = cprec;
		typeCode = ctype;
		length = clen;
		nullable = cnull;
	}

	final String getLabel()
	{
		return label;
	}

	final int getSize()
	{
		return size;
	}

	final int getScale()
	{
		return scale;
	}

	final int getPrecision()
	{
		return precision;
	}

	final int getTypeCode()
	{
		return typeCode;
	}

	final int getLength()
	{
		return length;
	}

	final boolean isNullable()
	{
		return nullable;
	}
}
