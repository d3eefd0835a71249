package com.aldazo.symphonia3;

/**
 * Simulates an enumeration by creating a class with
 * a private constructor and providing public constants
 * for the allowable values. These are compared to
 * each other by reference.
 */
final class Kind {

	private Kind() {}

	public static final Kind PASSED = new Kind();
	public static final Kind FAILED = new Kind();
	public static final Kind SKIPPED = new Kind();
}
