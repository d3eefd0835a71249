/*
 * Gives indexed access to the entries of a repeating message element, wrapping each entry in a
 * Referent picked by node type and metadata. Referents are cached by index, so later lookups of an
 * existing entry reuse them, and removeAt and clear keep the cache in line with the element.
 * Asking for an index past the end grows the element, which is how append adds an entry.
 */
package com.aldazo.mapper.message;

import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.symphonia3.BadParameterException;
import com.aldazo.symphonia3.MessageElement;
import com.aldazo.symphonia3.MetaData;

public final class RepeatCollection  extends ElementCollection
{
	RepeatCollection(MessageElement el) { super(el); }
	
	public final Referent getReferent(int offset) {
		Referent child = null, as[];
		MessageElement r;
		MetaData metaData;
		int size;
		as = getCache();
		if (offset < this.element.getElementCount()) {
			// A cached referent is only reused while its index lies within the current element
			// count.
			if (null != (child = as[offset])) { return child; }
		} else if (offset >= as.length) {
			// index beyond the current repeat: grow the cache
			Referent[] grown = new Referent[offset + 1];
			System.arraycopy(as, 0, grown, 0, as.length);
			as = grown;
			this.setCache(as);
		}
		
		// Node type 3 appends nothing: with 2 entries, index 2 gives a ChoiceContext over a null
		// element and index 3 throws.
		if ((this.element.getNodeType() == 3)) {
			size = this.element.getElementCount();
			if ((offset > size)) {
				throw new RimuError(2552, "Can only append one message to a message set at a time");
			}
			if ((offset >= size)) {
				r = null;
			} else {
				r = this.element.getElementAt(offset);
			}
			child = new ChoiceContext(this.element, r);
		} else {
			// Other node types are padded, so index 5 of a 3-entry repeat appends entries 3, 4 and
			// 5.
			while (offset >= this.element.getElementCount()) {
				// grow the repeat until the requested index exists
				this.element.appendElement();
			}
			r = this.element.getElementAt(offset);
			switch ((r.getNodeType())) {
				case 0: // Own Leaf  : return leaf object
					child = new FieldValue(r);
					break;
				case 1: // InnerNode : return element context
					if ((0 == r.getMetaData().type)) {
						child = new FieldValue(r);
					} else {
						child = new EdiMapping(r);
					}
					break;
				default: // other nodes: array context, leaf or collection
					// Type-0 metadata with data type 7 or 8 gets its own wrapper; anything else
					// becomes a nested RepeatCollection.
					metaData = r.getMetaData();
					if ((0 == metaData.type)) {
						if ((7 == metaData.dataType)) {
							child = new SettableElementContext(r);
						} else if ((8 == metaData.dataType)) {
							child = new FieldValue(r);
						}
					}
					if (null == child) {
						child = new RepeatCollection(r);
					}
					break;
			}
		}
		as[offset] = child;
		return child;
	}
	
	public final void setEncodedValue(String value) { this.element.setEncodedValue(value); }
	public final int getSupportedOperations() { return 7; }
	public final void clear() { this.element.removeAllElements(); setCache(null); }
	/**
	 * Requesting index equal to the size makes getReferent create the new entry.
	 */
	public final Referent append() { return getReferent(this.getSize()); }
	
	public final void removeAt(int entryNo) {
		if ((entryNo < 0)) {
			throw new RimuError(2561, "Index " + entryNo + " is too low when removing an item from a Symphonia EDI repeat", 1);
		}
		if ((entryNo >= this.getSize())) {
			throw new RimuError(2562, "Index " + entryNo + " is too high when removing an item from a Symphonia EDI repeat", 1);
		}
		try {
			this.element.removeElementAt(entryNo);
			Referent[] as = getCache();
			if (entryNo < as.length) {
				// Shifts later cached referents down to match the removal: removing 1 from a
				// 4-slot cache moves slots 2 and 3 to 1 and 2, then nulls slot 3.
				System.arraycopy(as, entryNo + 1, as, entryNo, as.length - entryNo - 1);
				as[as.length - 1] = null;
			}
		} catch (BadParameterException e) {
			throw new RimuError(3999, "Unexpected BadParameter exception in SympTargetIndexedCollection.removeAt()", 1);
		}
	}
}
