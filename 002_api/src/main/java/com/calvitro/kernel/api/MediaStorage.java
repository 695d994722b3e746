package com.calvitro.kernel.api;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

/**
 * allows to store and search for binary data.
 */
public interface MediaStorage
{
	/**
	 * Interface fields are implicitly public, static and final, so these key names are shared
	 * constants for every implementation and caller.
	 */
	static final String CONTENT_LENGTH = "contentLength";

	static final String CONTENT_TYPE = "contentType";

	/**
	 * stores data in media storage.
	 *
	 * @param id
	 *           id
	 * @param properties
	 *           properties
	 * @param content
	 *           content
	 * @return StoredMediaData
	 */
	StoredMediaData storeMedia(final String id, final Map<String, Object> properties, final InputStream content);

	/**
	 * Find media data identified by id.
	 *
	 * @param id
	 *           to identify media data.
	 * @return {@link Collection} of {@link StoredMediaData}
	 */
	Collection<StoredMediaData> findMediaByName(final String id);


	/**
	 * deletes media data identified by id.
	 *
	 * @param mediaId
	 */
	void deleteMedia(String mediaId);


	/**
	 * Gets media as an {@link InputStream} identified by id.
	 *
	 * @param mediaId
	 * @return <code>null<code> if media not exist
	 */
	InputStream getMediaAsStream(String mediaId);


	/**
	 * Gets meta data as a {@link Map} identified by id.
	 *
	 * @param mediaId
	 * @return <code>null<code> if media not exit or empty map
	 */
	public Map<String, Object> getMediaMetaData(String mediaId);

	/**
	 * Takes no id, so unlike deleteMedia it is not tied to a single media entry.
	 */
	void clear();
}
