package com.calvitro.kernel.media.storage;

import com.calvitro.kernel.api.StoredMediaData;
import com.calvitro.kernel.media.storage.exceptions.MediaNotFoundException;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

/**
 * This class serves as a strategy for the storage of media objects.
 * 
 */
public interface MediaStorageStrategy {

    /**
     * persists media in the media storage using the strategy.
     * 
     * @param tenantId
     *            tenant identifier
     * @param mediaName
     *            name of media
     * @param metaData
     *            meta data
     * @param dataStream
     *            stream of data
     * @return the persisted media data
     */
    StoredMediaData storeMedia(String tenantId, String mediaName, Map<String, Object> metaData, InputStream dataStream);

    /**
     * Locates media in the media store by its name and tenant.
     * 
     * @param tenantId
     *            tenant identifier
     * @param mediaName
     *            name of the media
     * @return collection of the located stored media data
     */
    Collection<StoredMediaData> findMediaByName(String tenantId, String mediaName);

    /**
     * Delete the specified media from the store.
     *
     * @param tenantId
     *            tenant identifier
     * @param mediaId
     *            Identifier of the item to delete
     */
    void deleteMedia(String tenantId, String mediaId);

    /**
     * Access the stored media data an {@link InputStream}.
     * 
     * @param tenantId
     *            tenant identifier
     * @param mediaId
     *            identifier of the item to access
     * @return the stored media data
     * @throws MediaNotFoundException
     */
    InputStream getMediaAsStream(String tenantId, String mediaId) throws MediaNotFoundException;

    /**
     * Access the meta data for the stored media.
     *
     * @param tenantId
     *            tenant identifier
     * @param mediaId
     *            id of the piece of media to inspect
     * @return the meta data for the stored media
     * @throws MediaNotFoundException
     */
    Map<String, Object> getMediaMetaData(String tenantId, String mediaId) throws MediaNotFoundException;

    /**
     * Empties all of this store, resulting in the permanent erasure of all data in the store.
     * 
     * @param tenantId
     *            tenant identifier
     */
    void clear(String tenantId);

}
