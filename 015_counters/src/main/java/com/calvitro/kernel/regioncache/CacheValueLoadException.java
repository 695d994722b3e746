package com.calvitro.kernel.regioncache;

/**
 * Thrown by a {@link CacheValueLoader} that cannot load its value; it reaches the caller of
 * {@link CacheController#getWithLoader}, which does not declare it, so it is unchecked.
 */
public class CacheValueLoadException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public CacheValueLoadException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
