/*
 * Pairs a namespace name with its URI, as read from the schema header.
 */
package com.aldazo.mapper.xml;

final class NamespaceEntry {

	public String name;

	public String uri;
}
