/*
 * Keeps live aggregates (counters, minimums, maximums, averages and distinct-value sets) in
 * MongoDB, with one collection per live data name and tenant, and also stores serialized key/value
 * maps. Each write builds a document key from the group path and attribute and sends an upsert.
 * The write also stores the group path in the fields group0, group1, … so that reads can match by
 * group prefix. Reads run a query and then fold each document into one LiveDataDTO per group,
 * keyed by the escaped, joined group string. initLiveData drops a collection and rebuilds its
 * sparse indexes, and clearLiveData uses it when no group is given.
 */
package com.calvitro.kernel.engine.mongo;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.LiveData;
import com.calvitro.kernel.api.LiveDataDTO;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.WriteConcern;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class MongoDBLiveData implements LiveData
{
	private static final String GROUP_SEPARATOR = ">";
	private static final String ROOT_KEY = "|";
	private static final Logger LOG = LoggerFactory.getLogger(MongoDBLiveData.class);
	/**
	 * Number of leading group levels (group0 to group2) that initLiveData gives their own sparse
	 * index; deeper levels are stored but not indexed.
	 */
	private static final int GROUP_INDEXES=3;

	private MongoClient mongo;
	private String databaseName;
	private TenantContextService tenantContextService;
	private MongoCriteriaConverter criteriaConverter;

	private DB getDB()
	{
		return mongo.getDB(databaseName);
	}
	
	/**
	 * Increment given liveDataName,group,attribute with increment value
	 * 
	 * 
	 * @param liveDataName
	 *           LiveData name to be incremented
	 * @param attributeName
	 *           attribute name to be incremented
	 * @param offset
	 *           increment value to be added
	 * @param group
	 *           group(s) to be used
	 */
	@Override
	@SuppressWarnings( "deprecation")
	public void increment(final String liveDataName, final String attributeName, final Number offset, final String... group)
	{
		final DBCollection col = getLiveDataCollection(liveDataName);
		// The _id alone identifies the counter: group key, ">" and the raw attribute name, e.g.
		// group {"eu","de"} and attribute "sales" give "eu>de>sales", and no group gives
		// "|>sales".
		final DBObject key = createGroupKeyDBObject(group, attributeName);
		final DBObject operation = new BasicDBObject("$inc", new BasicDBObject("cnt", offset));
		// $setOnInsert writes attr and the group0… fields only when the upsert creates the
		// document, so getLiveData can later find it by group fields and name its attribute.
		operation.put("$setOnInsert", createGroupOperationDBObject(group,attributeName));
		// Upsert on, multi off; the SAFE write concern waits for the server's acknowledgement, so
		// server errors reach the caller.
		col.update(key, operation, true, false, WriteConcern.SAFE);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Increment: name:{}, key:{}, attr:{}, offset:{}, group:[{}]", new Object[]
			{ liveDataName, key, attributeName, offset, Joiner.on(ROOT_KEY).join(group) });
		}
	}

	/**
	 * Get MongoDB live data collection for given live data name
	 * 
	 * 
	 * @param liveDataName
	 * @return collection for given liveDataName and tenant
	 */
	protected DBCollection getLiveDataCollection(final String liveDataName)
	{
		Preconditions.checkArgument(liveDataName != null);
		// The collection name is the escaped live data name, an underscore and the escaped current
		// tenant, so tenants never share a collection; the tenant is read on every call.
		return getDB().getCollection(MongoConstants.escape(liveDataName) + "_" + MongoConstants.escape(tenantContextService.getCurrentTenant()));
	}
	
	/**
	 * Fields that increment writes only on insert: the attribute name plus one field per group
	 * level.
	 */
	private DBObject createGroupOperationDBObject(final String[] group,final String attribute){
		final DBObject operation = new BasicDBObject();		
		operation.put("attr",attribute);
		putGroupIntoDBObject(operation,group);
		return operation;
	}
	
	/**
	 * Create attribute key for single attribute name and group
	 * 
	 * 
	 * @param attributeName
	 *           single attribute name
	 * @param groupKey
	 *           group key to be used
	 * @return attribute key for attribute name and group
	 * @see #createGroupKey(String[])
	 */
	protected String createAttributeKey(final String attributeName, final String groupKey)
	{
		// Used as _id by minimum and maximum, e.g. group key "eu>de" and attribute "low" give
		// "eu>de||" followed by the escaped "low", a different layout from the group>attr ids
		// built by increment and average.
		return groupKey + ROOT_KEY + ROOT_KEY + MongoConstants.escape(attributeName);
	}
	
	private DBObject createGroupKeyDBObject(final String[] group, final String attribute)
	{
		final DBObject key = new BasicDBObject();		
		// Only _id is set, with no group fields, so a query built from it matches by id (average
		// also adds attr).
		key.put("_id", createGroupKey(group) + GROUP_SEPARATOR + attribute);
		return key;
	}
	
	/**
	 * Create DBObject for key for a given group. Key contains key as well as group values separated.
	 * 
	 * 
	 * @param group
	 * @return DBObject for given group
	 * 
	 */
	private DBObject createGroupKeyDBObject(final String[] group)
	{
		final DBObject key = new BasicDBObject();
		// Holds both the joined key under "group" and the separate group0… fields; as the upsert
		// query of minimum, maximum, addDistinct and removeDistinct, an insert copies these fields
		// into the new document.
		key.put("group", createGroupKey(group));
		putGroupIntoDBObject(key,group);
		return key;
	}
     /**
      * Creates group key string to be used as document id
      * 
      * @param orgGroup
      * @return String group representation for given group
      */
	protected String createGroupKey(String[] orgGroup)
	{
		// If no group specified, use ROOT_KEY. Otherwise, return joined group String delimited by GROUP_SEPARATOR
		if (orgGroup == null || orgGroup.length == 0)
		{
			return ROOT_KEY;
		}
		// The copy keeps the caller's array unchanged. HTML-escaping turns a value "a>b" into
		// "a&gt;b", so a separator inside a value cannot produce the same key as the two values
		// "a" and "b".
		final String[] group = Arrays.copyOf(orgGroup,orgGroup.length);
		for(int i=0;i<group.length;i++){
			group[i]=StringEscapeUtils.escapeHtml(group[i]);
		}
		// E.g. {"eu","de"} gives "eu>de".
		return Joiner.on(GROUP_SEPARATOR).join(group);
	}
	
	private void putGroupIntoDBObject(final DBObject dbObject, final String... group){
		if(group!=null && dbObject!=null){
			for(int i=0;i<group.length;i++){
				// E.g. {"eu","de"} gives group0 "eu" and group1 "de"; as a query this matches
				// every document whose leading levels equal these values, including documents of
				// deeper groups.
				dbObject.put("group"+i, group[i]);
			}
		}
	}

	@Override
	public Collection<LiveDataDTO> getLiveData(final String liveDataName, final String... group)
	{
		DBCollection col = getLiveDataCollection(liveDataName);
		BasicDBObject key = new BasicDBObject();
		// A null or empty group adds no fields, so every document of the collection is read; no
		// sort order is passed.
		putGroupIntoDBObject(key, group);
		return getData(key, null, col);
	}

	@Override
	public Collection<LiveDataDTO> getLiveData(final String liveDataName, final Criteria criteria)
	{
		final DBCollection collection = getLiveDataCollection(liveDataName);
		// The injected converter turns the criteria into a Mongo query and a sort object; results
		// go through the same folding as the group lookup.
		final DBObject query = criteriaConverter.convert(criteria);
		
		if (LOG.isTraceEnabled()) 
		{
			LOG.trace("Mongo QUERY " + query);
		}
		
		final DBObject orderBy = criteriaConverter.orderBy(criteria);
		
		if (LOG.isTraceEnabled())
		{
			LOG.trace("Mongo ORDER BY " + orderBy);
		}

		
		return getData(query, orderBy, collection);
	}
	
	private Collection<LiveDataDTO> getData(final DBObject key, final DBObject orderBy, final DBCollection col)
	{
		final DBCursor cursor = col.find(key).sort(orderBy);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("GetLiveData: name:{}, key:{}, found:{}", col.getName(), key, cursor.hasNext());
		}

		// Documents of the same group merge into one DTO through this map, so the order of
		// distinct values within a list follows the cursor order.
		final Map<String, LiveDataDTO> dtoList = new HashMap<String, LiveDataDTO>();
		while (cursor.hasNext())
		{
			final DBObject doc = cursor.next();
			// create dto
			extractAggregates(doc, dtoList);
		}
		cursor.close();
		// Returns the map's value view, whose order follows HashMap and not the query sort.
		return dtoList.values();
	} 

	/**
	 * Fill dtos with group DTOs as fields are extracted from the found document. 
	 * 
	 * @param found
	 * @param dtos
	 */
	private void extractAggregates(final DBObject found, final Map<String, LiveDataDTO> dtos)
	{
		if (found == null)
		{
			return;
		}
		final ArrayList<String> groupList = new ArrayList<String>();
		// Reads group0, group1, … up to the first missing index, so the levels must be contiguous;
		// a document without group0 gets an empty group and the root key "|".
		for (int groupNr = 0; found.containsField("group"+groupNr); groupNr++)
		{
			groupList.add((String) found.get("group"+groupNr));
		}
		// get or create new dto for group
		final String[] group = groupList.toArray(new String[groupList.size()]);
		// Escapes and joins the group the same way the writers do, e.g. group0 "eu" and group1
		// "de" give "eu>de".
		final String groupStr = createGroupKey(group);
		final LiveDataDTO dto = dtos.containsKey(groupStr) ? dtos.get(groupStr) : new LiveDataDTO();
		// set group, make sure it is same as already in dto (should always be)
		if (dto.getGroup() != null)
		{
			// Throws IllegalArgumentException if two documents with the same key string carry
			// different group arrays.
			Preconditions.checkArgument(Arrays.equals(group, dto.getGroup()));
		}
		else
		{
			dto.setGroup(group);
		}

		if (dto.getAttributes() == null)
		{
			dto.setAttributes(new HashMap<String, Object>());
		}

		// Every read document needs attr; one without it throws NullPointerException here.
		final String attrName = found.get("attr").toString();

		if (found.containsField("val"))
		{
			// its a distinct
			Long count = (Long) found.get("cnt");
			// Distinct documents from addDistinct keep the element in val and a Long reference
			// count in cnt. Only counts above zero list the element, so an element added twice and
			// removed twice (count 0) disappears.
			if (count != null && count > 0)
			{
				// Distinct values of one attribute collect in a list across documents, e.g.
				// documents with val "a" and "b" for attribute "users" give ["a","b"].
				Collection<Object> distinct = (Collection<Object>) dto.getAttributes().get(attrName);
				if (distinct == null)
				{
					distinct = new LinkedList<Object>();
				}
				distinct.add(found.get("val"));
				dto.getAttributes().put(attrName, distinct);
			}
		}
		else
		{
			// its a normal attribute
			dto.getAttributes().put(attrName, found.get("cnt"));
		}

		// A group is only put into the map once it has an attribute, so a group whose only
		// documents are distinct entries with count zero or less is left out.
		if (!dto.getAttributes().keySet().isEmpty())
		{
			dtos.put(groupStr, dto);
		}
	}

	@Override
	public void minimum(final String liveDataName, final String attributeName, final Number value, final String... group)
	{
		final DBCollection col = getLiveDataCollection(liveDataName);
		final DBObject key = createGroupKeyDBObject(group);
		final String groupKey = createGroupKey(group);
		// The group||attr id makes each attribute of a group a single document.
		key.put("_id", createAttributeKey(attributeName, groupKey));
		key.put("attr", attributeName);
		// Matches only when the stored cnt is above the new value or no cnt exists yet, e.g.
		// stored 7 and value 5 set cnt to 5, while value 9 does not match and 7 stays.
		key.put("$or", new BasicDBObject[]
		{ new BasicDBObject("cnt", new BasicDBObject("$gt", value)), new BasicDBObject("cnt", new BasicDBObject("$exists", false)) });
		final DBObject operation = new BasicDBObject("$set", new BasicDBObject("cnt", value));
		// Upsert creates the document when none exists; UNACKNOWLEDGED does not wait for the
		// server, so write errors are not reported.
		col.update(key, operation, true, false, WriteConcern.UNACKNOWLEDGED);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Minimum-LiveData: name:{}, key:{}, val:{}, operation:{}", new Object[]
			{ liveDataName, key, value, operation });
		}
	}

	@Override
	public void maximum(final String liveDataName, final String attributeName, final Number value, final String... group)
	{
		final DBCollection col = getLiveDataCollection(liveDataName);
		final DBObject key = createGroupKeyDBObject(group);
		final String groupKey = createGroupKey(group);
		key.put("_id", createAttributeKey(attributeName, groupKey));
		key.put("attr", attributeName);
		// Mirror of minimum with $lt: stored 7 and value 9 give 9, value 5 leaves 7.
		key.put("$or", new BasicDBObject[]
		{ new BasicDBObject("cnt", new BasicDBObject("$lt", value)), new BasicDBObject("cnt", new BasicDBObject("$exists", false)) });
		final DBObject operation = new BasicDBObject("$set", new BasicDBObject("cnt", value));
		col.update(key, operation, true, false, WriteConcern.UNACKNOWLEDGED);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Maximum-LiveData: name:{}, key:{}, val:{}, operation:{}", new Object[]
			{ liveDataName, key, value, operation });
		}
	}

	@Override
	public void dropLiveData(final String liveDataName)
	{
		final DBCollection col = getLiveDataCollection(liveDataName);
		// Drops the whole tenant collection with its indexes; clearLiveData without a group
		// rebuilds them instead.
		col.drop();
	}

	@Override
	public void clearLiveData(final String liveDataName, final String... group)
	{
		final DBCollection col = getLiveDataCollection(liveDataName);
		// the documents of the group (and of the groups below it), as getLiveData finds them
		final DBObject key = new BasicDBObject();
		putGroupIntoDBObject(key, group);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("ClearLiveData: name:{}, key:{}, group[{}]", new Object[]
			{ liveDataName, key, Joiner.on(ROOT_KEY).join(group) });
		}
		// Without a group the collection is dropped and its indexes rebuilt; with {"eu"} the
		// remove deletes both the "eu" and the "eu>de" documents.
		if (group == null || group.length == 0)
		{
			initLiveData(Collections.singleton(liveDataName));
		}
		else
		{
			col.remove(key);
		}

	}

	@Override
	public void addDistinct(final String liveDataName, final String attributeName, final Serializable element,
			final String... group)
	{
		final DBCollection col = getLiveDataCollection(liveDataName);
		final DBObject key = createGroupKeyDBObject(group);
		// Group key, group fields, escaped attribute and the element itself identify a distinct
		// entry, so each element of a group gets its own document with a server-generated _id.
		key.put("attr", MongoConstants.escape(attributeName));
		key.put("val", element);
		final DBObject operation = new BasicDBObject();
		// cnt counts how often the element was added; extractAggregates lists the element only
		// while this is above zero.
		operation.put("$inc", new BasicDBObject("cnt", Long.valueOf(1)));
		if (LOG.isDebugEnabled())
		{
			LOG.debug("addDistinct(increment): name:{}, key:{}, val:{}", new Object[]
			{ liveDataName, key, operation });
		}
		col.update(key, operation, true, false, WriteConcern.UNACKNOWLEDGED);
	}

	@Override
	public void removeDistinct(final String liveDataName, final String attributeName, final Serializable element,
			final String... group)
	{
		final DBCollection col = getLiveDataCollection(liveDataName);
		final DBObject key = createGroupKeyDBObject(group);
		key.put("attr", MongoConstants.escape(attributeName));
		key.put("val", element);
		final DBObject operation = new BasicDBObject();
		// With upsert on, removing an element that was never added creates a document with cnt -1,
		// so a later add brings it to 0 and it is still not listed.
		operation.put("$inc", new BasicDBObject("cnt", Long.valueOf(-1)));
		col.update(key, operation, true, false, WriteConcern.UNACKNOWLEDGED);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("removeDistinct(decrement): name:{}, key:{}, val:{}", new Object[]
			{ liveDataName, key, operation });
		}
	}

	@Override
	public void initLiveData(final Collection<String> liveDataNames)
	{
		for (final String liveDataName : liveDataNames)
		{
			try
			{
				DBCollection col = getLiveDataCollection(liveDataName);
				col.drop();
				col = getLiveDataCollection(liveDataName);

				// Compound sparse index named distinctVal over group, attr and val, the fields
				// that addDistinct and removeDistinct query with.
				DBObject index = new BasicDBObject();
				index.put("group", Integer.valueOf(1));
				index.put("attr", Integer.valueOf(1));
				index.put("val", Integer.valueOf(1));
				DBObject options = new BasicDBObject("sparse", Boolean.TRUE);
				options.put("name", "distinctVal");
				col.ensureIndex(index, options);
				// One sparse index per level, group0 to group2, for the prefix matches of
				// getLiveData and clearLiveData.
				for(int i=0;i<GROUP_INDEXES;i++){
					index = new BasicDBObject();
					index.put("group" + i, Integer.valueOf(1));
					options = new BasicDBObject("sparse", Boolean.TRUE);
					options.put("name", "group" + i);	
					col.ensureIndex(index, options);
				}
			}
			catch (final MongoException ex)
			{
				// A Mongo failure stops the loop, so names after the failing one are not
				// initialized.
				throw new SystemException("Error creating schema for live data " + liveDataName, ex);
			}
		}
	}

	@Override
	public void setKeyValues(final String collection, final String key, final Map<String, Object> values)
	{
		final BasicDBObject update = new BasicDBObject();
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		try 
		{
			final ObjectOutputStream out = new ObjectOutputStream(byteOut);
			// Java serialization means every key and value must be Serializable, and getKeyValues
			// needs the same classes to read the map back.
			out.writeObject(values);
		}
		catch (final IOException e) 
		{
			throw new IllegalArgumentException("Could not serialize values map: " + values, e);
		}
		update.put("_id", key);
		update.put("values", byteOut.toByteArray());
		// The update object has no $ operators, so it replaces the whole document for key, or
		// inserts it by upsert, leaving only _id and the bytes; the collection name still gets the
		// tenant suffix.
		getLiveDataCollection(collection).update(new BasicDBObject("_id", key), update, true, false, WriteConcern.SAFE);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getKeyValues(final String collection, final String key, final Collection<String> names)
	{
		final DBObject found = getLiveDataCollection(collection).findOne(new BasicDBObject("_id", key));
		if (found != null)
		{
			final byte[] bytes = (byte[])found.get("values");
			if (bytes == null)
			{
				// Returns null both when no document exists and when the document has no values
				// field.
				return null;
			}
			try 
			{
				final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
				return ((Map<String, Object>)in.readObject());
			}
			catch (IOException | ClassNotFoundException e)
			{
				throw new IllegalArgumentException("Could not deserialize values map for key " + key, e);
			}
		}
		return null;
	}
	
	@Override
	public void average(final String liveDataName, final String attributeName, final Number deltaCount, final Number deltaSum, final String... group)
	{
		Preconditions.checkNotNull(deltaCount,"deltaCount cannot be null!");
		Preconditions.checkNotNull(deltaSum,"deltaSum cannot be null!");
		final BasicDBObject attributesToIncrement = new BasicDBObject(); 
		
		// Nothing is written only when neither the count nor the sum changes (an update that keeps
		// the value); a value of 0 still counts.
		if(deltaSum.doubleValue()!=0 || deltaCount.longValue()!=0){
			
			attributesToIncrement.append("_count",deltaCount);
			attributesToIncrement.append("_sum",deltaSum);
		}
		
		
		if(!attributesToIncrement.isEmpty()){
			
			// The query matches the average document by its group>attr id and attr; an upsert
			// copies attr from the query, while $setOnInsert adds the group fields.
			BasicDBObject query = (BasicDBObject) createGroupKeyDBObject(group,attributeName);
			query.append("attr", attributeName);
			BasicDBObject updateQuery = new BasicDBObject("$inc",attributesToIncrement);
			DBObject inserts = new BasicDBObject();
			this.putGroupIntoDBObject(inserts, group);
			updateQuery.put("$setOnInsert",inserts);
			
			// updating avg object
			final BasicDBObject avgObject = (BasicDBObject)getLiveDataCollection(liveDataName).findAndModify(query,
			                                                                                                   null,
			                                                                                                   null,
			                                                                                                   false,
			                                                                                                   updateQuery,
			                                                                                                   true, 
			                                                                                                   true);
			// For the example, 15 / 3 = 5.0.
			final double avg = avgObject.getDouble("_sum")/avgObject.getDouble("_count");
			query.append("_id", avgObject.get("_id"));
			// The second update matches only while _sum and _count still equal what was just read.
			// If another call has incremented them in between, this write does nothing, and that
			// later call sets cnt from the newer totals.
			query.append("_sum",avgObject.getDouble("_sum"));
			query.append("_count",avgObject.getDouble("_count"));
			updateQuery = new BasicDBObject("$set",new BasicDBObject("cnt", avg));
			getLiveDataCollection(liveDataName).update(query, updateQuery,false,false,WriteConcern.UNACKNOWLEDGED);
		}
		
	}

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

	@Required
	public void setTenantContextService(final TenantContextService tenantContextService)
	{
		this.tenantContextService = tenantContextService;
	}

	@Required
	public void setCriteriaConverter(final MongoCriteriaConverter criteriaConverter)
	{
		this.criteriaConverter = criteriaConverter;
	}

}
