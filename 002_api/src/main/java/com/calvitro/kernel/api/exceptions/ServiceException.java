package com.calvitro.kernel.api.exceptions;

/**
 * Base class of the exceptions the kernel services throw, e.g. {@link ManagedObjectNotFoundException}. Unchecked.
 */
public class ServiceException extends RuntimeException
{

	private static final long serialVersionUID = 1L;

	public ServiceException()
	{
		super();
	}

	public ServiceException(final String message)
	{
		super(message);
	}

	public ServiceException(final String message, final Throwable cause)
	{
		super(message, cause);
	}

	public ServiceException(final Throwable cause)
	{
		super(cause);
	}
}
