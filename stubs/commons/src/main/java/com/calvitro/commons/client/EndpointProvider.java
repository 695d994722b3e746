/*
 * Stand-in for com.calvitro.commons.client.EndpointProvider of the maker's commons library (not
 * available): the members 010's PlatformEndpointProvider implements.
 */
package com.calvitro.commons.client;

import java.net.URI;

/**
 * Gives the base URI of a REST endpoint; {@link GenericRestClient} asks it for the URI of its
 * endpoint name on every call.
 */
public interface EndpointProvider
{
	URI getEndpoint(URI uri);

	URI getConfiguredEndpoint(String subscribedService, String configuredSubserviceName);

	URI getEndpoint(String endpointName);
}
