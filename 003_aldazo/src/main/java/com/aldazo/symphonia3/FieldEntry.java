package com.aldazo.symphonia3;

/**
 * One step of a field's instance layout as read from the PCF file: the child it
 * applies to (-2 closes a composite level, -3 the field itself) and its settings.
 */
final class FieldEntry
{
	int childIndex;
	short flags;
	boolean indexable;
	boolean cached;
	int fixedWidth;
	int fixedCount;
	String displayName;
	String description;
	String initialValue;
}
