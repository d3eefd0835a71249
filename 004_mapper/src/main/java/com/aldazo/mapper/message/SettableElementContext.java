/*
 * Writable counterpart of SingleElementContext. The only child name accepted, "children" in any
 * letter case, yields a RepeatCollection over the same element, and setEncodedValue writes
 * straight to that element.
 */
package com.aldazo.mapper.message;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.symphonia3.MessageElement;

final class SettableElementContext extends SingleElementContext
{
	SettableElementContext(MessageElement newElement) { super(newElement); }
	public final void setEncodedValue(String value) { this.element.setEncodedValue(value); }
	
	public final Referent getReferent(Moniker name) {
		String thisname;
		
		thisname = name.toString();
		if ((0 == thisname.compareToIgnoreCase("children"))) {
			return new RepeatCollection(this.element);
		}
		throw new RimuError(2557, 1, "Child " + thisname + " is invalid");
	}
}
