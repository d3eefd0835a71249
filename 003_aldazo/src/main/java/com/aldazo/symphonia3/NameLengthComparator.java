/*
 * Compares Object arguments cast to String, so any non-String element throws ClassCastException.
 */
package com.aldazo.symphonia3;

import java.util.Comparator;

/**
 * Orders field names by descending length, then alphabetically.
 * @see Descriptor
 */
class NameLengthComparator implements Comparator {

	NameLengthComparator(Descriptor d) {
		this.definition = d;
	}

	public int compare(Object o1, Object o2) {
		int length1 = ((String)o1).length();
		int length2 = ((String)o2).length();
		// abc against ab returns -1, sorting abc first; equal lengths fall back to
		// String.compareTo, so ab precedes ac.
		if (length1 < length2)
			return 1;
		else if (length2 < length1)
			return -1;
		else
			return ((String)o1).compareTo((String)o2);
	}

	private final Descriptor definition;
}
