/*
 * Keeps type symbols in a map from each name to a list of the symbols that share it, so a single
 * name can hold both a definition and an alias. The constructor can seed built-in scalar types;
 * read replaces the map with symbols from a stream and then links each one. The lookup methods
 * search these lists while holding the object's lock.
 */
package com.aldazo.mapper.expression;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class TypeRegistry
{
	private HashMap definitions;

	TypeRegistry(boolean shouldRegisterDefaults)
	{
		definitions = new HashMap();
		if (shouldRegisterDefaults)
		{
			register(new PcfValueSymbol("string", false, 3));
			register(new PcfValueSymbol("int", false, 1));
			register(new PcfValueSymbol("double", false, 2));
			register(new PcfValueSymbol("boolean", false, 0));
			register(new PcfValueSymbol("binary", false, 6));
			// Aliases are gathered first and registered only after the walk, so the lists being
			// walked do not grow during it. Each built-in gets a reference symbol with the same
			// name; for example, int maps to a list holding its definition followed by its alias.
			ArrayList aliases = new ArrayList();
			Iterator iter = definitions.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry) iter.next();
				ArrayList list = (ArrayList) entry.getValue();
				for (int i = 0; i < list.size(); i++)
				{
					PcfSymbol sym = (PcfSymbol) list.get(i);
					aliases.add(new PcfReferenceSymbol(sym.getName(), sym));
				}
			}
			int size = aliases.size();
			for (int i = 0; i < size; i++)
			{
				register((PcfSymbol) aliases.get(i));
			}
		}
	}

	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		definitions = new HashMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			PcfSymbol sym = PcfSymbol.read(in);
			if (null == sym)
			{
				return false;
			}
			if (!sym.readBody(in, file))
			{
				return false;
			}
			register(sym);
		}
		// Linking runs only after every symbol has been registered, and the first link failure
		// makes read return false.
		Iterator iter = definitions.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			ArrayList list = (ArrayList) entry.getValue();
			for (int i = 0; i < list.size(); i++)
			{
				if (!((PcfSymbol) list.get(i)).link(file))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * When isAlias is true, returns the first reference symbol under the name; otherwise returns
	 * the first non-reference symbol. Returns null when the name is unknown or has no symbol of
	 * the requested sort.
	 */
	final synchronized PcfSymbol find(String name, boolean isAlias)
	{
		ArrayList list = (ArrayList) definitions.get(name);
		if (list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				Object copy = list.get(i);
				if (isAlias)
				{
					if (copy instanceof PcfReferenceSymbol)
					{
						return (PcfSymbol) copy;
					}
				}
				else
				{
					if (!(copy instanceof PcfReferenceSymbol))
					{
						return (PcfSymbol) copy;
					}
				}
			}
			return null;
		}
		return null;
	}

	final PcfSymbol findByName(String name)
	{
		return find(name, false);
	}

	/**
	 * Linear scan over every symbol that compares each one's position. Returns the first match in
	 * the map's iteration order, or null when none matches.
	 */
	final synchronized PcfSymbol findById(int id)
	{
		Iterator iter = definitions.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			ArrayList list = (ArrayList) entry.getValue();
			for (int i = 0; i < list.size(); i++)
			{
				Object sym = list.get(i);
				if (((PcfSymbol) sym).getPosition() == id)
				{
					return (PcfSymbol) sym;
				}
			}
		}
		return null;
	}

	/**
	 * Duplicate names are appended rather than replaced, so the entries registered earlier are the
	 * ones find returns first.
	 */
	final synchronized void register(PcfSymbol sym)
	{
		ArrayList list = (ArrayList) definitions.get(sym.getName());
		if (null == list)
		{
			list = new ArrayList();
			definitions.put(sym.getName(), list);
		}
		list.add(sym);
	}
}
