/*
 * Stand-in for com.calvitro.commons.client.RestCallDecorator of the maker's commons library (not
 * available).
 */
package com.calvitro.commons.client;

/**
 * Adds to every call of a {@link GenericRestClient} (e.g. a header) before the caller goes on with
 * it; runs on the calling thread.
 */
public interface RestCallDecorator
{
	RestCallBuilder decorate(RestCallBuilder builder);
}
