/*
 * Reads one segment header from a Stream in a fixed order: name, version, type code, then a
 * boolean that, when true, ends the read and sets FLAG_LAST. Otherwise it reads presence booleans,
 * flags and a wide label, then, gated by the version argument rather than the version just read, a
 * character pair and a range set schema. Accessors expose these fields, decoding flag bits through
 * masks.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

/**
 * Reads and holds the header information for a segment.
 */
final class SegmentHeader {

	final void read(Stream stream, int version) throws IOException {
		name = stream.readString();
		this.version = stream.readInt();
		typeCode = stream.readInt();		

		boolean bool = stream.readBoolean();
		if (!bool) {
			// The count must not exceed 22, the size of present, or the store throws
			// ArrayIndexOutOfBoundsException; slots past count keep their earlier value.
			int count = stream.readInt();
			for (int i = 0; i < count; i++) {
				bool = stream.readBoolean();
				present[i] = bool;
			}

			// This assignment replaces any earlier bits, so FLAG_HAS_SUBS and FLAG_EXTENDED are
			// ORed in only after it.
			flags = stream.readInt();
			label = stream.readWideString();

			for (int i = 0; i < 22; i++) {
				if (present[i]) {
					flags |= FLAG_HAS_SUBS;
					break;
				}
			}

			if (version >= 870) {
				bool = stream.readBoolean();
				if (bool) {
					flags |= FLAG_EXTENDED;
					int idx;
					idx = stream.readInt();
					// The cast keeps the low 16 bits, so 65601 becomes 65.
					charA = (char)idx;
					idx = stream.readInt();
					charB = (char)idx;
				}
			}

			if(version >= 873) {
				schema = new CharacterRangeSet();
				schema.read(stream, version);
				// An empty range set is stored as null, so getSchema callers test for null.
				if( schema.getRangeCount() == 0 )
					schema = null;
			}

		} else {
			flags |= FLAG_LAST;
		}
	}

	final boolean hasSubs() {
		return (flags & FLAG_HAS_SUBS) != 0;
	}

	final boolean isPresent(int i) {
		return present[i];
	}

	final String getName() {
		return name;
	}

	final int getVersion() {
		return version;
	}

	final String getLabel() {
		return label;
	}

	final boolean[] getPresent() {
		return present;
	}

	final int getTypeCode() {
		return typeCode;
	}

	final boolean isFirst() {
		return (flags & FLAG_LAST) != 0;
	}

	final boolean isLast() {
		return (flags & FLAG_FIRST) != 0;
	}

	final boolean isExtended() {
		return (flags & FLAG_EXTENDED) != 0;
	}

	final char getCharA() {
		return charA;
	}

	final char getCharB() {
		return charB;
	}

	SegmentHeader() {
		typeCode = -1;
		present = new boolean[22];
		for (int i = 0; i < 22; i++)
			present[i] = false;
	}

	final CharacterRangeSet getSchema() {
		return schema;
	}

	private static int FLAG_FIRST = 1;
	private static int FLAG_LAST = 2;
	private static int FLAG_HAS_SUBS = 4;
	private static int FLAG_EXTENDED = 8;
	private CharacterRangeSet schema;
	private char charA;
	private char charB;
	private int flags = 0;
	private String name;
	private int version;
	private String label;
	private int typeCode;
	private boolean present[];

	// the header under the names the field handlers use
	final boolean isPlain() {
		return isFirst();
	}
}
