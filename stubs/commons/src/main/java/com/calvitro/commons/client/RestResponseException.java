/*
 * Stand-in for com.calvitro.commons.client.RestResponseException of the maker's commons library (not
 * available).
 */
package com.calvitro.commons.client;

import com.sun.jersey.api.client.ClientResponse;

/**
 * Thrown for a response with an error status. The cause, when a {@link RestResponseHandler} gives one,
 * is the exception that status stands for; {@link #unwrap(Class...)} throws it on.
 */
public class RestResponseException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final transient RestResponse<?> response;

	public RestResponseException(final RestResponse<?> response, final Throwable cause)
	{
		super(messageOf(response, cause), cause);
		this.response = response;
	}

	/**
	 * The response that failed, e.g. to read a status that no handler maps.
	 */
	public RestResponse<?> getResponse()
	{
		return response;
	}

	/**
	 * Never returns: throws the cause when it is one of the expected types, else this exception. The
	 * type parameter only lets callers write {@code return e.unwrap(..)} in any method.
	 */
	@SafeVarargs
	public final <T> T unwrap(final Class<? extends Throwable>... expected)
	{
		final Throwable cause = getCause();
		for (final Class<? extends Throwable> type : expected)
		{
			// every type the callers expect is unchecked
			if (type.isInstance(cause) && cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			}
		}
		throw this;
	}

	private static String messageOf(final RestResponse<?> response, final Throwable cause)
	{
		final ClientResponse clientResponse = response.getResponse();
		final String text = cause != null ? cause.getMessage() : clientResponse.getEntity(String.class);
		return "Response status " + clientResponse.getStatus() + (text == null || text.isEmpty() ? "" : ": " + text);
	}
}
