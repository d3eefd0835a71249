/*
 * Group symbol whose referents are ReferentStructure objects bound to this symbol; it reports kind
 * 1 and storage type 2.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Referent;

final class PlainReferentType extends PcfGroupSymbol
{
	PlainReferentType(String name, int index)
	{
		super(name, index);
	}

	final Referent createReferent(String name)
	{
		return new ReferentStructure(this, name);
	}

	public final int getKind()
	{
		return 1;
	}

	final int getStorageType()
	{
		return 2;
	}
}
