/*
 * Group symbol whose referents are built as SelectedStructure objects bound to this symbol; it
 * reports kind 3 and storage type 4.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Referent;

final class ArrayReferentType extends PcfGroupSymbol
{
	ArrayReferentType(String name, int index)
	{
		super(name, index);
	}

	final Referent createReferent(String name)
	{
		return new SelectedStructure(this, name);
	}

	public final int getKind()
	{
		return 3;
	}

	final int getStorageType()
	{
		return 4;
	}
}
