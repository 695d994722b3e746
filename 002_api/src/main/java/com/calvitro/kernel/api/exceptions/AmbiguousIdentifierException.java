package com.calvitro.kernel.api.exceptions;

/**
 * Thrown when a unique result is asked for and more than one object matches.
 */
public class AmbiguousIdentifierException extends RuntimeException
{

	private static final long serialVersionUID = 1L;

	public AmbiguousIdentifierException(final String message)
	{
		super(message);
	}
}
