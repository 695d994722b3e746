package com.calvitro.kernel.api.exceptions;

/**
 * Thrown when an object is stored with a primary key that already exists.
 */
public class PrimaryKeyViolationException extends RuntimeException
{

	private static final long serialVersionUID = 1L;

	public PrimaryKeyViolationException(final String message)
	{
		super(message);
	}

	public PrimaryKeyViolationException(final Throwable cause)
	{
		super(cause);
	}
}
