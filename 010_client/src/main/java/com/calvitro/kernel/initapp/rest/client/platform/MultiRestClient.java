/*
 * Builds dynamic proxies of interface clazz that send each call to one shared client once a target
 * URI and an optional security key are bound. Every withURI overload ends in the URI-plus-key
 * variant. The string forms are parsed first through getURI. Each call creates a new
 * MultiRestClientProxy around the same client, endpoint provider and decorator, so the per-target
 * binding lives only in that proxy.
 */
package com.calvitro.kernel.initapp.rest.client.platform;

import com.calvitro.commons.client.InvalidEndpointURIException;
import com.calvitro.kernel.initapp.rest.client.AbstractInitAppClient;
import com.calvitro.kernel.initapp.rest.client.decorators.PlatformSecurityKeyRestCallDecorator;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Creates proxies of the client interface that are bound to a given endpoint URI.
 */
public class MultiRestClient<T> {

	/**
	 * Proxied calls are invoked reflectively on this object, so it has to implement clazz for
	 * those calls to succeed.
	 */
	private final AbstractInitAppClient client;
	private final PlatformEndpointProvider endpoint;
	private final PlatformSecurityKeyRestCallDecorator securityDecorator;
	private final Class<T> clazz;

	public MultiRestClient(final AbstractInitAppClient client, final PlatformEndpointProvider endpoint, final PlatformSecurityKeyRestCallDecorator securityDecorator,
						   final Class<T> clazz) {
		this.client = client;
		this.endpoint = endpoint;
		this.clazz = clazz;
		this.securityDecorator = securityDecorator;
	}

	public T withURI(final URI uri) {
		// Without a key, the proxy sets the decorator's key to null on each call.
		return withURI(uri, null);
	}

	public T withURI(final String uri) {
		return withURI(getURI(uri), null);
	}

	public T withURI(final String uri, final String securityKey) {
		return withURI(getURI(uri), securityKey);
	}

	public T withURI(final URI uri, final String securityKey) {
		// A null uri reaches the proxy constructor, which throws InvalidEndpointURIException, so
		// no proxy is ever returned without a target.
		return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{clazz}, new MultiRestClientProxy(client, endpoint, securityDecorator, uri, securityKey));
	}

	private URI getURI(String uri) {
		try {
			return new URI(uri);
		} catch (URISyntaxException e) {
			throw new InvalidEndpointURIException("Invalid URI format : " + uri, e);
		}
	}
}
