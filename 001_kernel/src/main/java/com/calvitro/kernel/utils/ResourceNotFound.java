/*
 * Unchecked exception that keeps both a message and the causing Throwable.
 */
package com.calvitro.kernel.utils;

public class ResourceNotFound extends RuntimeException
{

	private static final long serialVersionUID = -8604155100087942136L;

	public ResourceNotFound(final String msg, final Throwable t)
	{
		super(msg, t);
	}

}
