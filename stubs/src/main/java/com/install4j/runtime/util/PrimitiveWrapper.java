// Stand-in of the install4j runtime (not on Maven Central): only what the 001 scripts call.
package com.install4j.runtime.util;

public class PrimitiveWrapper {

	public static Object wrap(boolean value) {
		return Boolean.valueOf(value);
	}

	public static Object wrap(Object value) {
		return value;
	}
}
