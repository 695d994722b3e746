package com.calvitro.kernel.api.exceptions;

/**
 * Base class of the kernel's system exceptions, e.g. {@link ValidationException}. Unchecked.
 */
public class SystemException extends RuntimeException
{

	private static final long serialVersionUID = 1L;

	public SystemException()
	{
		super();
	}

	public SystemException(final String message)
	{
		super(message);
	}

	public SystemException(final String message, final Throwable cause)
	{
		super(message, cause);
	}

	public SystemException(final Throwable cause)
	{
		super(cause);
	}
}
