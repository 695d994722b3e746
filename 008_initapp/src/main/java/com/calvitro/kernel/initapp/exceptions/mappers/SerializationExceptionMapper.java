/*
 * JAX-RS provider that answers any SerializationException with HTTP 415 Unsupported Media Type,
 * putting the exception message in a plain-text body so the client sees why it failed.
 */
package com.calvitro.kernel.initapp.exceptions.mappers;

import com.calvitro.kernel.persistence.exporting.SerializationException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class SerializationExceptionMapper implements ExceptionMapper<SerializationException>
{
	@Override
	public Response toResponse(final SerializationException exception)
	{
		return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).entity(exception.getMessage())
				.type(MediaType.TEXT_PLAIN_TYPE).build();
	}
}
