/*
 * Stores, lists, streams, describes and deletes media in MongoDB GridFS, giving each tenant its
 * own bucket inside one shared database. Every operation first gets the tenant's GridFS handle
 * from a lazily filled concurrent cache and then works only on that bucket. A stored item is
 * identified by the hex string of its GridFS ObjectId, which later calls turn back into an
 * ObjectId and reject when it is malformed.
 */
package com.calvitro.kernel.media.gridfs;

import com.calvitro.kernel.api.StoredMediaData;
import com.calvitro.kernel.media.storage.MediaStorageStrategy;
import com.calvitro.kernel.media.storage.exceptions.InvalidMediaIdException;
import com.calvitro.kernel.media.storage.exceptions.MediaNotFoundException;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.types.ObjectId;

/**
 * MongoDB specific implementation of MediaStorageStrategy that stores media data in GridFS,
 * using one GridFS bucket per tenant.
 */
public class GridFsMediaStorageStrategy
    implements MediaStorageStrategy
{
    private final MongoClient mongo;
    private final String dbName;
    /**
     * Keyed by tenant id, which is also used as the bucket name; entries are added only by
     * getGridFS and are never removed.
     */
    private final ConcurrentHashMap<String, GridFS> tenantGridFS;

    public GridFsMediaStorageStrategy( final MongoClient mongo, final String dbName )
    {
        this.mongo = mongo;
        this.dbName = dbName;
        this.tenantGridFS = new ConcurrentHashMap<>();
    }

    private GridFS getGridFS( final String tenantId )
    {
        var gridFS = tenantGridFS.get( tenantId );
        if( gridFS != null )
        {
            return gridFS;
        }
        gridFS = new GridFS( mongo.getDB( dbName ), tenantId );
        // If two threads build a handle for the same tenant at once, putIfAbsent keeps the first
        // one stored and the other is dropped, so all callers share one instance per tenant.
        final var oldGridFs = tenantGridFS.putIfAbsent( tenantId, gridFS );
        if( oldGridFs != null )
        {
            return oldGridFs;
        }
        return gridFS;
    }

    @Override
    public StoredMediaData storeMedia( final String tenantId, final String mediaName, final Map<String, Object> metaData, final InputStream dataStream )
    {
        // The true flag has the driver close dataStream once the file is saved.
        final GridFSInputFile file = getGridFS( tenantId ).createFile( dataStream, mediaName, true );
        final DBObject metadataObject = new BasicDBObject();
        metadataObject.putAll( metaData );
        file.setMetaData( metadataObject );
        // The content type must be a String in the map or the cast throws; if the key is absent,
        // the file gets a null content type.
        file.setContentType( ( String )metaData.get( "contentType" ) );
        file.save();
        // The id is returned as the ObjectId hex string that the lookup and delete methods later
        // expect.
        return new StoredMediaData( file.getId().toString(), file.getLength() );
    }

    @Override
    public Collection<StoredMediaData> findMediaByName( final String tenantId, final String mediaName )
    {
        final Collection<StoredMediaData> result = new ArrayList<>();
        // File names are not unique, so this can return several files; no match gives an empty
        // collection.
        final List<GridFSDBFile> dbFiles = getGridFS( tenantId ).find( mediaName );
        for( GridFSDBFile dbFile : dbFiles )
        {
            result.add( new StoredMediaData( dbFile.getId().toString(), dbFile.getLength() ) );
        }
        return result;
    }

    @Override
    public void deleteMedia( final String tenantId, final String location )
    {
        // A malformed location fails in convertId before the database is touched.
        getGridFS( tenantId ).remove( convertId( location ) );
    }

    @Override
    public InputStream getMediaAsStream( final String tenantId, final String location )
    {
        final var file = getGridFS( tenantId ).findOne( convertId( location ) );
        if( file == null )
        {
            throw new MediaNotFoundException( "Media not found: " + location );
        }
        return file.getInputStream();
    }

    @Override
    public Map<String, Object> getMediaMetaData( final String tenantId, final String mediaId )
    {
        final var file = getGridFS( tenantId ).findOne( convertId( mediaId ) );
        if( file == null )
        {
            throw new MediaNotFoundException( "Media not found: " + mediaId );
        }
        final DBObject metaData = file.getMetaData();
        final Map<String, Object> result = metaData.toMap();
        // The metadata's contentType is preferred; the file's own content type field is used only
        // when the metadata lacks that key.
        if( !result.containsKey( "contentType" ) )
        {
            result.put( "contentType", file.getContentType() );
        }
        return result;
    }

    @Override
    public void clear( final String tenantId )
    {
        final var gridFS = getGridFS( tenantId );
        // Both the files and chunks collections must be dropped to empty the bucket; the cached
        // handle stays in the map.
        gridFS.getDB().getCollection( gridFS.getBucketName() + ".files" ).drop();
        gridFS.getDB().getCollection( gridFS.getBucketName() + ".chunks" ).drop();
    }

    private ObjectId convertId( final String mediaId )
    {
        // A 24-digit hex string is accepted, while a value such as "abc" raises
        // InvalidMediaIdException.
        if( ObjectId.isValid( mediaId ) )
        {
            return new ObjectId( mediaId );
        }
        throw new InvalidMediaIdException( "Not valid mediaId: " + mediaId );
    }
}
