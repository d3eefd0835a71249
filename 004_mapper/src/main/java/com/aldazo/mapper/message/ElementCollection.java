/*
 * Presents the children of a MessageElement to the mapper as an indexed, read-only Collection.
 * getReferent checks the offset, then looks in an array of wrappers held through a SoftReference.
 * On a miss it builds a wrapper chosen from the child's node type and metadata: MessageContext,
 * FieldValue, ElementContext, SingleElementContext or a nested ElementCollection. Because the
 * cache is soft, the garbage collector may drop it; getCache then allocates a fresh empty array
 * and wrappers are rebuilt on demand. The mutating operations throw, and the type methods
 * translate metadata codes into type names and item-kind codes.
 */
package com.aldazo.mapper.message;

import com.aldazo.mapper.expression.MappingAbortException;
import com.aldazo.mapper.rimu.Collection;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;
import com.aldazo.symphonia3.MVComposite;
import com.aldazo.symphonia3.MVField;
import com.aldazo.symphonia3.MVMessageSet;
import com.aldazo.symphonia3.MVSegment;
import com.aldazo.symphonia3.MVSegmentGroup;
import com.aldazo.symphonia3.MessageElement;
import com.aldazo.symphonia3.MetaData;

import java.lang.ref.SoftReference;

class ElementCollection  extends Collection
{
	/**
	 * The wrapped element; subclasses read it directly.
	 */
	protected MessageElement element;
	/**
	 * Soft reference to the array of built child wrappers, indexed by child offset; null until
	 * getCache first runs.
	 */
	private SoftReference cache = null;

	ElementCollection(MessageElement el) { element = el; }
	
	/**
	 * Returns the live cache array, or a new array sized to the current child count if none exists
	 * or it was collected. Callers must write into the returned array, since only that instance is
	 * referenced.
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

	/**
	 * Replaces the cached array; RepeatCollection uses this after growing the array past the
	 * element's current count.
	 */
	protected void setCache(Referent[] value) {
		this.cache = new SoftReference(value);
	}
	
	public final int getSize() { return this.element.getElementCount(); }
	/**
	 * Wrappers are built lazily and stored, so repeated calls with the same offset return the same
	 * object while the cache survives.
	 */
	public Referent getReferent(int offset) {
		Referent child, as[] = null;
		MessageElement r;
		MetaData metaData;
		// check index before trying anything else....
		if ((offset < 0)) {
			throw new RimuError(2500, 1, "Invalid Index \"" + offset + "\" (too low) on " + this.element.getName());
		}
		// Valid offsets run from 0 to getElementCount()-1; with 4 children, offset 4 throws error
		// 2501 here.
		if ((offset >= this.element.getElementCount())) {
			throw new RimuError(2501, 1, "Invalid Index \"" + offset + "\" (too high) on " + this.element + this.getName());
		}
		
		as = this.getCache();
		// A cached wrapper skips the type dispatch below.
		if (null != (child = as[offset])) { return child; }
		r = this.element.getElementAt(offset);
		// When this element itself has node type 3, every child is wrapped as a MessageContext
		// whatever the child's own type.
		if ((this.element.getNodeType() == 3)) {
			child = new MessageContext(r);
		} else {
			switch ((r.getNodeType())) {
				case 0: // Own Leaf  : return leaf object
					child = new FieldValue(r);
					break;
				case 1: // InnerNode : return element context
					// An inner node whose metadata type is 0 is still exposed as a plain value
					// rather than as a context.
					if ((0 == r.getMetaData().type)) {
						child = new FieldValue(r);
					} else {
						child = new ElementContext(r);
					}
					break;
				default: // other nodes: array context, leaf or collection
					metaData = r.getMetaData();
					// Only metadata type 0 with data type 7 or 8 gets a special wrapper; anything
					// else, including type 0 with other data types, falls through to a nested
					// collection.
					if ((0 == metaData.type)) {
						if ((7 == metaData.dataType)) {
							child = new SingleElementContext(r);
						} else if ((8 == metaData.dataType)) {
							child = new FieldValue(r);
						}
					}
					if (null == child) {
						child = new ElementCollection(r);
					}
					break;
			}
		}
		as[offset] = child;
		return child;
	}
	
	/**
	 * The size argument is ignored; only the offset selects the child.
	 */
	public final Referent getReferent(int offset, int size) {
		return getReferent(offset);
	}
	
	/**
	 * Assumes the child wrapper implements Ref; a wrapper that does not raises ClassCastException.
	 */
	public final ValueObject getReferentValue(int index) { return ((Ref)getReferent(index)).getReferentValue(); }
	
	public final String getName() { return this.element.getName(); }
	
	public final String getEncodedValue() { return this.element.getEncodedValue(); }
	
	/**
	 * Same bounds checks as getReferent, but reads the flag straight from the element without
	 * building or caching a wrapper.
	 */
	public final boolean isNull(int offset) {
		MessageElement el;
		
		if ((offset < 0)) {
			throw new RimuError(2500, 1, "Invalid Index \"" + offset + "\" (too low) on " + this.element.getName());
		}
		if ((offset >= this.element.getElementCount())) {
			throw new RimuError(2501, 1, "Invalid Index \"" + offset + "\" (too high) on " + this.element + this.getName());
		}
		el = this.element.getElementAt(offset);
		return el.isNull();
	}

	public final boolean isEmpty(int offset) {
		MessageElement el;
		
		if ((offset < 0)) {
			throw new RimuError(2500, 1, "Invalid Index \"" + offset + "\" (too low) on " + this.element.getName());
		}
		if ((offset >= this.element.getElementCount())) {
			throw new RimuError(2501, 1, "Invalid Index \"" + offset + "\" (too high) on " + this.element + this.getName());
		}
		el = this.element.getElementAt(offset);
		return el.isEmpty();
	}

	public final boolean isThisNull() { return this.element.isNull(); }
	public final boolean isThisEmpty() { return this.element.isEmpty(); }
	
	/**
	 * Type 0 fields give a fixed primitive name, or the custom type's name for data type 6.
	 * Structured types give the name of their meta element. Any unmatched combination yields the
	 * empty string.
	 */
	public final String getTypeName() {
		MetaData metaData;
		
		metaData = this.element.getMetaData();
		switch ((metaData.type)) {
			case 0:
				switch ((metaData.dataType)) {
					case 5:
						return "binary";
					case 3:
						return "double";
					case 2:
						return "float";
					case 0:
						return "short";
					case 1:
						return "long";
					case 4:
						return "string";
					case 8:
						return "variable";
					case 6:
						return ((MVField)metaData.pMetaElement).getVariableCustomType().getName();
				}
				break;
			case 5:
				return ((MVMessageSet)metaData.pMetaElement).getName();
			case 3:
				return ((MVSegmentGroup)metaData.pMetaElement).getName();
			case 2:
				return ((MVSegment)metaData.pMetaElement).getName();
			case 1:
				return ((MVComposite)metaData.pMetaElement).getName();
		}
		return "";
	}
	
	/**
	 * Reports no supported operations, matching the three mutators below, which always throw.
	 */
	public int getSupportedOperations() { return 0; }
	public void clear() { throw new RimuError(3999, "Unexpected call to SympIndexedCollection.clear()", 1); }
	public Referent append() { throw new RimuError(3999, "Unexpected call to SympIndexedCollection.append()", 1); }
	public void removeAt(int index) { throw new RimuError(3999, "Unexpected call to SympIndexedCollection.removeAt()", 1); }
	
	/**
	 * Returns 2 for every metadata type other than 0 and for data type 7. For data type 8 the
	 * variable type decides: 1 or 3 give 2, others give 1. All other field data types give 1.
	 */
	public final int getArrayItemType() {
		MetaData metaData;
		
		metaData = this.element.getMetaData();
		if ((0 == metaData.type)) {
			switch ((metaData.dataType)) {
				case 8:
					switch ((((MVField)metaData.pMetaElement).getVariableType())) {
						case 1:
						case 3:
							return 2;
						default:
							return 1;
					}
				case 7:
					return 2;
				default:
					return 1;
			}
		} else {
			return 2;
		}
	}
	
	/**
	 * Valid only when getArrayItemType returns 1; otherwise MappingAbortException is thrown. Data
	 * types 8 and 6 first resolve to an underlying code through the MVField. The code then maps
	 * as: 3 and 2 give 2, 0 and 1 give 1, 5 gives 6, and 4 or anything unknown gives 3.
	 */
	public final int getArrayItemPrimitiveType() {
		int variableType;
		MVField field;
		MetaData metaData;
		
		if ((this.getArrayItemType() != 1)) {
			throw new MappingAbortException();
		}
		metaData = this.element.getMetaData();
		variableType = metaData.dataType;
		switch (variableType) {
			case 8:
				field = (MVField)metaData.pMetaElement;
				// For variable types other than 0 and 2 the code stays 8, which falls to the
				// default and returns 3.
				switch ((field.getVariableType())) {
					case 0:
						variableType = field.getVariableDataType();
						break;
					case 2:
						variableType = field.getVariableCustomType().getBaseType();
						break;
				}
				break;
			case 6:
				variableType = ((MVField)metaData.pMetaElement).getVariableCustomType().getBaseType();
				break;
		}
		
		switch (variableType) {
			case 5:
				return 6;
			case 3:
				return 2;
			case 2:
				return 2;
			case 0:
				return 1;
			case 1:
				return 1;
			case 4:
				return 3;
			default:
				return 3;
		}
	}
}
