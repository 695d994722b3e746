/*
 * Turns error HTTP statuses of a REST response into typed exceptions and lets every other response
 * pass through. For each mapped status, the response body is read as a String and becomes the
 * message of the cause exception. That cause is wrapped in a RestResponseException together with
 * the original response.
 */
package com.calvitro.kernel.initapp.rest.client.handler;

import com.calvitro.commons.client.RestResponse;
import com.calvitro.commons.client.RestResponseException;
import com.calvitro.commons.client.RestResponseHandler;
import com.calvitro.kernel.initapp.exceptions.IllegalOperationException;
import com.calvitro.kernel.initapp.exceptions.ImportResourceFailedException;
import com.calvitro.kernel.initapp.exceptions.InternalServerException;
import com.calvitro.kernel.initapp.exceptions.SystemNotInitializedException;

import javax.ws.rs.core.Response;

public class InitAppRestClientExceptionHandler implements RestResponseHandler {

	@Override
	public <T> RestResponse<T> handle(final RestResponse<T> restResponse) throws RestResponseException {
		// The status checks run top to bottom, and the first match throws. For example, a 403
		// Forbidden response with a text body becomes a RestResponseException whose cause is an
		// IllegalOperationException carrying that text.
		if (Response.Status.FORBIDDEN.equals(restResponse.getStatus())) {
			throw new RestResponseException(restResponse, new IllegalOperationException(restResponse.getResponse().getEntity(String.class)));
		} else if (Response.Status.CONFLICT.equals(restResponse.getStatus())) {
			throw new RestResponseException(restResponse, new IllegalStateException(restResponse.getResponse().getEntity(String.class)));
		} else if (Response.Status.PRECONDITION_FAILED.equals(restResponse.getStatus())) {
			throw new RestResponseException(restResponse, new IllegalArgumentException(restResponse.getResponse().getEntity(String.class)));
		} else if (Response.Status.UNSUPPORTED_MEDIA_TYPE.equals(restResponse.getStatus())) {
			// A 415 Unsupported Media Type is reported as a failed resource import rather than as
			// a generic client error.
			throw new RestResponseException(restResponse, new ImportResourceFailedException(restResponse.getResponse().getEntity(String.class)));
		} else if (Response.Status.INTERNAL_SERVER_ERROR.equals(restResponse.getStatus())) {
			throw new RestResponseException(restResponse, new InternalServerException(restResponse.getResponse().getEntity(String.class)));
		} else if (Response.Status.SERVICE_UNAVAILABLE.equals(restResponse.getStatus())) {
			// A 503 Service Unavailable is read as the system not being initialized yet.
			throw new RestResponseException(restResponse, new SystemNotInitializedException(restResponse.getResponse().getEntity(String.class)));
		}
		// Statuses not listed above, such as success codes or a 404, are returned unchanged for
		// the caller to interpret.
		return restResponse;
	}
}
