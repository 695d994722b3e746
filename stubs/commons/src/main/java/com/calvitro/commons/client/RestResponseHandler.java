/*
 * Stand-in for com.calvitro.commons.client.RestResponseHandler of the maker's commons library (not
 * available).
 */
package com.calvitro.commons.client;

/**
 * Sees every response of a {@link GenericRestClient} before the caller does: passes it on, or throws.
 */
public interface RestResponseHandler
{
	<T> RestResponse<T> handle(RestResponse<T> restResponse) throws RestResponseException;
}
