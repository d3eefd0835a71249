/*
 * Exposes a MessageElement's children to the mapper as a named Context, resolving monikers to
 * wrappers for fields, sub-elements, messages and repeats. getReferent first tries the moniker's
 * offset through getReferentAt, which caches wrappers in a soft-referenced array, and accepts the
 * hit only if the wrapper's name matches the moniker. Otherwise it looks the child up by name and
 * builds a fresh, uncached wrapper. Both paths reject empty or null non-leaf children with
 * required or optional missing-child errors and turn lookup failures into RimuError 2503. Moniker
 * text has '#' replaced by ':' before any name comparison or lookup.
 */
package com.aldazo.mapper.message;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;
import com.aldazo.symphonia3.BadParameterException;
import com.aldazo.symphonia3.MVComposite;
import com.aldazo.symphonia3.MVMessage;
import com.aldazo.symphonia3.MVSegment;
import com.aldazo.symphonia3.MVSegmentGroup;
import com.aldazo.symphonia3.MessageElement;
import com.aldazo.symphonia3.MetaData;

import java.lang.ref.SoftReference;

public class ElementContext extends Context
{
	protected MessageElement element;
	/**
	 * Soft reference to wrappers indexed by child offset; only getReferentAt fills it.
	 */
	private SoftReference cache = null;

	public ElementContext(MessageElement el) {
		element = el;
	}
	
	/**
	 * Same scheme as in ElementCollection: an absent or collected array is replaced by a new one
	 * sized to the current child count.
	 */
	protected Referent[] getCache() {
		Referent[] cache;
		
		cache = (null == this.cache) ? null : (Referent[])this.cache.get();
		if (null == cache) {
			cache = new Referent[element.getElementCount()];
			this.cache = new SoftReference(cache);
		}
		return cache;
	}

	public final ValueObject getReferentValue(Moniker moniker) {
		return ((Ref)getReferent(moniker)).getReferentValue();
	}

	/**
	 * Reports whether a named child is present without building a wrapper; an unknown name raises
	 * error 2518 rather than returning false.
	 */
	public boolean optionalFieldExists(Moniker moniker) {
		MessageElement r;
		String id;
		int index;
		
		index = moniker.getOffset();
		id = normalizeName(moniker.toString());
		// Try the easy way first
		try {
			// The offset is only a hint: any exception from the indexed lookup, or a name
			// mismatch, falls through to the lookup by name.
			if ((index != -101010)) {
				r = this.element.getElementAt(index);
				if ((r.getName().equals(id))) return r.isPresent();
			}
		} catch (Exception stupid) {
			// just continue
		}
		try {
			r = this.element.getElementAt(id);
			return r.isPresent();
		} catch (BadParameterException driedPeas) {
			throw new RimuError(2518, 1, "Unknown child when trying to retrieve \"" + moniker.toString() +
					"\" from " + this.element.getName());
		}
	}
	
	public final String getEncodedValue() { return this.element.getEncodedValue(); }
	
	public final String getName() { return this.element.getName(); }
	public final int getElementCount() { return this.element.getElementCount(); }
	
	/**
	 * For example, a moniker "a#b" with offset 2 becomes "a:b". If child 2 is named "a:b" its
	 * cached wrapper is returned; otherwise the child named "a:b" is found and wrapped anew.
	 */
	public Referent getReferent(Moniker moniker) {
		MessageElement r, zapoRing;
		String id;
		int index;
		int nodeType;
		Referent referent;
		
		index = moniker.getOffset();
		id = normalizeName(moniker.toString());
		// Try the easy way first
		try {
			if ((index != -101010)) {
				referent = getReferentAt(index);
				if ((referent.getName().equals(id))) return referent;
			}
		} catch (Exception stupid) {
			// just continue
		}
		
		referent = null;
		try {
			r = this.element.getElementAt(id);
			nodeType = r.getNodeType();
			switch (nodeType) {
				case 0: // Own Leaf  : return leaf object
					referent = new FieldValue(r);
					break;
				case 1 : // InnerNode : return element context
					// Empty or null inner nodes are not wrapped. A required child raises 2510 with
					// 1, an optional one 2511 with 0.
					if (r.isEmpty() || r.isNull()) {
						if (r.getMetaData().required) {
							throw new RimuError(2510, 1, "Required child " + index + " of " + this.element.getName() + " missing");
						}
						throw new RimuError(2511, 0, "Optional child " + index + " of " + this.element.getName() + " missing");
					}
					if ((0 == r.getMetaData().type)) {
						referent = new FieldValue(r);
					} else {
						referent = new ElementContext(r);
					}
					break;
				default: // other nodes: message, array context, leaf or collection
					if (r.isEmpty() || r.isNull()) {
						if (r.getMetaData().required) {
							throw new RimuError(2508, 1, "Required child " + index + " of " + this.element.getName() + " missing");
						}
						throw new RimuError(2509, 0, "Optional child " + index + " of " + this.element.getName() + " missing");
					}
					// A node of type 3 that repeats at most once is unwrapped to its first child,
					// when it has one, and wrapped as a MessageContext.
					if (((3 == nodeType)) && (r.getMetaData().maxRepeat == 1)) {
						if ((r.getElementCount() == 0)) {
							referent = new MessageContext(r);
						} else {
							zapoRing = r.getElementAt(0);
							referent = new MessageContext(zapoRing);
						}
					} else {
						MetaData metaData = r.getMetaData();
						// A single-occurrence field with data type 7 or 8 gets its own wrapper;
						// every other case, including repeating fields, becomes an
						// ElementCollection.
						if ((0 == metaData.type) && ((1 == metaData.maxRepeat))) {
							if ((7 == metaData.dataType)) {
								referent = new SingleElementContext(r);
							} else if ((8 == metaData.dataType)) {
								referent = new FieldValue(r);
							}
						}
						if (null == referent) {
							referent = new ElementCollection(r);
						}
					}
					break;
			}
			return referent;
		} catch(BadParameterException duckCrap) {
			throw new RimuError(2503, 1, "Invalid Index when trying to retrieve " + index + " from " + this.element.getName());
		}
	}
	
	/**
	 * Indexed counterpart of the name path with identical dispatch, but results are stored in the
	 * cache. An index outside the array throws ArrayIndexOutOfBoundsException before the element
	 * is consulted, which getReferent's catch-all absorbs.
	 */
	public Referent getReferentAt(int index) {
		MessageElement r, zapoRing;
		Referent[] as;
		Referent referent;
		int nodeType;
		
		as = getCache();
		// Only successful results are stored; a missing-child error leaves the slot null, so the
		// next call examines the element again.
		if (null != as[index]) return as[index];
		
		referent = null;
		try {
			r = this.element.getElementAt(index);
			nodeType = r.getNodeType();
			switch ((nodeType)) {
				case 0: // Own Leaf  : return leaf object
					referent = new FieldValue(r);
					break;
				case 1 : // InnerNode : return element context
					if (r.isEmpty() || r.isNull()) {
						if (r.getMetaData().required) {
							throw new RimuError(2510, 1, "Required child " + index + " of " + this.element.getName() + " missing");
						}
						throw new RimuError(2511, 0, "Optional child " + index + " of " + this.element.getName() + " missing");
					}
					if (0 == r.getMetaData().type) {
						referent = new FieldValue(r);
					} else {
						referent = new ElementContext(r);
					}
					break;
				default: // other nodes: message, array context, leaf or collection
					if (r.isEmpty() || r.isNull()) {
						if (r.getMetaData().required) {
							throw new RimuError(2508, 1, "Required child " + index + " of " + this.element.getName() + " missing");
						}
						throw new RimuError(2509, 0, "Optional child " + index + " of " + this.element.getName() + " missing");
					}
					if (((3 == nodeType)) && (r.getMetaData().maxRepeat == 1)) {
						if ((r.getElementCount() == 0)) {
							referent = new MessageContext(r);
						} else {
							zapoRing = r.getElementAt(0);
							referent = new MessageContext(zapoRing);
						}
					} else {
						MetaData metaData = r.getMetaData();
						if ((0 == metaData.type) && ((1 == metaData.maxRepeat))) {
							if ((7 == metaData.dataType)) {
								referent = new SingleElementContext(r);
							} else if (((8 == metaData.dataType))) {
								referent = new FieldValue(r);
							}
						}
						if (null == referent) {
							referent = new ElementCollection(r);
						}
					}
					break;
			}
			as[index] = referent;
			return referent;
		} catch (BadParameterException duckCrap) {
			throw new RimuError(2503, 1, "Invalid Index when trying to retrieve " + index + " from " + this.element.getName());
		}
	}
	
	protected final String normalizeName(String name) {
		// monikers use '#' where the element names use ':'
		return name.replace('#', ':');
	}
	
	/**
	 * Looks up by name only, ignoring the moniker's offset; unknown names raise error 2503.
	 */
	public final boolean isNull(Moniker moniker) {
		String name;
		
		try {
			name = normalizeName(moniker.toString());
			return this.element.getElementAt(name).isNull();
		} catch(BadParameterException duckCrap) {
			throw new RimuError(2503, 1, "Invalid name when trying to retrieve " + moniker.toString() + " from " + this.element.getName());
		}
	}
	
	public final boolean isEmpty(Moniker moniker) {
		String name;
		
		try {
			name = normalizeName(moniker.toString());
			return this.element.getElementAt(name).isEmpty();
		} catch(BadParameterException duckCrap) {
			throw new RimuError(2503, 1, "Invalid name when trying to retrieve " + moniker.toString() + " from " + this.element.getName());
		}
	}
	public final boolean isThisNull() {
		return this.element.isNull();
	}
	public final boolean isThisEmpty() {
		return this.element.isEmpty();
	}
	public final int getSize() { return this.element.getElementCount(); }
	/**
	 * Unlike ElementCollection's version, field types (metadata type 0) and any other unmatched
	 * code yield null here.
	 */
	public final String getTypeName() {
		MetaData metaData;
		
		metaData = this.element.getMetaData();
		switch (metaData.type) {
			case 4:
				return ((MVMessage)metaData.pMetaElement).getName();
			case 3:
				return ((MVSegmentGroup)metaData.pMetaElement).getName();
			case 2:
				return ((MVSegment)metaData.pMetaElement).getName();
			case 1:
				return ((MVComposite)metaData.pMetaElement).getName();
		}
		return null;
	}
	
	public final MonikerEnum getMonikers() { return new IndexMonikerEnum(this); }
}
