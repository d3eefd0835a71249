package com.aldazo.mapper.expression;

/**
 * A local variable entry holding its moniker, type and index.
 */
final class ScopeEntry
{
	NamedMoniker name;
	PcfSymbol    type;
	int          index;
	private final PcfGroupSymbol owner;

	ScopeEntry (PcfGroupSymbol owner)
	{
		this.owner = owner;
		name = new NamedMoniker();
	}
}
