/*
 * Handles every method called on a MultiRestClient proxy. Before each call it binds its URI in the
 * shared endpoint provider and its key in the decorator, then runs the same method on the shared
 * client. Both values are cleared in finally, so neither carries over to later calls on that
 * thread.
 */
package com.calvitro.kernel.initapp.rest.client.platform;

import com.calvitro.commons.client.InvalidEndpointURIException;
import com.calvitro.kernel.initapp.rest.client.AbstractInitAppClient;
import com.calvitro.kernel.initapp.rest.client.decorators.PlatformSecurityKeyRestCallDecorator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;

/**
 * Simple Multi Rest Client Proxy implementation.
 */
public class MultiRestClientProxy implements InvocationHandler {

	private final AbstractInitAppClient client;
	private final PlatformEndpointProvider endpoint;
	private final PlatformSecurityKeyRestCallDecorator securityDecorator;
	private final URI uri;
	private final String securityKey;

	public MultiRestClientProxy(final AbstractInitAppClient client, final PlatformEndpointProvider endpoint, final PlatformSecurityKeyRestCallDecorator securityDecorator,
	                            final URI uri, final String securityKey) {
		this.client = client;
		this.endpoint = endpoint;
		this.uri = uri;
		this.securityDecorator = securityDecorator;
		this.securityKey = securityKey;

		// Because this check throws from the constructor, no handler can exist without a URI.
		if (uri == null) {
			throw new InvalidEndpointURIException(
					"URI context not set. Please, set endpoint url in context first. See MultiRestClient interface.");
		}
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
		try {
			// The provider keeps the URI per thread, so the client's endpoint lookup during this
			// call returns this proxy's uri.
			endpoint.setLocalURI(uri);
			if (securityDecorator != null) {
				securityDecorator.setSecurityKey(securityKey);
			}
			return method.invoke(client, args);
		} catch (final InvocationTargetException e) {
			// Unwrapping the reflection wrapper lets callers catch the client's own exception, for
			// example a RestResponseException, instead of InvocationTargetException.
			throw e.getCause();
		} finally {
			// Clearing the URI makes a later client call on this thread that is not made through a
			// proxy fail in getEndpoint instead of reusing this target.
			endpoint.setLocalURI(null);
			if (securityDecorator != null) {
				securityDecorator.setSecurityKey(null);
			}
		}
	}

}
