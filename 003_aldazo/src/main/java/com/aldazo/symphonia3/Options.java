/*
 * Plain holder of five boolean flags, all false after construction, read and set directly by
 * callers.
 */
package com.aldazo.symphonia3;

/**
 * Groups options together.
 */
final class Options {

	boolean mismatch; boolean terminator0Found; boolean terminator18Found;
	boolean terminator19Found; boolean extraData;

	Options() {
		mismatch = terminator0Found = terminator18Found = terminator19Found = extraData = false;
	}
}
