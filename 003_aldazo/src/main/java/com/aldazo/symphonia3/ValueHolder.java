package com.aldazo.symphonia3;

/**
 * Holder for a single value object.
 */
final class ValueHolder {

	final Object getValue() {
		return value;
	}

	ValueHolder(Object v) {
		value = v;
	}

	private Object value;
}
