package com.aldazo.mapper.expression;

/**
 * ExecutionState class
 */

public final class ExecutionState
{
/**
 * Runtime error log
 */
public ErrorLog valueStore;

/**
 * Nested depth.
 */
public int depth;

public double ratio;

/**
 * Flags
 */
int flags;

/**
 * State variables, copied from the root state
 */
ParameterList state;

/**
 * Constructor for ExecutionState.
 */
ExecutionState(ParameterList rootState,int depth,double ratio,int flags)
{
	super();
	
	this.valueStore = new ErrorLog();
	this.depth = depth;
	this.ratio = ratio;
	this.flags = flags;
	this.state = new ParameterList(rootState);
}
}
