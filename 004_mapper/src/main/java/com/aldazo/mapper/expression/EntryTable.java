/*
 * Holds a name-to-Declaration map read from a PcfDataInput, plus a ParameterList of
 * GlobalStatement objects. readFrom replaces the map, and for input version 65540 or above it
 * appends trailing global statements to the list. resolveAll then runs check on each non-null
 * declaration, passing the whole map. buildTable adds the map's GlobalStatement declarations to
 * that same list and returns it.
 */
package com.aldazo.mapper.expression;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

final class EntryTable {

	private HashMap entries = new HashMap ();

	private ParameterList table = new ParameterList ();

	final boolean readFrom (final PcfDataInput input, final PcfFile context) throws EOFException {

		final int count = input.readInt ();
		
		entries = new HashMap ();
		
		for (int i = 0; i < count; i++) {

			final String name = input.readString ();

			Declaration e = null;

			// A false flag stores the name with a null declaration, so getEntry can return null
			// for a name that was read.
			if (input.readBoolean ()) {
				e = Declaration.parseKind (input);

				if (e == null) return false;

				if (!e.read (input, context)) return false;
			}

			entries.put (name, e);
		}
		
		// Newer formats append a list of global statements.
		if (input.getVersion () >= 65540) {
		
			final int count2 = input.readInt ();

			for (int i = 0; i < count2; i++) {

				final GlobalStatement e = new GlobalStatement ();
	
				if (!e.read (input, context)) return false;
				
				this.table.add (e);
			}
		}
		
		return true;
	}

	final Declaration getEntry (String name) {
		
		return (Declaration) entries.get (name);
	}
	
	final boolean collectNames (final Vector v) {
	
		v.clear ();
		
		// When nothing has been read, this returns false and leaves v empty.
		if (entries.isEmpty ()) return false;
		
		final Iterator values = entries.values ().iterator ();
		
		while (values.hasNext ()) {
		
			final Object o = values.next ();
			
			if (o instanceof ComplexEntry) {
			
				final String name = ((ComplexEntry) o).name2;

				// Several ComplexEntry declarations may share a name2, and each value is kept
				// once.
				if (!v.contains (name)) v.add (name);
			}
		}
		
		return true;
	}

	/**
	Last-minute resolution of various things.
	
	@return false if a problem occurred
	*/
	final boolean resolveAll (final PcfFile context) {
	
		final Iterator values = entries.values ().iterator ();
		
		while (values.hasNext ()) {
		
			final Declaration e = (Declaration) values.next ();
			
			if (e != null) {
				// Stops at the first failed check, and the map's iteration order decides which
				// declarations were checked before it.
				if (!e.check (entries, context)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	Build the global table.
	*/
	final ParameterList buildTable () {
	
		final Iterator values = entries.values ().iterator ();
		
		while (values.hasNext ()) {
		
			final Declaration e = (Declaration) values.next ();
			
			if (e instanceof GlobalStatement) {
			
				this.table.add ((GlobalStatement) e);
			}
		}
		
		return this.table;
	}
}
