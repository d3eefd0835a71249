package com.aldazo.symphonia3;

/**
 * Output and parse settings of a segment definition, as the segment handlers
 * read them (<code>Descriptor.getOptions()/getFlags()/getDefinition()</code>).
 * Defaults: trailing empty fields are trimmed on output, fields are written
 * when set.
 */
final class SegmentOptions {

	boolean trimTrailing = true;
	boolean trimOnParse = false;
	boolean textFlag = false;
	boolean noTrailingSeparators = false;
	boolean optional = false;
	boolean trailing = false;
	boolean writeAllFields = false;
	boolean ignoreRequired = false;
	boolean startMidList = false;
	boolean extension = false;

	final SegmentOptions fieldOutput = this;
	final SegmentOptions outputOptions = this;
	final SegmentOptions segment = this;

	boolean writeAll() {
		return writeAllFields;
	}

	boolean writeRequested() {
		return !writeAllFields;
	}

	boolean isIgnoreRequired() {
		return ignoreRequired;
	}

	boolean isStartMidList() {
		return startMidList;
	}

	boolean getFields() {
		return writeAllFields;
	}

	boolean getExtension() {
		return extension;
	}
}
