/*
 * Adapts MapperImpl.loadDefinitionOn to Invocable. It takes the mapper, input stream and
 * connection callback from args 0 to 2 and boxes the boolean result.
 */
package com.aldazo.mapper;

import java.io.InputStream;

class MapperInvoker implements Invocable {
	MapperInvoker(MapperImpl m) {
		this.mapper = m;
	}

	public Object invoke(Object[] args) {
		return new Boolean(MapperImpl.loadDefinitionOn(
				(MapperImpl) args[0], (InputStream) args[1],
				(DBConnectionCallback) args[2]));
	}

	private final MapperImpl mapper;
}
