/*
 * JAX-RS provider that maps Jersey's NotFoundException to HTTP 404 with a plain-text body naming
 * the unmatched URI, built as "No resource for uri: " followed by that URI.
 */
package com.calvitro.kernel.initapp.exceptions.mappers;

import com.sun.jersey.api.NotFoundException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class NotFoundExceptionMapper implements ExceptionMapper<NotFoundException>
{

	@Override
	public Response toResponse(final NotFoundException exception)
	{
		final String msg = "No resource for uri: " + exception.getNotFoundUri();
		return Response.status(Response.Status.NOT_FOUND).entity(msg).type(MediaType.TEXT_PLAIN_TYPE).build();
	}
}
