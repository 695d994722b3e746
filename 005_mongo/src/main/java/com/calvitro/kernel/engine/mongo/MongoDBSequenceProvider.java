/*
 * Hands out numbers from named sequences, each kept as one document in a per-tenant MongoDB
 * collection, with the sequence name as _id and the last issued number as value. getNextNumber
 * reads the value, then either inserts the first value 1 or advances it with a compare-and-set
 * update; a lost race returns 0 rather than retrying.
 */
package com.calvitro.kernel.engine.mongo;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.persistence.SequenceProvider;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Required;

public class MongoDBSequenceProvider implements SequenceProvider, BeanNameAware
{

	private MongoClient mongo;

	private String databaseName;
	
	/**
	 * Set by Spring through BeanNameAware and returned by getSequenceProviderName.
	 */
	private String beanName;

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
	public void setBeanName(final String name)
	{
		this.beanName = name;
	}

	@Override
	public long getNextNumber(final String tenantId, final String sequenceName, final int cacheSize)
	{
		// A missing document reads as 0 and starts the sequence.
		final long current = getCurrentSequenceValue(sequenceName, tenantId);
		if (current == 0)
		{
			// init sequence
			return initializeSequence(sequenceName, tenantId);
		}
		// the update only succeeds if the stored value still equals the one read above; otherwise 0 is returned
		if (updateSequence(current + 1 + cacheSize, sequenceName, current, tenantId))
		{
			// Skips cacheSize numbers, e.g. current 100 and cacheSize 20 store and return 121.
			return current + 1 + cacheSize;
		}
		return 0;
	}

	private long getCurrentSequenceValue(final String sequenceName, final String tenant)
	{
		final DBCollection col = getCollectionForSequenceProvider(tenant);
		final DBObject doc = new BasicDBObject("_id", sequenceName);
		final DBObject result = col.findOne(doc);
		if (result == null)
		{
			return 0;
		}
		// Going through the string form reads the value whether it is stored as an Integer (first
		// insert) or a Long (later updates).
		return Long.valueOf(String.valueOf(result.get("value")));
	}

	private DBCollection getCollectionForSequenceProvider(final String tenant)
	{
	    // One collection per tenant, named by a fixed prefix, an underscore and the tenant id.
	    final String collectionName = new StringBuilder("hybrisSequences").append("_").append(tenant).toString();
	    return getCollectionForName(collectionName);
	}
	
	/**
	 * Get MongoDB collection for given collection name  
	 * 
	 * @param collectionName
	 * @return collection for name
	 */
	public DBCollection getCollectionForName(final String collectionName)
	{
		Preconditions.checkArgument(collectionName != null);
		return getDB().getCollection(collectionName);
	}
	
	private DB getDB()
	{
		return mongo.getDB(databaseName);
	}
	
	
	@SuppressWarnings("deprecation")
	private long initializeSequence(final String sequenceName, final String tenant)
	{
		final DBCollection col = getCollectionForSequenceProvider(tenant);
		final DBObject doc = new BasicDBObject("_id", sequenceName);
		doc.put("value", Integer.valueOf(1));
		WriteResult wr;
		try
		{
			wr = col.insert(doc);
		}
		catch (final MongoException.DuplicateKey ex)
		{
			return 0;
		}
		// Any error reported in the write result also yields 0.
		if (wr.getLastError().getException() != null)
		{
			return 0;
		}
		return 1;
	}

	@SuppressWarnings("deprecation")
	private boolean updateSequence(final Long newValue, final String sequenceName, final Long oldValue, final String tenant)
	{
		final DBCollection col = getCollectionForSequenceProvider(tenant);
		final DBObject obj1 = new BasicDBObject();
		obj1.put("_id", sequenceName);
		final DBObject obj2 = new BasicDBObject();
		obj2.put("value", oldValue);
		final DBObject[] andArray =
		{ obj1, obj2 };
		final DBObject newDoc = new BasicDBObject("_id", sequenceName);
		newDoc.put("value", newValue);
		// The new document has no $ operators, so it replaces the whole document with _id and
		// value; with upsert off, a changed or missing document is left alone.
		final WriteResult wr = col.update(new BasicDBObject("$and", andArray), newDoc, false, false, WriteConcern.SAFE);
		// updatedExisting is true only when the $and query matched, that is, when the value still
		// equalled oldValue.
		return Boolean.TRUE.equals(wr.getLastError().get("updatedExisting"));
	}

	@Override
	public String getSequenceProviderName()
	{
		return beanName;
	}

}
