package com.aldazo.mapper;

/**
 * Thrown when an error occurs that should never happen.
 */
public final class MapperInternalError extends MapperException
{
    public MapperInternalError(String message)
    {
        super(message);
    }

    public MapperInternalError(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MapperInternalError(Throwable cause)
    {
        super(cause);
    }
}
