package com.aldazo.mapper.expression;

/**
 * Unchecked exception used to bail out from a map.
 */
public class MappingAbortException extends RuntimeException
{}
