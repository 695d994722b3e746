package com.calvitro.kernel.api;

/**
 * Describes a media entry written by a {@link MediaStorage}: its id and the number of bytes stored.
 */
public class StoredMediaData
{
	private final String id;
	private final long length;

	public StoredMediaData(final String id, final long length)
	{
		this.id = id;
		this.length = length;
	}

	/**
	 * @return the id under which the media can be loaded or deleted
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * @return the number of bytes stored
	 */
	public long getLength()
	{
		return length;
	}
}
