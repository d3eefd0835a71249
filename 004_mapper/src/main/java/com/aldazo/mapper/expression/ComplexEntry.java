/*
 * Reads a composite declaration from a PcfDataInput: a name, two Unicode strings and a counted
 * list of NamedMoniker children. Checking it only records the PcfFile context.
 */
package com.aldazo.mapper.expression;

import java.io.EOFException;
import java.util.Map;
import java.util.Vector;

final class ComplexEntry extends Declaration {

	PcfFile context;
	
	Vector children;
	
	String name2;
	
	String label;
	
	final boolean read (PcfDataInput input, PcfFile context) throws EOFException {
	
		this.name = input.readString();
		this.name2 = input.readUnicodeString();
		this.label = input.readUnicodeString();
		
		final int count = input.readInt();
		this.children = new Vector (count);
		
		for (int i = 0; i < count; i++) {
		
			final NamedMoniker child = new NamedMoniker ();
			// A failed child read aborts the whole entry and leaves the children list partly
			// filled.
			if (!child.readFrom (input, context)) {
				return false;
			}
			
			this.children.add (child);
		}
		
		return true;
	}
	
	final boolean check (final Map map, final PcfFile context) {
	
		this.context = context;
	
		return true;
	}
}
