/*
 * Presents one field element as a Context with a single pseudo-child named "children", matched in
 * any letter case. That name resolves to a new ElementCollection over the same element. Any other
 * name raises error 2557 from getReferent or 2559 from optionalFieldExists.
 */
package com.aldazo.mapper.message;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;
import com.aldazo.symphonia3.MVField;
import com.aldazo.symphonia3.MessageElement;

class SingleElementContext extends Context
{
	protected MessageElement element;
	SingleElementContext(MessageElement newElement) { this.element = newElement; }
	public final ValueObject getReferentValue(Moniker name) { return ((Ref)getReferent(name)).getReferentValue(); }
	
	public final boolean optionalFieldExists(Moniker name) {
		String spelling;
		
		spelling = name.toString();
		if (0 == spelling.compareToIgnoreCase("children")) {
			return this.element.isPresent();
		}
		throw new RimuError(2559, 1, "Unknown child when trying to retrieve \"" + name.toString() +
				"\" from " + this.element.getName()) ;
	}
	
	public final String getEncodedValue() { return this.element.getEncodedValue(); }
	
	public final String getName() { return this.element.getName(); }
	
	public Referent getReferent(Moniker name) {
		String thisname;
		
		thisname = name.toString();
		if ((0 == thisname.compareToIgnoreCase("children"))) {
			return new ElementCollection(this.element);
		}
		throw new RimuError(2557, 1, "Child " + thisname + " is invalid") ;
	}
	
	/**
	 * These ignore the moniker and always answer false; the element's own null and empty state
	 * comes only from isThisNull and isThisEmpty.
	 */
	public final boolean isNull(Moniker name) { return false; }
	public final boolean isEmpty(Moniker name) { return false; }
	public final boolean isThisNull() {
		return this.element.isNull();
	}
	public final boolean isThisEmpty() {
		return this.element.isEmpty();
	}
	/**
	 * The size counts the one pseudo-child, not the element's items.
	 */
	public final int getSize() { return 1; }
	
	public final String getTypeName() {
		MVField field;
		
		// Assumes the metadata's meta element is an MVField; the name comes from its variable
		// array type.
		field = (MVField)this.element.getMetaData().pMetaElement;
		return field.getVariableArrayType().getName();
	}
	
	public final MonikerEnum getMonikers() { return new ChildrenMonikerEnum(this); }
}
