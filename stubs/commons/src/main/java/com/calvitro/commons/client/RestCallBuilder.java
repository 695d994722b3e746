/*
 * Stand-in for com.calvitro.commons.client.RestCallBuilder of the maker's commons library (not
 * available): the members 010 calls, over a Jersey 1 client request.
 */
package com.calvitro.commons.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.List;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.MediaType;

/**
 * One call of a {@link GenericRestClient}, made by get or post. Unless set otherwise it accepts
 * application/xml and sends its entity as application/xml. Every response goes through the client's
 * response handlers; a status that is not 2xx after them throws {@link RestResponseException}.
 */
public class RestCallBuilder
{
	private final WebResource.Builder request;
	private final List<RestResponseHandler> responseHandlers;
	private boolean acceptSet;
	private MediaType type;

	RestCallBuilder(final WebResource resource, final List<RestResponseHandler> responseHandlers)
	{
		this.request = resource.getRequestBuilder();
		this.responseHandlers = responseHandlers;
	}

	public RestCallBuilder header(final String name, final String value)
	{
		request.header(name, value);
		return this;
	}

	public RestCallBuilder accept(final String... mediaTypes)
	{
		request.accept(mediaTypes);
		acceptSet = true;
		return this;
	}

	public RestCallBuilder type(final MediaType mediaType)
	{
		this.type = mediaType;
		return this;
	}

	public <T> RestResponse<T> get(final Class<T> responseType) throws RestResponseException
	{
		return send(HttpMethod.GET, null, responseType);
	}

	/**
	 * Posts without an entity.
	 */
	public RestResponse<Void> post() throws RestResponseException
	{
		return send(HttpMethod.POST, null, null);
	}

	public RestResponse<Void> post(final Object entity) throws RestResponseException
	{
		return send(HttpMethod.POST, entity, null);
	}

	/**
	 * Posts without an entity and reads the answer as the given type.
	 */
	public <T> RestResponse<T> post(final Class<T> responseType) throws RestResponseException
	{
		return send(HttpMethod.POST, null, responseType);
	}

	private <T> RestResponse<T> send(final String method, final Object entity, final Class<T> responseType)
	{
		if (!acceptSet)
		{
			request.accept(MediaType.APPLICATION_XML_TYPE);
		}
		if (type != null)
		{
			request.type(type);
		}
		else if (entity != null)
		{
			request.type(MediaType.APPLICATION_XML_TYPE);
		}
		final ClientResponse clientResponse = entity == null ? request.method(method, ClientResponse.class)
				: request.method(method, ClientResponse.class, entity);

		final boolean success = clientResponse.getStatus() / 100 == 2;
		T result = null;
		if (!success)
		{
			// so that handlers and the exception can still read the body
			clientResponse.bufferEntity();
		}
		else if (responseType != null && clientResponse.getStatus() != ClientResponse.Status.NO_CONTENT.getStatusCode())
		{
			result = clientResponse.getEntity(responseType);
		}
		else
		{
			clientResponse.close();
		}

		RestResponse<T> response = new RestResponse<T>(clientResponse, result);
		for (final RestResponseHandler handler : responseHandlers)
		{
			response = handler.handle(response);
		}
		if (!success)
		{
			throw new RestResponseException(response, null);
		}
		return response;
	}
}
