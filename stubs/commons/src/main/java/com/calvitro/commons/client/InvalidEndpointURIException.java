/*
 * Stand-in for com.calvitro.commons.client.InvalidEndpointURIException of the maker's commons library
 * (not available).
 */
package com.calvitro.commons.client;

/**
 * Thrown when no usable endpoint URI can be had.
 */
public class InvalidEndpointURIException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public InvalidEndpointURIException(final String message)
	{
		super(message);
	}

	public InvalidEndpointURIException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
