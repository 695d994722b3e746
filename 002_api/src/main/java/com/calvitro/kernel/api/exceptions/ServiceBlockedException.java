package com.calvitro.kernel.api.exceptions;

/**
 * All four constructors pass their arguments unchanged to ServiceException.
 */
public class ServiceBlockedException extends ServiceException
{

	/**
	 * Auto generated serial ID.
	 */
	private static final long serialVersionUID = -5117602594512789141L;

	/**
	 * Overloaded constructor
	 */
	public ServiceBlockedException()
	{
		// Sets neither a message nor a cause.
		super();
	}

	/**
	 * Overloaded constructor
	 * 
	 * @param msg
	 *           The desired {@link String} message contents to strictly be contained within collector.
	 * @param cause
	 *           The causing {@link Throwable} instance.
	 */
	public ServiceBlockedException(final String msg, final Throwable cause)
	{
		super(msg, cause);
	}

	/**
	 * Overloaded constructor
	 * 
	 * @param msg
	 *           The desired {@link String} message contents to strictly be contained within the collector.
	 */
	public ServiceBlockedException(final String msg)
	{
		super(msg);
	}

	/**
	 * Overloaded constructor
	 * 
	 * @param wrappedException
	 *           The desired {@link Exception} which is being wrapped by this instance.
	 */
	public ServiceBlockedException(final Throwable wrappedException)
	{
		super(wrappedException);
	}

}
