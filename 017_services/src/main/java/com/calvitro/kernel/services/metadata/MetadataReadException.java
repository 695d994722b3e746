package com.calvitro.kernel.services.metadata;

/**
 * Thrown when property metadata cannot be read from a resource: an unreadable file, a key of the
 * wrong format, an unknown type or a repeated definition.
 */
public class MetadataReadException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public MetadataReadException(final String message, final Throwable cause)
	{
		super(message, cause);
	}

	public MetadataReadException(final String message)
	{
		super(message);
	}
}
