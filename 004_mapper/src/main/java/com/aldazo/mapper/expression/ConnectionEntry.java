/*
 * Named entry pairing a schema with a JDBC connection; it starts out unconnected and with no
 * connection object.
 */
package com.aldazo.mapper.expression;

import java.sql.Connection;

final class ConnectionEntry
{
	String name;
	MapperSchema source;
	Connection connection;
	boolean connected;

	ConnectionEntry(String entryName, MapperSchema schema)
	{
		name = entryName;
		source = schema;
		connection = null;
		connected = false;
	}
}
