/*
 * Stand-in for com.calvitro.commons.client.GenericRestClient of the maker's commons library (not
 * available): the members 010 calls, over a Jersey 1 client, and the setters that wire it.
 */
package com.calvitro.commons.client;

import com.sun.jersey.api.client.Client;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Starts calls to the endpoint its {@link EndpointProvider} gives for its endpoint name, asked anew
 * for every call. The path is appended to the endpoint URI; every {@link RestCallDecorator} decorates
 * the call on the calling thread, every {@link RestResponseHandler} sees its response.
 */
public class GenericRestClient
{
	private final Client client = Client.create();

	private EndpointProvider endpointProvider;
	private String endpointName;
	private List<RestCallDecorator> decorators = Collections.emptyList();
	private List<RestResponseHandler> responseHandlers = Collections.emptyList();

	public RestCallBuilder call(final String path)
	{
		final URI endpoint = endpointProvider.getEndpoint(endpointName);
		RestCallBuilder builder = new RestCallBuilder(client.resource(endpoint).path(path), responseHandlers);
		for (final RestCallDecorator decorator : decorators)
		{
			builder = decorator.decorate(builder);
		}
		return builder;
	}

	/**
	 * @param pathFormat a path with String.format placeholders, filled with args
	 */
	public RestCallBuilder call(final String pathFormat, final Object... args)
	{
		return call(String.format(pathFormat, args));
	}

	public void setEndpointName(final String endpointName)
	{
		this.endpointName = endpointName;
	}

	public void setEndpointProvider(final EndpointProvider endpointProvider)
	{
		this.endpointProvider = endpointProvider;
	}

	public void setDecorators(final List<RestCallDecorator> decorators)
	{
		this.decorators = decorators;
	}

	public void setResponseHandlers(final List<RestResponseHandler> responseHandlers)
	{
		this.responseHandlers = responseHandlers;
	}
}
