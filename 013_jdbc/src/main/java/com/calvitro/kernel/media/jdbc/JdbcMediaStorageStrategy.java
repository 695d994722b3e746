/*
 * Stores media payloads as blobs through Spring's JdbcTemplate, with the SQL text supplied by an
 * injected SqlBuilder and each media's metadata kept as a JSON string in the same row. storeMedia
 * builds an id from a random UUID, the media type code and the tenant, then streams the payload
 * into the insert. deleteMedia, getMediaAsStream and getMediaMetaData address rows by that id,
 * while findMediaByName and clear match the tenant through a LIKE pattern over the same id shape.
 * Metadata passes through marshall on write and unmarshall on read, both using one shared
 * ObjectMapper. jdbcTemplate and sqlBuilder have to be set before any of these calls.
 */
package com.calvitro.kernel.media.jdbc;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.CountingInputStream;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.StoredMediaData;
import com.calvitro.kernel.media.jdbc.util.SqlBuilder;
import com.calvitro.kernel.media.storage.MediaStorageStrategy;
import com.calvitro.kernel.media.storage.exceptions.ExternalStorageServiceException;
import com.calvitro.kernel.media.storage.exceptions.MediaNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 *
 * Simple JDBC (RDMBS) media repository Default implementation using
 * Blob/ColumnInputStream to load images.
 */

public class JdbcMediaStorageStrategy implements MediaStorageStrategy {

    /**
     * Jackson's ObjectMapper is thread-safe once configured, so this one instance serves
     * concurrent marshall and unmarshall calls.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Logger log = LoggerFactory.getLogger(JdbcMediaStorageStrategy.class);

    /**
     * Protected so a subclass can run its own queries with the same template and SQL builder.
     */
    protected JdbcTemplate jdbcTemplate;
    protected SqlBuilder sqlBuilder;

    private PersistenceManager persistenceManager;

    @PostConstruct
    public void init(){
        // Logs the runtime class name, so a subclass bean reports its own name rather than this
        // class.
        log.info("media jdbc:{}", JdbcMediaStorageStrategy.this.getClass().getSimpleName());
    }

    @Override
    public StoredMediaData storeMedia(final String tenantId, final String mediaName,
                                      final Map<String, Object> metaData, final InputStream dataStream) {
        // Counts bytes as the driver reads them. The count is complete only after the insert has
        // drained the stream, which is why both branches read it after update.
        CountingInputStream wrapStream = new CountingInputStream(dataStream);
        String id = HybrisId.valueOf(UUID.randomUUID().toString(), YMediaData._TYPECODE, tenantId).toString();

        // A length of -1 marks the size as unknown. The overridden LobCreator binds the stream
        // with the length-less setBinaryStream from JDBC 4, so that -1 never reaches the driver.
        SqlLobValue sqlLobValue = new SqlLobValue(wrapStream, -1, new DefaultLobHandler() {
            @Override
            public LobCreator getLobCreator() {

                return new DefaultLobCreator() {
                    @Override
                    public void setBlobAsBinaryStream(PreparedStatement ps,
                                                      int paramIndex,
                                                      InputStream binaryStream,
                                                      int contentLength) throws SQLException {
                        ps.setBinaryStream(paramIndex, binaryStream);
                    }
                };
            }
        });
        //best case we have everything before saving data
        if (metaData.containsKey("contentLength")) {
            // Guava's ImmutableMap builder throws on a null value in metaData. Here the row is
            // written in a single insert that carries the caller's own contentLength, while the
            // length returned at the end is still the counted bytes.
            String metaJson = marshall(ImmutableMap.<String, Object>builder()
                    .putAll(metaData).build());
            String insertSql = sqlBuilder.buildInsertStatement(true);
            log.info(insertSql);
            // The order must match the placeholders of the insert built with metadata: id, name,
            // payload, metadata JSON.
            Object[] content = {id, mediaName, sqlLobValue, metaJson};
            int[] contentTypes = {
                    Types.VARCHAR,
                    Types.VARCHAR,
                    Types.BLOB,
                    Types.VARCHAR
            };
            jdbcTemplate.update(insertSql, content, contentTypes);
        } else {
            // With no known length, the row is inserted first and its metadata is filled in
            // afterwards, because the length is known only once the stream has been read.
            String insertSql = sqlBuilder.buildInsertStatement(false);
            log.info(insertSql);
            Object[] content = {id, mediaName, sqlLobValue};
            int[] contentTypes = {
                    Types.VARCHAR,
                    Types.VARCHAR,
                    Types.BLOB
            };
            jdbcTemplate.update(insertSql, content, contentTypes);
            Map<String, Object> updatedMetaData = ImmutableMap.<String, Object>builder()
                    .putAll(metaData).put("contentLength", wrapStream.getCount()).build();
            String metaJson = marshall(updatedMetaData);
            // Joined with no separator, unlike the other statements, so the update fragment and
            // the where clause must carry their own spacing. The parameters bind in that order:
            // metadata JSON first, then id.
            String updateSql = Joiner.on("").join(sqlBuilder.buildUpdateMetaDataStatement(),
                    sqlBuilder.buildWhereIdClause());
            jdbcTemplate.update(updateSql, metaJson, id);
        }
        return new StoredMediaData(id, wrapStream.getCount());
    }

    @Override
    public Collection<StoredMediaData> findMediaByName(
            String tenantId, String mediaName) {
        // Rows must match the name and also lie within the tenant, through the LIKE pattern from
        // idPrefix. An unknown name yields an empty list, not an exception.
        String selectSql = Joiner.on(" ").join(sqlBuilder.buildSelectStatement(),
                sqlBuilder.buildWhereNameClause(), "AND", sqlBuilder.buildIdPrefixCondition());
        SqlRowSet rowSet = jdbcTemplate.queryForRowSet(selectSql, mediaName, idPrefix(tenantId));
        ImmutableList.Builder<StoredMediaData> builder = new ImmutableList.Builder<>();
        while (rowSet.next()) {
            String id = rowSet.getString(1);
            // Column 2 holds the metadata JSON. Its contentLength comes back from Jackson as an
            // Integer or a Long, depending on its size.
            long length = ((Number) unmarshall(rowSet.getString(2)).get("contentLength")).longValue();
            builder.add(new StoredMediaData(id, length));
        }
        return builder.build();
    }

    @Override
    public void deleteMedia(String tenantId, String mediaId) {
        String deleteSql = Joiner.on(" ").join(sqlBuilder.buildDeleteStatement(),
                sqlBuilder.buildWhereIdClause());
        // update returns the number of deleted rows, so an unknown id logs 0 and throws nothing.
        int row = jdbcTemplate.update(deleteSql, mediaId);
        log.info("deleted {} rows media table id:{}", row, mediaId);
    }

    @Override
    public InputStream getMediaAsStream(String tenantId, String mediaId) {
        String selectSql = Joiner.on(" ").join(sqlBuilder.buildSelectStreamStatement(),
                sqlBuilder.buildWhereIdClause());
        // The whole blob is read into memory with getBytes, so the returned stream holds no open
        // connection.
        List<InputStream> result = jdbcTemplate.query(selectSql,
                new RowMapper<InputStream>() {
                    @Override
                    public InputStream mapRow(ResultSet resultSet, int i)
                            throws SQLException {
                        return new ByteArrayInputStream(resultSet.getBytes(1));
                    }
                },
                mediaId);
        // Only the first matching row is used.
        if (result.isEmpty()) {
            throw new MediaNotFoundException("The media with id [" + mediaId + "] not found");
        } else {
            return result.iterator().next();
        }
    }

    @Override
    public Map<String, Object> getMediaMetaData(String tenantId, final String mediaId) {
        String selectSql = Joiner.on(" ").join(sqlBuilder.buildSelectMetaDataStatement(),
                sqlBuilder.buildWhereIdClause());
        // Each row's JSON is parsed into a fresh HashMap, so the caller gets a map it can modify.
        List<Map<String,Object>> retList = (jdbcTemplate.query(selectSql,
                new RowMapper<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> mapRow(ResultSet resultSet, int i)
                            throws SQLException {
                        return unmarshall(resultSet.getString(1));
                    }
                },
                mediaId));
        if (retList.isEmpty()) {
            throw new MediaNotFoundException("The media with id [" + mediaId + "] not found");
        } else {
            return retList.iterator().next();
        }
    }

    @Override
    public void clear(String tenantId) {
        // Joined with " WHERE ", so every row whose id matches the tenant's pattern is deleted,
        // whatever its name.
        String deleteSql = Joiner.on(" WHERE ").join(sqlBuilder.buildDeleteStatement(),
                sqlBuilder.buildIdPrefixCondition());
        jdbcTemplate.update(deleteSql, idPrefix(tenantId));
    }

    /**
     * The LIKE pattern of the tenant's ids, as storeMedia builds them, e.g. "t_1" gives
     * "t!_1|YMediaData|%".
     */
    private String idPrefix(String tenantId) {
        return HybrisId.valueOf("%", YMediaData._TYPECODE, tenantId.replaceAll("[!%_]", "!$0")).toString();
    }

    private String marshall(Map<String, Object> map) {
        try {
            return objectMapper.writer().writeValueAsString(map);
        } catch (IOException e) {
            log.error("error serializing metadata:{}", map, e);
            // Serialization failures are logged together with the map and rethrown wrapped in
            // ExternalStorageServiceException.
            throw new ExternalStorageServiceException("error serializing metaData", e);
        }
    }

    /**
     * Protected so the streaming subclass can read contentLength from the metadata column. A parse
     * failure of malformed JSON is logged and rethrown as IllegalArgumentException.
     */
    protected Map<String, Object> unmarshall(String json) {
        try {
            return objectMapper.reader(new TypeReference<HashMap<String, Object>>() {
            }).readValue(json);
        } catch (Exception e) {
            log.error("error unmarshalling meta data:{}", json, e);
            throw new IllegalArgumentException("error deserializing metaData", e);
        }
    }

    @Required
    public void setSqlBuilder(SqlBuilder sqlBuilder) {
        this.sqlBuilder = sqlBuilder;
    }


    @Required
    public void setPersistenceManager(PersistenceManager persistenceManager) {
        this.persistenceManager = persistenceManager;
    }


    @Required
    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
