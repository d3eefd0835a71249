package com.aldazo.symphonia3;

/**
 * The result of matching one segment of the input while parsing: the element
 * made for it, where it was found and the parser state it left.
 */
final class MatchResult
{
	SegmentElement element;
	int segment;
	int ordinal;
	Options flags = new Options();
	String text;
	String rawText;
	ValueHolder state;
	int segmentNumber;
	boolean pushed;
	BitWriter writer;
	boolean newScope;
	boolean header;
	int typeId = -1;
	int endIndex = -1;
	boolean unclaimed = true;
	boolean ownsData;
	Object data;
	int startPosition;
	MatchResult parent;
}
