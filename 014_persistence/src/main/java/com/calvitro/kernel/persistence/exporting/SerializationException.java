package com.calvitro.kernel.persistence.exporting;

/**
 * Thrown when data can not be read from or written to its serialized form (csv, mcsv, json).
 */
public class SerializationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public SerializationException(final String message)
	{
		super(message);
	}

	public SerializationException(final String message, final Throwable cause)
	{
		super(message, cause);
	}

	public SerializationException(final Throwable cause)
	{
		super(cause);
	}
}
