/*
 * JAX-RS provider that turns any IllegalOperationException thrown by a resource into an HTTP 403
 * Forbidden reply whose plain-text body is just the exception's message.
 */
package com.calvitro.kernel.initapp.exceptions.mappers;

import com.calvitro.kernel.initapp.exceptions.IllegalOperationException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class IllegalOperationExceptionMapper implements ExceptionMapper<IllegalOperationException>
{
	@Override
	public Response toResponse(final IllegalOperationException exception)
	{
		return Response.status(Response.Status.FORBIDDEN).entity(exception.getMessage()).type(MediaType.TEXT_PLAIN_TYPE)
				.build();
	}
}
