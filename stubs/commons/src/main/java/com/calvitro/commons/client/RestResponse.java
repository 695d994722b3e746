/*
 * Stand-in for com.calvitro.commons.client.RestResponse of the maker's commons library (not
 * available).
 */
package com.calvitro.commons.client;

import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.Response;

/**
 * The answer to one call: the Jersey response and, for a successful call that asked for one, its
 * entity read as the result type.
 */
public class RestResponse<T>
{
	private final ClientResponse response;
	private final T result;

	RestResponse(final ClientResponse response, final T result)
	{
		this.response = response;
		this.result = result;
	}

	/**
	 * @return the status, null for a code that Response.Status does not name
	 */
	public Response.Status getStatus()
	{
		return Response.Status.fromStatusCode(response.getStatus());
	}

	/**
	 * The Jersey response; the entity of an error response is buffered, so it can still be read.
	 */
	public ClientResponse getResponse()
	{
		return response;
	}

	/**
	 * @return the entity read as the asked type; null when none was asked for, for 204 and for errors
	 */
	public T getResult()
	{
		return result;
	}
}
