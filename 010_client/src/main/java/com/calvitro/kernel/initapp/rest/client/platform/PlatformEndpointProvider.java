/*
 * Resolves every named endpoint to the URI stored for the current thread and ignores the name.
 * setLocalURI must run before the client looks up an endpoint, as MultiRestClientProxy does around
 * each call.
 */
package com.calvitro.kernel.initapp.rest.client.platform;

import com.calvitro.commons.client.EndpointProvider;
import com.calvitro.commons.client.InvalidEndpointURIException;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformEndpointProvider implements EndpointProvider {

	private static final Logger LOG = LoggerFactory.getLogger(PlatformEndpointProvider.class);

	/**
	 * One slot per thread; a thread that never set it reads null.
	 */
	private final ThreadLocal<URI> localURI = new ThreadLocal<>();

	@Override
	public URI getEndpoint(final URI uri) {
		return uri;
	}

	@Override
	public URI getConfiguredEndpoint(final String subscribedService, final String configuredSubserviceName) {
		// The subservice name is only logged, so the result is the thread's bound URI like any
		// other name.
		LOG.warn("Configured subservices not supported. Using '" + configuredSubserviceName + "' as endpoint name of '" + subscribedService + "'.");
		return getEndpoint(configuredSubserviceName);
	}

	@Override
	public URI getEndpoint(final String endpointName) {
		URI endpointURI = localURI.get();
		// A null here means the lookup happened outside a bound proxy call.
		if (endpointURI == null) {
			throw new InvalidEndpointURIException("URI context not set. Please, set endpoint url in context first.");
		}
		return endpointURI;
	}

	public void setLocalURI(final URI uri) {
		localURI.set(uri);
	}

}
