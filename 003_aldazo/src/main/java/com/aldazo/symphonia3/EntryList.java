/*
 * Growable array of NamedCursorEntry objects; add rejects an entry whose state object is identical
 * (==) to one already held.
 */
package com.aldazo.symphonia3;

/**
 * Dynamic array of cursor entries. Essentially an expandable array.
 */
final class EntryList {

	EntryList() {
		entries = new NamedCursorEntry[7];
		count = 0;
	}

	void add(NamedCursorEntry entry) {
		boolean duplicate = false;
		for (int i = 0; !duplicate && i < count; i++) {
			if (entries[i].state == entry.state) {
				duplicate = true;
			}
		}

		if (!duplicate) {
			// Capacity grows by 25 each time, from 7 to 32 to 57.
			if (count >= entries.length) {
				NamedCursorEntry entries2[] = new NamedCursorEntry[ entries.length + 25 ];
				System.arraycopy(entries, 0, entries2, 0, entries.length);
				entries = entries2;
			}
			entries[count] = entry;
			count++;
		}
	}

	int size() {
		return count;
	}

	NamedCursorEntry get(int i) {
		return entries[i];
	}

	private NamedCursorEntry entries[];
	private int count;
}
