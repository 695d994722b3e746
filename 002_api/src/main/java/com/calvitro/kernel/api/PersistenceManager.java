package com.calvitro.kernel.api;

import com.calvitro.kernel.api.exceptions.ManagedObjectNotFoundException;
import com.calvitro.kernel.api.query.QueryBuilder;
import com.calvitro.kernel.api.query.UpdateQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages persistent implementation specific instances of {@link ManagedObject} types. Implements create, query and all
 * other single instance persistence methods {@link ManagedObject}s. In technical terms it manages views to working
 * copies of persistent data with a specific {@link #getState(ManagedObject)} (e.g. attached but unchanged). It provided
 * methods for querying and iterating over persistent data.
 */
public interface PersistenceManager extends InitAware
{
	/**
	 * Creates a new instance of persistent type.
	 *
	 * @param type
	 *           persistent type
	 * @return new instance of persistent type
	 */
	<T extends ManagedObject> T create(Class<T> type);

	/**
	 * Creates a new instance of persistent type using a Map of Attributes and an initial value.
	 *
	 * @param type
	 *           persistent type
	 * @param values
	 *           values
	 * @return new instance of persistent type
	 */
	<T extends ManagedObject> T create(Class<T> type, Map<String, Object> values);

	/**
	 * Creates a new managed object in persistence starting from <i>in</i> instance and gets an attached instance
	 * reflecting <i>in</i>.
	 *
	 * @param in
	 *           the {@link ManagedObject} to be converted into a managed version
	 * @return a attached managed object
	 */
	<T extends ManagedObject> T createOrUpdate(T in);

	/**
	 * Attaches a new instance of persistent type to the current persistence. This is a no-op if <i>instance</i> is
	 * already managed.
	 *
	 * @param instance
	 *           the instance to be attached
	 */
	@Deprecated
	void attach(ManagedObject instance);

	/**
	 * Attaches a new instance of persistent type to the current persistence. This is a no-op if <i>instance</i> is
	 * already managed.
	 *
	 * @param detachedInstance
	 *           the instance to be attached
	 */
	
	@Deprecated
	void merge(ManagedObject detachedInstance);
	

	/**
	 * Detaches the given instance from this persistence manager.
	 *
	 * @param instance
	 */

	void detach(ManagedObject instance);

	/**
	 * Removes the instance identified by the given id.
	 *
	 * @param id
	 */

	void remove(final HybrisId id);

	/**
	 * Remove an instance of persistent type given by a {@link ManagedObject}.
	 *
	 * @param object
	 *           the objet to be removed
	 */
	void remove(ManagedObject object);

	/**
	 * Flushes all pending operations in the current transaction. Flushing makes changes present in query
	 * results. Even though the data will be flushed to the persistence store, the changes these changes will not
	 * happen in reality until the transaction is commited!
	 */
	void flush();

	/**
	 * Loads the ManagedObject of the given id.
	 *
	 * @param id
	 *           the persistence identifier
	 * @return {@link ManagedObject} found
	 * @throws ManagedObjectNotFoundException
	 *            if managed object is not found for given id
	 */
	<T extends ManagedObject> T get(final HybrisId id) throws ManagedObjectNotFoundException;

	/**
	 * Loads the ManagedObject of the given set of primary key values.
	 *
	 * @param type
	 *           Type to load
	 * @param keyValues
	 *           Map with primary keys values.
	 * @return {@link ManagedObject} found
	 * @throws ManagedObjectNotFoundException
	 *            if managed object is not found for given key value
	 */
	<T extends ManagedObject> T get(final Class<T> type, final Object... keyValues) throws ManagedObjectNotFoundException;

	/**
	 * Returns a single object loaded from given unique index.
	 *
	 * @param indexfs
	 *           {@link com.calvitro.kernel.api.UniqueIndexSingle} to be to obtain a {@link HybrisId}
	 * @param value
	 *           the value of the index to be resolved to an {@link HybrisId}
	 * @return the object loaded identified by given unique index
	 * @throws ManagedObjectNotFoundException
	 *            if managed object is not found for given unique index
	 */
	<R extends T, T extends ManagedObject, A1> R getByIndex(final UniqueIndexSingle<T, A1> indexfs, final A1 value)
			throws ManagedObjectNotFoundException;

	/**
	 * Returns a single object loaded from given unique index.
	 *
	 * @param indexfs
	 *           {@link com.calvitro.kernel.api.UniqueIndexDiadic} to be to obtain a {@link HybrisId}
	 * @param value
	 *           the value of the index to be resolved to an {@link HybrisId}
	 * @return the object loaded identified by given unique index
	 * @throws ManagedObjectNotFoundException
	 *            if managed object is not found for given unique index
	 */
	<R extends T, T extends ManagedObject, A1, A2> R getByIndex(final UniqueIndexDiadic<T, A1, A2> indexfs, final A1 value,
			final A2 value2) throws ManagedObjectNotFoundException;

	/**
	 * Returns a single object loaded from given unique index.
	 *
	 * @param indexfs
	 *           {@link com.calvitro.kernel.api.UniqueIndexTriadic} to be to obtain a {@link HybrisId}
	 * @param value
	 *           the value of the index to be resolved to an {@link HybrisId}
	 * @return the object loaded identified by given unique index
	 * @throws ManagedObjectNotFoundException
	 *            if managed object is not found for given unique index
	 */
	<R extends T, T extends ManagedObject, A1, A2, A3> R getByIndex(final UniqueIndexTriadic<T, A1, A2, A3> indexfs,
			final A1 value, final A2 value2, A3 value3) throws ManagedObjectNotFoundException;

	/**
	 * Returns a single object loaded from given unique index.
	 *
	 * @param indexfs
	 *           {@link com.calvitro.kernel.api.UniqueIndexMultiple} to be to obtain a {@link HybrisId}
	 * @param value
	 *           the values of the index to be resolved to an {@link HybrisId}
	 * @return the object loaded identified by given unique index
	 * @throws ManagedObjectNotFoundException
	 *            if managed object is not found for given unique index
	 */
	<R extends T, T extends ManagedObject> R getByIndex(final UniqueIndexMultiple<T> indexfs, final Object... value)
			throws ManagedObjectNotFoundException;

	/**
	 * Returns a refreshed object given by a {@link ManagedObject} loaded directly from persistence.
	 *
	 * @param object
	 *           the {@link ManagedObject} to be refreshed
	 * @return a direct loaded postistent version of object.
	 */
	<T extends ManagedObject> T refresh(T object);

	/**
	 * Creates a new QueryBuilder for building a query.
	 *
	 * @param type
	 */
	<T extends ManagedObject> QueryBuilder<T> createQuery(Class<T> type);

	/**
	 * Creates new {@link CriteriaQuery} based on given <i>type</i>.
	 *
	 * @param type
	 * @return
	 */
	@Deprecated
	<T extends ManagedObject> CriteriaQuery<T> createCriteriaQuery(Class<T> type);

	/**
	 * Creates new {@link CriteriaQuery} based on given <i>type</i>, indicating if flush should be done before
	 * performing the query.
	 *
	 * @param type
	 * @param flushBeforeQuery
	 *           - Says if the flush should be done before performing the query.
	 * @return
	 */
	@Deprecated
	<T extends ManagedObject> CriteriaQuery<T> createCriteriaQuery(Class<T> type, boolean flushBeforeQuery);

	/**
	 * Creates new {@link UpdateQuery} for the given type.
	 *
	 * @param type
	 * @return
	 */
	<T extends ManagedObject> UpdateQuery<T> createUpdateQuery(Class<T> type);

	/**
	 * Returns the list of query results for given CriteriaQuery.
	 *
	 * @param query
	 *           the CriteriaQuery to be evaluated
	 * @return list of query results
	 */
	@Deprecated
	<T extends ManagedObject> List<T> search(CriteriaQuery<T> query);

	/**
	 * Returns a page of query results for given CriteriaQuery.
	 *
	 * @param query the CriteriaQuery to be evaluated
	 * @param pageable the page specification
	 * @return a page of query results
	 */
	@Deprecated
	<T extends ManagedObject> Page<T> search(CriteriaQuery<T> query, Pageable pageable);



	/**
	 * returns the current state of the instance see {@link PersistenceState}.
	 *
	 * @param managedObject
	 * @return current state of the instance within the current persistence context see {@link PersistenceState}.
	 */
	PersistenceState getState(ManagedObject managedObject);

	/**
	 * Iterates over the result of the given query and calls callback for each of the matching entities.
	 *
	 * @param query
	 *           the query
	 * @param callback
	 *           the callback that gets called on every result of the query
	 */
	<T extends ManagedObject> void iterate(CriteriaQuery<T> query, ManagedObjectCallback<T> callback);

	/**
	 * Iterates over the result of the given query and calls callback for each of the matching entities.
	 *
	 * @param query
	 *           the query
	 * @param includeSubTypes
	 *           a Set of classes used to restrict the search to the given types, a subType means also all its inherited
	 *           subclasses will be matched
	 * @param excludeSubTypes
	 *           a Set of classes used to exclude subTypes to the given types , a subType means also all its inherited
	 *           subclasses will be matched
	 * @param callback
	 *           the callback that gets called on every result of the query
	 */
	<T extends ManagedObject> void iterate(CriteriaQuery<T> query, Set<String> includeSubTypes, Set<String> excludeSubTypes,
			ManagedObjectCallback<T> callback);


	/**
	 * Detach all entities from this persistence manager, depending on the implementation all changes that are not flushed
	 * will lose there consistency after detaching the entities from persistence manager.
	 */
	void detachAll();

	/**
	 * Gets the {@link PersistenceManager} the TIDs will be coordinated. On multi-tenant setups this is for tenant
	 * residing in the same storage.
	 *
	 * @return
	 */
	PersistenceManager getPersistenceManager();

	/**
	 * Assures that the TransactionId of this persistence manager is different compared to the last currently running
	 * transaction in the underlying database. If this is not the case a concurrent exception is thrown. Main usage is
	 * where a fast write service starting point is needed like REST. In this case the technical caching needs an
	 * additional increment to be sure that the database data is still the same.
	 *
	 * @throws ConcurrencyException
	 *            if the last transaction in database identifier is still the same as the one stored in persistence
	 *            manager
	 */
	void assureSynchronizedWithTransaction();
	
	/**
	 * Enables or disables to do a flush before searching.
	 * 
	 * @param flushBeforeQuery
	 *           if true a flush is done before search
	 *
	 */
	@Deprecated
	void setFlushBeforeQuery(boolean flushBeforeQuery);
}
