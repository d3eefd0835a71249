/*
 * Keeps an indexed stack of message elements in which segments are held as StoreHandle references
 * rather than directly, so the owning ObjectSpillFile can reload them. getAt and resolve load a
 * handle whose element is gone, while peekAt only reports what is still in memory.
 */
package com.aldazo.symphonia3;

/**
 * Manages strongly-typed values stored within a dynamic stack.
 */
final class ValueStack {

	ValueStack(ObjectSpillFile o, NodeVisitor v) {
		owner = o;
		resolver = v;
		items = new Object[INITIAL_CAPACITY];
		size = 0;
	}

	/**
	 * Presets size to size2, so every slot counts as present but stays null until setAt fills it;
	 * getAt returns null for such a slot.
	 */
	ValueStack(ObjectSpillFile o, NodeVisitor v, int size2) {
		owner = o;
		resolver = v;
		items = new Object[size2];
		size = size2;
	}

	final AbstractMessageElement getAt(int index) {

		AbstractMessageElement retval = null;
		Object raw = items[index];

		if (raw != null) {

			if (raw instanceof AbstractMessageElement) {
				retval = (AbstractMessageElement) raw;
			} else {
				StoreHandle ref = (StoreHandle)raw;
				retval = ref.get();
				if (null == retval)
					retval = owner.load(ref, resolver, index);
			}
		}
		return retval;
	}

	final AbstractMessageElement resolve(StoreHandle ref) {

		AbstractMessageElement retval = ref.get();

		if (null == retval) {

			// Finds the slot by reference identity, because load needs the index that the handle
			// occupies.
			for (int i = 0; i < size; i++) {
				if (items[i] == ref) {
					retval = owner.load(ref, resolver, i);
					break;
				}
			}
		}

		return retval;
	}

	final AbstractMessageElement peekAt(int index) {

		AbstractMessageElement retval = null;
		Object raw = items[index];

		if (raw != null ) {

			if (raw instanceof AbstractMessageElement) {
				retval = (AbstractMessageElement) raw;
			} else {
				StoreHandle ref = (StoreHandle)raw;
				retval = ref.get();
			}
		}
		return retval;

	}

	final int getSize() {
		return size;
	}

	final void reset(boolean keep) {

		if (keep) {

			items = new Object[INITIAL_CAPACITY];
			size = 0;
		} else {

			// Without keep, size stays the same but every slot becomes null.
			items = new Object[size];
		}
	}

	final void removeAt(int index) {

		if (index + 1 != size)
			for (int i = index + 1; i < size; i++)
				items[i - 1] = items[i];
		else
			items[index] = null;
		size--;
	}

	final void clearAt(int index) {
		items[index] = null;
	}

	final void push(AbstractMessageElement item) {

		if (items.length == size) {
			// Adding INITIAL_CAPACITY lets an empty array grow as well: length 0 becomes 5, and
			// length 5 becomes 15.
			Object tmp[] = new Object[items.length * 2 + INITIAL_CAPACITY];
			System.arraycopy(items, 0, tmp, 0, items.length);
			items = tmp;
		}
		setAt(size++, item);
	}

	final void setAt(int index, AbstractMessageElement item) {

		// Segments are stored as their observer handle, so getRaw returns that handle rather than
		// the segment.
		if (item instanceof AbstractSegment) {
			StoreHandle sp = ((AbstractSegment) item).getObserver();
			items[index] = sp;
		} else {
			items[index] = item;
		}
	}

	final AbstractMessageElement[] toArray() {
		AbstractMessageElement retval[] = new AbstractMessageElement[size];
		// Goes through getAt, so building the array can load spilled segments.
		for (int i = 0; i < size; i++)
			retval[i] = getAt(i);
		return retval;
	}

	final ObjectSpillFile getOwner() {
		return owner;
	}

	final Object getRaw(int index) {
		return items[index];
	}

	private Object items[];
	private int size;
	private ObjectSpillFile owner;
	private NodeVisitor resolver;
	private static final int INITIAL_CAPACITY = 5;
}
