/*
 * A single callback that takes an argument array and returns a result of any type.
 */
package com.aldazo.mapper;

interface Invocable {
	Object invoke(Object[] args);
}
