/*
 * Holds a mutable id and text together with the Descriptor given at construction.
 */
package com.aldazo.symphonia3;

final class ExtensionInfo {

	ExtensionInfo(Descriptor d) {
		this.owner = d;
	}

	int id;
	String text;
	private final Descriptor owner;
}
