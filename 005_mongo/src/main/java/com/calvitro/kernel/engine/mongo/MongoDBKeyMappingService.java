/*
 * Keeps, for each import session, a map from external key strings to HybrisIds in a per-tenant
 * collection. Each document's _id is the session id, "_" and the key, and its keymapping field
 * holds the target's string form. addKeyMapping inserts and, on a duplicate, returns the mapping
 * already stored; getKeyMapping reads it back from the primary; clearKeyMappings deletes every
 * entry of a session. setMongo and setDatabaseName are marked @Required and feed every call.
 */
package com.calvitro.kernel.engine.mongo;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.importing.KeyMappingService;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;

import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Required;

public class MongoDBKeyMappingService implements KeyMappingService
{

	private MongoClient mongo;
	private String databaseName;

	@Required
	public void setMongo(final MongoClient mongo)
	{
		this.mongo = mongo;
	}

	@Required
	public void setDatabaseName(final String databaseName)
	{
		this.databaseName = databaseName;
	}


	@Override
	public HybrisId getKeyMapping(final String key, final String tenant, final String sessionId)
	{
		Preconditions.checkArgument(key != null, "required parameter key was missing");
		Preconditions.checkArgument(sessionId != null, "required parameter sessionId was missing");

		// Reading from the primary means a mapping just written by addKeyMapping is found, even if
		// a secondary lags.
		final DBObject source = getKeyMappingCollection(tenant).findOne(createQueryForKeyMapping(key, sessionId), null,
				ReadPreference.primary());
		if (source != null)
		{
			final String mapping = source.get(MongoConstants.KEY_MAPPING_ATTR).toString();
			return HybrisId.valueOf(mapping);
		}
		else
		{
			return null;
		}
	}

	private DBObject createQueryForKeyMapping(final String key, final String sessionId)
	{
		final DBObject query = new BasicDBObject();
		query.put(MongoConstants.KEY, createKeyWithSession(key, sessionId));
		return query;
	}

	private String createKeyWithSession(final String key, final String sessionId)
	{
		// E.g. session "s1" and key "SKU-7" give "s1_SKU-7".
		return sessionId + MongoConstants.TENANT_SEPARATOR + key;
	}

	private DBCollection getKeyMappingCollection(final String tenant)
	{
		// Dots and dollars in the tenant become "_", so tenant "t.1" uses "yKeyMapCollection_t_1";
		// a null tenant fails the check in getDecoratedCollectionName.
		return getDB().getCollection(
				getDecoratedCollectionName(MongoConstants.KEY_MAPPING_COLLECTION, MongoConstants.escape(tenant)));
	}

	private DB getDB()
	{
		return mongo.getDB(databaseName);
	}

	private String getDecoratedCollectionName(final String persistenceName, final String tenant)
	{
		Preconditions.checkArgument(tenant != null);
		return persistenceName == null ? null : persistenceName + MongoConstants.TENANT_SEPARATOR + tenant;
	}

	@Override
	public HybrisId addKeyMapping(final String key, final HybrisId target, final String sessionId)
	{
		Preconditions.checkArgument(key != null, "required parameter key was missing");
		Preconditions.checkArgument(sessionId != null, "required parameter sessionId was missing");

		try
		{
			// SAFE waits for acknowledgment, so a duplicate _id surfaces as DuplicateKey. The
			// target's tenant picks the collection.
			getKeyMappingCollection(target.getTenant()).insert(createKeyMappingObject(key, target, sessionId), WriteConcern.SAFE);
			return target;
		}
		catch (MongoException.DuplicateKey duplicatedKeyException)
		{
			// The first mapping stored for a key and session wins; the returned id may differ from
			// target.
			return getKeyMapping(key, target.getTenant(), sessionId);
		}
	}

	private DBObject createKeyMappingObject(final String key, final HybrisId target, final String sessionId)
	{
		DBObject keyMapping = new BasicDBObject();
		keyMapping.put(MongoConstants.KEY, createKeyWithSession(key, sessionId));
		keyMapping.put(MongoConstants.KEY_MAPPING_ATTR, target.toString());
		return keyMapping;
	}

	@Override
	public void clearKeyMappings(final String tenant, final String sessionId)
	{
		getKeyMappingCollection(tenant).remove(createQueryForRemove(sessionId));
	}

	private DBObject createQueryForRemove(final String sessionId)
	{
		return new BasicDBObject(MongoConstants.KEY, getSessionIdCriteria(sessionId));
	}

	/**
	 * E.g. session "s1" matches "s1_SKU-7" but not "s10_x"; a null session id is quoted as the
	 * text "null".
	 */
	private DBObject getSessionIdCriteria(final String sessionId)
	{
		// anchored, literal prefix match on the session id
		return new BasicDBObject(MongoConstants.REGEX_OPERATOR,
				"^" + Pattern.quote(String.valueOf(sessionId)) + MongoConstants.TENANT_SEPARATOR + ".*");
	}

}
