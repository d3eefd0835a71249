package com.aldazo.mapper;

/**
 * This interface provides access to IVariable value types (e.g. for structures types)
 */
public interface IVariableValue
{
	public int getType();
}
