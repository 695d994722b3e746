/*
 * Checked exception for the init application, built with no detail, with a message, or with a
 * message plus the underlying cause.
 */
package com.calvitro.kernel.initapp.exceptions;

public class InitAppException extends Exception
{

	private static final long serialVersionUID = -7752802319521910051L;

	public InitAppException()
	{
		// NOOP
	}

	public InitAppException(final String message)
	{
		super(message);
	}

	public InitAppException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
