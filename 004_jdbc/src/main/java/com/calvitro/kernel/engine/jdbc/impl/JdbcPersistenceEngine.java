/*
 * Stores and loads entity records in relational tables through Spring's JdbcTemplate, and also
 * serves as a table-backed sequence provider and a schema-migration target. Every create, update
 * and delete goes through batchUpdate. It opens one BatchCollector, and the private *Internal
 * methods queue statements into it: the entity row (written by the EntityPersistence chosen by
 * storage strategy), localized values, collection tables and map tables. The collector is handed
 * the template only once all inputs are queued. Reads run directly on the template: the entity row
 * comes first, and localized, collection and map values are then merged into the same row
 * container. The current tenant from TenantContextService is bound into written rows and checked
 * on read. afterPropertiesSet must run after the ddlGenerator and sqlBuilder setters.
 */
package com.calvitro.kernel.engine.jdbc.impl;

import static java.util.Collections.singletonList;
import static java.util.Collections.unmodifiableList;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.Operator;
import com.calvitro.kernel.api.OrderBy;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.api.exceptions.BatchUpdateViolationException;
import com.calvitro.kernel.api.exceptions.PrimaryKeyViolationException;
import com.calvitro.kernel.api.query.UpdateQuery;
import com.calvitro.kernel.engine.jdbc.batch.BatchCollector;
import com.calvitro.kernel.engine.jdbc.batch.BatchCollectorFactory;
import com.calvitro.kernel.engine.jdbc.config.PropertiesStorageStrategyConfiguration;
import com.calvitro.kernel.engine.jdbc.config.PropertiesStorageStrategyConfigurationBuilder;
import com.calvitro.kernel.engine.jdbc.criteria.CriteriaConverter;
import com.calvitro.kernel.engine.jdbc.criteria.QueryEngine;
import com.calvitro.kernel.engine.jdbc.criteria.SqlUpdateQueryConverter;
import com.calvitro.kernel.engine.jdbc.ddl.DdlGenerator;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.ddl.LocalizedDeploymentService;
import com.calvitro.kernel.engine.jdbc.ddl.PropertyDeploymentService;
import com.calvitro.kernel.engine.jdbc.rowmapper.EntityRowContainer;
import com.calvitro.kernel.engine.jdbc.rowmapper.MapRowReader;
import com.calvitro.kernel.engine.jdbc.rowmapper.QueryType;
import com.calvitro.kernel.engine.jdbc.rowmapper.RowCallback4CollectionIterate;
import com.calvitro.kernel.engine.jdbc.rowmapper.RowCallback4MapIterate;
import com.calvitro.kernel.engine.jdbc.rowmapper.RowCallback4SingleMap;
import com.calvitro.kernel.engine.jdbc.rowmapper.RowMapper4Entity;
import com.calvitro.kernel.engine.jdbc.rowmapper.RowMapper4HybrisId;
import com.calvitro.kernel.engine.jdbc.rowmapper.RowMapper4LocalizedType;
import com.calvitro.kernel.engine.jdbc.rowmapper.RowMapper4ValueTypeCollection;
import com.calvitro.kernel.engine.jdbc.rowmapper.SingleValueMapRowReader;
import com.calvitro.kernel.engine.jdbc.rowmapper.ValueTypeMapRowReader;
import com.calvitro.kernel.engine.jdbc.util.LocalizedAttributeValueColumnHolder;
import com.calvitro.kernel.engine.jdbc.util.LocalizedValuePreparedStatementSetter;
import com.calvitro.kernel.engine.jdbc.util.SqlBuilder;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.persistence.BatchUpdateInput;
import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.DefaultValuesService;
import com.calvitro.kernel.persistence.EngineFeature;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.EntityRecordCallback;
import com.calvitro.kernel.persistence.HybrisIdFactory;
import com.calvitro.kernel.persistence.InheritanceUtil;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.SequenceProvider;
import com.calvitro.kernel.persistence.ValueTypeCreator;
import com.calvitro.kernel.persistence.criteria.InvalidCriteriaException;
import com.calvitro.kernel.persistence.criteria.Query;
import com.calvitro.kernel.persistence.criteria.QueryProperties;
import com.calvitro.kernel.persistence.impl.HybrisId2EntityRecordConverter;
import com.calvitro.kernel.persistence.migration.Migrateable;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;
import com.calvitro.kernel.utils.ChangeAware;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The bean name given by Spring through setBeanName is reused as the sequence provider name, so
 * two instances of this engine report different provider names only if they are registered under
 * different bean names.
 */
public class JdbcPersistenceEngine implements PersistenceEngine, InitializingBean, BeanNameAware, SequenceProvider, Migrateable
{

	private static final Logger log = LoggerFactory.getLogger(JdbcPersistenceEngine.class);

	/** the features supported by this engine */
	@SuppressWarnings("deprecation")
	private final List<EngineFeature> features = unmodifiableList(Arrays.asList(EngineFeature.CRUD, //
			EngineFeature.REFERENCE_TYPE, //
			EngineFeature.COLLECTIONS, //
			EngineFeature.ONE2MANY, //
			EngineFeature.MANY2MANY, //
			EngineFeature.VERSIONING, //
			EngineFeature.UNIQUE, //
			EngineFeature.QUERIES, //
			EngineFeature.POLYMORPHIC_QUERIES, //
			EngineFeature.JOIN, //
			EngineFeature.ORDER, //
			EngineFeature.PAGING, //
			EngineFeature.TRANSACTIONS, //
			EngineFeature.LIMIT, //
			EngineFeature.COMPOSITE_PRIMARY_KEY, //
			EngineFeature.VALUE_TYPE, //
			EngineFeature.MAP_TYPE, //
			EngineFeature.PROPERTIES, //
			EngineFeature.METADATA, //
			EngineFeature.COUNT, //
			EngineFeature.BLOB_PROPERTIES));



	/**
	 * supports(Operator) is a plain membership test on this fixed list, so any operator not named
	 * here is reported as unsupported to callers.
	 */
	private final List<Operator> operators = unmodifiableList(Arrays.asList(Operator.LT, Operator.GT, Operator.EQ, Operator.NEQ, //
			Operator.LE, Operator.GE, Operator.NOT, Operator.AND, Operator.OR, //
			Operator.IS_NULL, Operator.IS_NOT_NULL, //
			Operator.LIKE, //
			Operator.CONTAINS, Operator.STARTS_WITH, Operator.ENDS_WITH, Operator.IN, Operator.NOT_IN));


	/**
	 * Reads and single statements run on this template immediately, while writes queued in a
	 * BatchCollector reach it only at the end of batchUpdate.
	 */
	private JdbcTemplate jdbcTemplate;
	private TypeSystem typeSystem;
	private DeploymentService deploymentService;
	private ValueMapper jdbcValueMapping;
	private ValueTypeCreator valueTypeCreator;
	private HybrisIdFactory keyFactory; // NOPMD
	private LocalizedDeploymentService localizedDeploymentService;
	private PropertyDeploymentService propertyDeploymentService;
	private SqlBuilder sqlBuilder;
	/**
	 * Stays null until afterPropertiesSet copies it from the DDL generator; every
	 * CriteriaConverter built by find, getCount and iterate receives it through getDbName.
	 */
	private String dbName; // NOPMD
	private DdlGenerator ddlGenerator;
	private TenantContextService tenantContextService;
	private String beanName; // NOPMD
	private BatchCollectorFactory batchCollectorFactory;
	private PlatformTransactionManager transactionManager;
	/**
	 * Set only through setPropConfigurationBuilder; it maps a type code to a storage strategy
	 * whose enum name is the key looked up in entityPersistences.
	 */
	private PropertiesStorageStrategyConfiguration propConfiguration;
	/**
	 * Keyed by storage strategy enum name; if a strategy has no entry, getEntityPersistence
	 * returns null and the first call on it throws a NullPointerException.
	 */
	private Map<String, EntityPersistence> entityPersistences;
	private DefaultValuesService defaultValuesService;
	private QueryEngine queryEngine;
	/**
	 * When true, saveTenants and removeTenants do nothing, but row writes and reads still bind and
	 * compare the current tenant.
	 */
	private boolean ignoreTenant;



	/**
	 * Copies the DDL generator's delimiter token into the SQL builder and caches its database
	 * name, so both ddlGenerator and sqlBuilder must be injected before Spring calls this, and SQL
	 * built earlier would lack the delimiter.
	 */
	@Override
	public void afterPropertiesSet()
	{
		sqlBuilder.setDelimiter(ddlGenerator.getDelimiterToken());
		dbName = ddlGenerator.getDatabaseName();
	}

	@PreDestroy
	public void close()
	{
		// no-op
	}

	/**
	 * Wraps the record in a single CREATE input so that creation shares the batch path with bulk
	 * writes; the generated key is read back from the input after the batch has run.
	 */
	@Override
	public HybrisId create(final EntityRecord values)
	{
		try
		{
			log.debug("jdbc create : {}", values);
			final BatchUpdateInput input = new BatchUpdateInput(CrudEnum.CREATE, values);
			batchUpdate(singletonList(input));
			return input.getResultId();
		}
		catch (final DuplicateKeyException ex)
		{
			throw new PrimaryKeyViolationException(ex);
		}
	}

	/**
	 * Generates the key before anything is queued, so the entity row, localized rows, collection
	 * rows and map rows all reference the same id string; the returned key is what batchUpdate
	 * stores on the input.
	 */
	private HybrisId createInternal(final EntityRecord values, final BatchCollector batchCollector)
	{
		final HybrisId primaryKeyValue = keyFactory.create(values);

		final PreparedWrite preparedWrite = new PreparedWrite(values, typeSystem, deploymentService,
				tenantContextService.getCurrentTenant());
		final EntityPersistence updater = getEntityPersistence(primaryKeyValue.getTypeCode());
		updater.insertEntityRecord(preparedWrite, primaryKeyValue, batchCollector);
		insertLocalizedAttributes(preparedWrite.getLocalizedAttributes(), primaryKeyValue, batchCollector);
		insertCollections(values, primaryKeyValue, batchCollector);
		insertMaps(values, primaryKeyValue, batchCollector);

		return primaryKeyValue;
	}

	private void insertLocalizedAttributes(final List<LocalizedAttributeValueColumnHolder> localizedAttributeList,
			final HybrisId primaryKeyValue, final BatchCollector batchCollector)
	{
		for (final LocalizedAttributeValueColumnHolder localizedAttribute : localizedAttributeList)
		{
			insertLocalizedAttribute(primaryKeyValue.getTypeCode(), primaryKeyValue, localizedAttribute, batchCollector);
		}
	}


	/**
	 * Only collection attributes named in the record are considered, so attributes the caller left
	 * out of the record keep no new rows; null collections are skipped later in insertCollection.
	 */
	private void insertCollections(final EntityRecord values, final HybrisId primaryKeyValue, final BatchCollector batchCollector)
	{
		for (final Attribute attribute : typeSystem.getManagedObjectType(values.getTypeCode()).getCollections(values.getAttributeNames(),
				Boolean.TRUE, null))
		{
			@SuppressWarnings("unchecked")
			final Collection<? extends Serializable> value = (Collection) values.getAttribute(attribute.getName());
			insertCollection(primaryKeyValue, attribute, value, batchCollector);
		}
	}

	private void insertMaps(final EntityRecord values, final HybrisId primaryKeyValue, final BatchCollector batchCollector)
	{
		for (final Attribute attribute : typeSystem.getManagedObjectType(values.getTypeCode()).getMaps(values.getAttributeNames()))
		{
			@SuppressWarnings("unchecked")
			final Map<? extends Serializable, ? extends Serializable> value = (Map) values.getAttribute(attribute.getName());
			insertMap(primaryKeyValue, attribute, value, batchCollector);
		}
	}


	/**
	 * Null or empty collections queue nothing. Collections whose element type is a ValueType are
	 * split into member columns; all others store one value per row.
	 */
	@SuppressWarnings("squid:S1192")
	private void insertCollection(final HybrisId id, final Attribute attribute, final Collection<? extends Serializable> elements,
			final BatchCollector batchCollector)
	{
		if(log.isTraceEnabled())
		{
			log.trace("jdbc insertCollections : " + id.getTypeCode() + "." + attribute.getName() + " " + id + " cnt=" //
					+ (elements == null ? 0 : elements.size()));
		}

		if (CollectionUtils.isNotEmpty(elements))
		{
			final CollectionAttribute collectionAttribute = (CollectionAttribute) attribute;
			if (collectionAttribute.getElementType() instanceof ValueType)
			{
				insertValueTypeCollection(id, collectionAttribute, elements, batchCollector);
			}
			else
			{
				insertSingleValuedCollection(id, attribute, elements, batchCollector);
			}
		}

	}

	/**
	 * Each element becomes one row with parameters tenant, owner id string and element; HybrisId
	 * elements are stored as their string form, other elements are passed as they are.
	 */
	private void insertSingleValuedCollection(final HybrisId id, final Attribute attribute,
			final Collection<? extends Serializable> elements, final BatchCollector batchCollector)
	{

		final String sql = sqlBuilder.getCollectionInsert(attribute);

		for (final Serializable dstObject : elements)
		{
			batchCollector.addUpdate(sql, //
					tenantContextService.getCurrentTenant(), id.toString(), dstObject instanceof HybrisId ? dstObject.toString()
							: dstObject);
		}
	}

	/**
	 * The member values come first from the creator and the tenant and owner id are then put in
	 * front of them, so a value type with members [a, b] yields parameters [tenant, ownerId, a,
	 * b], matching the insert built for that value type.
	 */
	private void insertValueTypeCollection(final HybrisId id, final CollectionAttribute attribute,
			final Collection<? extends Serializable> elements, final BatchCollector batchCollector)
	{

		final ValueType valueType = (ValueType) attribute.getElementType();
		final String sql = sqlBuilder.getValueTypeCollectionInsert(attribute, valueType, deploymentService);

		for (final Serializable dstObject : elements)
		{
			final Object[] valueTypeMembers = valueTypeCreator.retrieveValueTypeValues(valueType.getTypeCode(), dstObject);

			final ArrayList<Object> args = new ArrayList<Object>(Arrays.asList(valueTypeMembers));
			args.add(0, tenantContextService.getCurrentTenant());
			args.add(1, id.toString());

			batchCollector.addUpdate(sql, args.toArray());
		}

	}

	/**
	 * Null or empty maps queue nothing. Each entry is written as one row in the order tenant,
	 * owner id, key columns, value columns; ValueType keys or values contribute one parameter per
	 * member, and HybrisId keys or values are stored as strings.
	 */
	private void insertMap(final HybrisId id, final Attribute attribute,
			final Map<? extends Serializable, ? extends Serializable> elements, final BatchCollector batchCollector)
	{

		if (log.isTraceEnabled())
		{
			log.trace("jdbc insertMap : " + id.getTypeCode() + "." + attribute.getName() + " " + id + " cnt=" //
					+ (elements == null ? 0 : elements.size()));
		}
		if (MapUtils.isNotEmpty(elements))
		{
			final MapAttribute mapAttribute = (MapAttribute) attribute;
			final AbstractTypeSystemType typeOfMapKey = mapAttribute.getKeyReference();
			final AbstractTypeSystemType typeOfMapValue = mapAttribute.getValueReference();
			final String idArg = id.toString();

			final String sql = sqlBuilder.getMapInsert(attribute, deploymentService);

			// For a key value type with two members and a plain String value, the parameters are
			// [tenant, ownerId, m1, m2, value], five in all.
			for (final Serializable keyElement : elements.keySet())
			{
				final ArrayList<Serializable> sqlParameterValues = new ArrayList<>();
				sqlParameterValues.add(tenantContextService.getCurrentTenant());
				sqlParameterValues.add(idArg);

				if (typeOfMapKey instanceof ValueType)
				{
					for (final Object member : valueTypeCreator.retrieveValueTypeValues(typeOfMapKey.getTypeCode(), keyElement))
					{
						sqlParameterValues.add((Serializable) member);
					}
				}
				else
				{
					sqlParameterValues.add(keyElement instanceof HybrisId ? keyElement.toString() : keyElement);
				}

				if (typeOfMapValue instanceof ValueType)
				{
					for (final Object member : valueTypeCreator.retrieveValueTypeValues(typeOfMapValue.getTypeCode(), elements
							.get(keyElement)))
					{
						sqlParameterValues.add((Serializable) member);
					}
				}
				else
				{
					sqlParameterValues.add(elements.get(keyElement) instanceof HybrisId ? elements.get(keyElement).toString()
							: elements.get(keyElement));
				}

				batchCollector.addUpdate(sql, sqlParameterValues.toArray());
			}
		}
	}


	/**
	 * A record belonging to another tenant is reported as absent by returning null rather than by
	 * throwing, so callers cannot tell a foreign id from a missing one.
	 */
	@Override
	public EntityRecord read(final HybrisId id, final Set<String> attributes, final Set<String> languages)
	{
		if (!tenantContextService.getCurrentTenant().equals(id.getTenant()))
		{
			return null;
		}

		return readAttributes(id, attributes, languages);
	}

	/**
	 * Looks up which owners reference the given element in the many-to-many table of the named
	 * attribute, binding the element id as a string and mapping each row back to a HybrisId.
	 */
	@Override
	public Collection<HybrisId> findCollectionOwnersByElementId(final String typeCode, final String attributeName,
			final HybrisId elementId)
	{
		final Attribute attr = typeSystem.getManagedObjectType(typeCode).getAttribute(attributeName);
		final String many2ManySelectByElementId = sqlBuilder.getMany2ManySelectByElementId(attr);

		if(log.isTraceEnabled()){
			log.trace("Find coll owners with sql: " + many2ManySelectByElementId + " | params " + elementId.toString());
		}

		return jdbcTemplate.query(many2ManySelectByElementId, new RowMapper4HybrisId(), new Object[]
		{ elementId.toString() });
	}

	/**
	 * Selects the primary key column where it equals the id string and reports whether at least
	 * one row came back; unlike read, no tenant comparison is made here.
	 */
	@Override
	public boolean exists(final HybrisId id)
	{
		final String typeCode = id.getTypeCode();
		final String tableName = deploymentService.getTableName(typeCode);
		final String primaryKeyColumnName = deploymentService.getIdColumnName(typeCode);

		final String sql = sqlBuilder.buildSelectWhereStatement(primaryKeyColumnName, tableName, primaryKeyColumnName);
		final List<HybrisId> resultList = jdbcTemplate.query(sql, new Object[]
		{ id.toString() }, new RowMapper4HybrisId());

		return (resultList != null && !resultList.isEmpty());
	}

	/**
	 * Runs a single UPDATE input through batchUpdate; the returned key is the one already carried
	 * by the record, not a newly generated one.
	 */
	@Override
	public HybrisId update(final EntityRecord values)
	{
		if (log.isTraceEnabled())
		{
			log.trace("jdbc updateEntityRecord : " + values.getTypeCode() + "|" + values.getKey());
		}

		final BatchUpdateInput input = new BatchUpdateInput(CrudEnum.UPDATE, values);
		batchUpdate(singletonList(input));
		return input.getResultId();
	}

	/**
	 * Localized values are deleted and re-inserted for the given locales only, in that order
	 * inside the same collector, so the insert does not collide with the old row; collections and
	 * maps follow their own change rules in updateCollection and updateMap.
	 */
	private HybrisId updateInternal(final EntityRecord values, final BatchCollector batchCollector)
	{
		final HybrisId existingEntityKey = values.getHybrisId();
		final PreparedWrite preparedWrite = new PreparedWrite(values, typeSystem, deploymentService,
				tenantContextService.getCurrentTenant());
		final EntityPersistence updater = getEntityPersistence(preparedWrite.getEntityType().getTypeCode());
		updater.updateEntityRecord(preparedWrite, batchCollector);

		deleteLocalizedAttributes(preparedWrite.getLocalizedAttributes(), existingEntityKey, batchCollector);
		insertLocalizedAttributes(preparedWrite.getLocalizedAttributes(), existingEntityKey, batchCollector);
		updateCollections(values, existingEntityKey, batchCollector);
		updateMaps(values, existingEntityKey, batchCollector);

		return existingEntityKey;

	}

	/**
	 * Queues one delete per localized attribute present in the record; localized attributes not in
	 * the record keep their stored values.
	 */
	private void deleteLocalizedAttributes(final List<LocalizedAttributeValueColumnHolder> localizedAttributeList,
			final HybrisId existingEntityKey, final BatchCollector batchCollector)
	{
		if (!localizedAttributeList.isEmpty())
		{
			for (final LocalizedAttributeValueColumnHolder localizedAttribute : localizedAttributeList)
			{
				deleteLocalizedAttribute(existingEntityKey, localizedAttribute, batchCollector);
			}
		}
	}

	private void updateCollections(final EntityRecord values, final HybrisId existingEntityKey, final BatchCollector batchCollector)
	{
		for (final Attribute attribute : typeSystem.getManagedObjectType(values.getTypeCode()).getCollections(values.getAttributeNames(),
				Boolean.TRUE, null))
		{
			@SuppressWarnings("unchecked")
			final Collection<? extends Serializable> value = (Collection) values.getAttribute(attribute.getName());

			updateCollection(existingEntityKey, attribute, value, batchCollector);
		}
	}

	private void updateMaps(final EntityRecord values, final HybrisId existingEntityKey, final BatchCollector batchCollector)
	{
		for (final Attribute attribute : typeSystem.getManagedObjectType(values.getTypeCode()).getMaps(values.getAttributeNames()))
		{
			@SuppressWarnings("unchecked")
			final Map<? extends Serializable, ? extends Serializable> value = (Map) values.getAttribute(attribute.getName());

			updateMap(existingEntityKey, attribute, value, batchCollector);
		}
	}

	/**
	 * Deletes from the type's table with no bound parameters, so no tenant value takes part in the
	 * statement; it runs immediately rather than through a batch.
	 */
	public void removeAll(final String typeCode)
	{
		jdbcTemplate.update(sqlBuilder.buildDeleteStatement(deploymentService.getTableName(typeCode)));
	}

	/**
	 * The record carries only the id; batchUpdate copies that id onto the input before queuing the
	 * delete.
	 */
	@Override
	public void delete(final HybrisId id)
	{
		log.trace("jdbc delete : {}", id);

		final BatchUpdateInput input = new BatchUpdateInput(CrudEnum.DELETE, new EntityRecord(id, null));
		batchUpdate(singletonList(input));
	}

	/**
	 * Queues the entity row delete, then all localized rows keyed by the id string in the shared
	 * localized table, then each collection and map table row owned by this id. For collections
	 * and maps it passes null where the write paths pass the record's attribute names.
	 */
	private void deleteInternal(final HybrisId id, final BatchCollector batchCollector)
	{
		log.trace("jdbc delete : {}", id);

		final String existingKey = id.toString();

		final EntityPersistence updater = getEntityPersistence(id.getTypeCode());
		updater.deleteEntityRecord(id, batchCollector);
		// delete localised if any
		final String sql = sqlBuilder.buildDeleteWhereStatement(localizedDeploymentService.getLocalizedKeyValueTableName(),
				"hybrisId");
		batchCollector.addUpdate(sql, existingKey);
		// delete many to many table entries
		for (final Attribute attribute : typeSystem.getManagedObjectType(id.getTypeCode()).getCollections(null, Boolean.TRUE, null))
		{
			deleteCollection(id, attribute, batchCollector);
		}
		//delete map table entries
		for (final Attribute attribute : typeSystem.getManagedObjectType(id.getTypeCode()).getMaps(null))
		{
			deleteMap(id, attribute, batchCollector);
		}
	}

	/**
	 * Runs the criteria query for ids first and then loads each record by id through the
	 * converter, so a page of n ids costs one search query plus the reads that converter performs
	 * for each id.
	 */
	@Override
	public List<EntityRecord> search(final Criteria criteria, final Set<String> attributes, final Set<String> languages,
			final Pageable pageInfos)
	{
		final List<EntityRecord> result = new ArrayList<>();

		// search the ids matching the criteria, then load each record by id
		final HybrisId2EntityRecordConverter converter = new HybrisId2EntityRecordConverter(this, attributes, languages);

		final List<HybrisId> hybrisIds = find(criteria, pageInfos);

		if(log.isTraceEnabled()) {
			log.trace("Number of hybrisIds retrieved is [" + hybrisIds.size() + "]");
		}

		for (final HybrisId id : hybrisIds)
		{
			result.add(converter.convert(id));
		}
		return result;
	}

	/**
	 * Find the HybrisId's matching the given search criteria.
	 *
	 * @param criteria
	 *           the query to execute, must not be <code>null</code>
	 * @param pageInfo
	 *           the pagination information, may be <code>null</code>
	 * @return the list of hybrisId's
	 */
	@SuppressWarnings("squid:S1166")
	private List<HybrisId> find(final Criteria criteria, final Pageable pageInfo)
	{
		// A new converter is built for each call because it holds the criteria, the current tenant
		// and the parameter list collected while the SQL is generated; getParameters must be read
		// after createSql.
		final CriteriaConverter converter = new CriteriaConverter(criteria, this.typeSystem, this.deploymentService,
				this.localizedDeploymentService, this.propertyDeploymentService, getDbName(), this.ddlGenerator.getDelimiterToken(),
				tenantContextService.getCurrentTenant(), this.propConfiguration);
		final String sql = converter.createSql(pageInfo);
		final Object[] parameters = converter.getParameters();

		if(log.isTraceEnabled()) {
			log.trace("Searching with sql: " + sql + " | params " + Arrays.toString(parameters));
		}
		return jdbcTemplate.query(sql, parameters, new RowMapper4HybrisId());
	}

	/**
	 * The order-by list of the caller's criteria is copied and emptied so the count query is
	 * generated without ordering, then restored afterwards; during the call the shared criteria
	 * object is temporarily changed.
	 */
	@Override
	public long getCount(final Criteria criteria)
	{
		final List<OrderBy> orderByList = new ArrayList<OrderBy>(criteria.getOrderBy());
		criteria.getOrderBy().clear();

		final CriteriaConverter converter = new CriteriaConverter(criteria, this.typeSystem, this.deploymentService,
				this.localizedDeploymentService, this.propertyDeploymentService, getDbName(), this.ddlGenerator.getDelimiterToken(),
				tenantContextService.getCurrentTenant(), this.propConfiguration);

		// The cast picks the Pageable overload of createSql with no paging, so the count covers
		// all matching rows, and the builder wraps that query in a count statement.
		final String sql = sqlBuilder.buildCountForQueryStatement(converter.createSql((Pageable)null));
		if (!orderByList.isEmpty())
		{
			criteria.getOrderBy().addAll(orderByList);
		}


		if(log.isTraceEnabled()){
			log.trace("Getting count with sql: " + sql);
		}

		return jdbcTemplate.queryForObject(sql, Long.class, converter.getParameters());
	}

	protected String tableName(final String typeCode)
	{
		return InheritanceUtil.getValidPersistenceName(typeCode, typeSystem);
	}

	/**
	 * When the entity row is found, localized values are merged into the same container, but only
	 * if localized attributes were requested, followed by collection and map values. A missing row
	 * or an empty container yields null.
	 */
	private EntityRecord readAttributes(final HybrisId id, final Set<String> attributeNames, final Set<String> languages)
	{
		final PreparedRead prep = new PreparedRead(typeSystem, deploymentService, id, attributeNames, languages);

		final EntityPersistence entityPersistence = getEntityPersistence(prep.getId().getTypeCode());
		final EntityRowContainer entityRowData = entityPersistence.loadEntityRecord(prep);

		if (entityRowData != null)
		{
			if (!prep.getLocalizedAttributes().isEmpty())
			{
				readLocalizedAttributes(id, prep, entityRowData);
			}
			retrieveCollectionAttributes(id, prep.getAttributeNames(), entityRowData);
			retrieveMapAttributes(id, attributeNames, entityRowData);
		}


		// The id column is filtered out of the returned attributes because the id is already
		// carried by the EntityRecord itself; Maps.filterKeys returns a live filtered view over
		// the container's map.
		return (entityRowData == null || entityRowData.isEmpty()) ? null : new EntityRecord(tenantContextService.getCurrentTenant(),
				id.getTypeCode(), id, Maps.filterKeys(entityRowData.getAttributeMap(),
						Predicates.not(Predicates.equalTo(deploymentService.getIdColumnName(id.getTypeCode())))));
	}

	/**
	 * Chooses the persistence implementation by the storage strategy configured for the type code,
	 * so different types may be stored in differently shaped tables.
	 */
	private EntityPersistence getEntityPersistence(final String typeCode)
	{
		return entityPersistences.get(propConfiguration.getStrategyByTypeCode(typeCode).name());
	}

	/**
	 * Sorts the requested localized attributes in place before building the SQL, so the generated
	 * statement is the same for the same attribute set.
	 */
	private void readLocalizedAttributes(final HybrisId id, final PreparedRead preparedAttributes, // NOPMD
			final EntityRowContainer entityRowData)
	{
		Collections.sort(preparedAttributes.getLocalizedAttributes());

		final List<String> jdbcParameters = new ArrayList<String>();
		jdbcParameters.add(id.toString());

		// jdbcParameters starts with the id string and is handed to getLocalizedSelect before
		// toArray is called; Java evaluates the arguments left to right, so any parameters the
		// builder appends are included in the array.
		jdbcTemplate.query(
				sqlBuilder.getLocalizedSelect(localizedDeploymentService, preparedAttributes.getLanguages(),
						preparedAttributes.getLocalizedAttributes(), jdbcParameters), jdbcParameters.toArray(),
				new RowMapper4LocalizedType(entityRowData));
	}

	private void retrieveCollectionAttributes(final HybrisId id, final Set<String> attributeNames, // NOPMD
			final EntityRowContainer entityRowData)
	{
		for (final Attribute attribute : typeSystem.getManagedObjectType(id.getTypeCode()).getCollections(attributeNames,
				Boolean.TRUE, null))
		{
			entityRowData.put(attribute.getName(), getCollectionAttribute(id, attribute));
		}
	}

	private void retrieveMapAttributes(final HybrisId id, final Set<String> attributeNames, // NOPMD
			final EntityRowContainer entityRowData)
	{

		for (final Attribute attribute : typeSystem.getManagedObjectType(id.getTypeCode()).getMaps(attributeNames))
		{
			entityRowData.put(attribute.getName(), (getMapAttribute(id, attribute)));
		}
	}

	/**
	 * Reads one collection attribute of the given owner straight from the database. Value-type
	 * elements are rebuilt from their member columns starting at column index 0; the other branch
	 * picks a mapper by element kind.
	 */
	private List<? extends Serializable> getCollectionAttribute(final HybrisId id, final Attribute attribute)
	{
		if (!attribute.isCollection())
		{
			throw new IllegalArgumentException("Attribute is not a Collection attribute");
		}

		final CollectionAttribute collectionAttribute = (CollectionAttribute) attribute;
		if (collectionAttribute.getElementType() instanceof ValueType)
		{
			final ValueType valueType = (ValueType) collectionAttribute.getElementType();

			final RowMapper<Serializable> objectMapper = new RowMapper4ValueTypeCollection(jdbcValueMapping, valueTypeCreator,
					valueType, 0);

			return jdbcTemplate.query(sqlBuilder.getValueTypeCollectionSelect(attribute, valueType, deploymentService),
					objectMapper, new Object[]
					{ id.toString() });
		}
		else
		{
			// Reference collections return HybrisId objects; updateCollection relies on this when
			// it compares the stored snapshot with the new elements.
			final boolean useRowMapper4HybrisId = attribute.isAnyReferenceCollection();

			final PrivateObjectMapper objectMapper = new PrivateObjectMapper(jdbcValueMapping);
			objectMapper.setCollectionAttribute(collectionAttribute);

			final RowMapper<? extends Serializable> rowMapper = useRowMapper4HybrisId ? new RowMapper4HybrisId() : objectMapper;

			return jdbcTemplate.query(sqlBuilder.getCollectionSelect(attribute), rowMapper, new Object[]
			{ id.toString() });
		}
	}

	/**
	 * The readers for keys and values are chosen independently, so a ValueType key may be combined
	 * with a plain value and the other way round; the row callback gathers all rows into one map
	 * returned by getResult.
	 */
	private Map<? extends Serializable, ? extends Serializable> getMapAttribute(final HybrisId id, final Attribute attribute)
	{
		if (!attribute.isMap())
		{
			throw new IllegalArgumentException("Attribute is not a Map attribute");
		}

		final MapAttribute mapAttribute = (MapAttribute) attribute;
		final AbstractTypeSystemType typeOfMapKey = mapAttribute.getKeyReference();
		final AbstractTypeSystemType typeOfMapValue = mapAttribute.getValueReference();
		final Class<?> keyClass = typeOfMapKey.getBackingClazz();
		final Class<?> valueClass = typeOfMapValue.getBackingClazz();

		MapRowReader keyReader;
		if (typeOfMapKey instanceof ValueType)
		{
			keyReader = new ValueTypeMapRowReader(valueTypeCreator, (ValueType) typeOfMapKey);
		}
		else
		{
			keyReader = new SingleValueMapRowReader(keyClass);
		}

		MapRowReader valueReader;
		if (typeOfMapValue instanceof ValueType)
		{
			valueReader = new ValueTypeMapRowReader(valueTypeCreator, (ValueType) typeOfMapValue);
		}
		else
		{
			valueReader = new SingleValueMapRowReader(valueClass);
		}

		final RowCallback4SingleMap rowCallback = new RowCallback4SingleMap(jdbcValueMapping, keyReader, valueReader);

		jdbcTemplate.query(sqlBuilder.getMapSelect(attribute, deploymentService), rowCallback, new Object[]
		{ id.toString() });

		return rowCallback.getResult();
	}


	/**
	 * Parameters are the id string and attribute name followed by language, country and variant
	 * for each locale; for two locales that gives 2 + 2 * 3 = 8 parameters, which must match the
	 * placeholders getLocalizedDelete builds for that holder.
	 */
	private void deleteLocalizedAttribute(final HybrisId existingEntityKey,
			final LocalizedAttributeValueColumnHolder localizedAttribute, final BatchCollector batchCollector)
	{

		final List<Object> params = new ArrayList<>();
		params.add(existingEntityKey.toString());
		params.add(localizedAttribute.getAttributeName());

		@SuppressWarnings("unchecked")
		final Set<Locale> locales = ((Map<Locale, Object>) localizedAttribute.getAttributeValue()).keySet();
		for (final Locale locale : locales)
		{
			params.add(locale.getLanguage());
			params.add(locale.getCountry());
			params.add(locale.getVariant());
		}
		batchCollector.addUpdate(sqlBuilder.getLocalizedDelete(localizedDeploymentService, localizedAttribute), params.toArray());
	}

	/**
	 * Queues one insert per locale entry; the statement setter carries id, type code, tenant,
	 * attribute name, locale and the value in its two forms.
	 */
	private void insertLocalizedAttribute(final String typeCode, final HybrisId existingEntityKey,
			final LocalizedAttributeValueColumnHolder localizedAttribute, final BatchCollector batchCollector)
	{
		final String localizedAttributeName = localizedAttribute.getAttributeName();
		@SuppressWarnings("unchecked")
		final Map<Locale, Object> localizedValueMap = (Map<Locale, Object>) localizedAttribute.getAttributeValue();

		final String insertSql = sqlBuilder.getLocalizedInsert(localizedDeploymentService);
		for (final Map.Entry<Locale, Object> singleLocaleValue : localizedValueMap.entrySet()) // NOPMD
		{
			final Locale locale = singleLocaleValue.getKey();
			final Object localizedValue = singleLocaleValue.getValue();

			final Serializable serializableValue;
			final String stringValue;
			// A null value sets both forms to null; a String is passed only in string form; any
			// other value is passed both as Serializable and as String.valueOf, so Integer 5
			// becomes 5 and "5".
			if (localizedValue == null)
			{
				serializableValue = null;
				stringValue = null;
			}
			else
			{
				if (localizedValue instanceof String)
				{
					serializableValue = null;
				}
				else
				{
					serializableValue = (Serializable) localizedValue;
				}
				stringValue = String.valueOf(localizedValue);
			}
			final LocalizedValuePreparedStatementSetter localizedValuePSS = new LocalizedValuePreparedStatementSetter(
					existingEntityKey.toString(), typeCode, tenantContextService.getCurrentTenant(), localizedAttributeName, locale,
					serializableValue, stringValue, jdbcValueMapping);
			batchCollector.addUpdate(insertSql, localizedValuePSS );
		}
	}


	/**
	 * A ChangeAware map that reports no change queues nothing. A changed map replaces the stored
	 * entries if marked overwrite, otherwise its entries are only added. A plain map always
	 * replaces them, and a null plain map just deletes because insertMap skips empty input.
	 */
	private void updateMap(final HybrisId id, final Attribute attribute,
			final Map<? extends Serializable, ? extends Serializable> elements, final BatchCollector batchCollector)
	{

		if (elements instanceof ChangeAware)
		{
			final ChangeAware ca = (ChangeAware) elements;
			if (ca.isChanged())
			{
				if (ca.isOverwrite())
				{
					deleteMap(id, attribute, batchCollector);
				}
				insertMap(id, attribute, elements, batchCollector);
			}
		}
		else
		{
			deleteMap(id, attribute, batchCollector);
			insertMap(id, attribute, elements, batchCollector);
		}
	}

	private void deleteMap(final HybrisId id, final Attribute attribute, final BatchCollector batchCollector)
	{
		final String sql = sqlBuilder.getMapDelete(attribute);

		if (log.isTraceEnabled())
		{
			log.trace("jdbc deleteMap : " + id.getTypeCode() + "." + attribute.getName() + " " + id + " sql: " + sql);
		}

		batchCollector.addUpdate(sql, id.toString());
	}

	/**
	 * Without ChangeAware information the collection is treated as changed and to be overwritten;
	 * an unchanged ChangeAware collection queues nothing.
	 */
	private void updateCollection(final HybrisId id, final Attribute attribute, final Collection<? extends Serializable> elements,
			final BatchCollector batchCollector)
	{
		boolean overwrite = true;
		boolean changed = true;

		if (elements instanceof ChangeAware)
		{
			final ChangeAware ca = (ChangeAware) elements;
			overwrite = ca.isOverwrite();
			changed = ca.isChanged();
		}

		if (changed)
		{
			// Reference collections are updated by difference against the stored rows and ignore
			// the overwrite flag. With a stored {A, B} and new {B, C}, A is deleted and C inserted
			// while B stays; an empty or null new collection deletes every row.
			if (attribute.isAnyReferenceCollection())
			{
				if (CollectionUtils.isEmpty(elements))
				{
					deleteCollection(id, attribute, batchCollector);
				}
				else
				{
					final Set<Serializable> toInsert = new HashSet<>(elements);

					// read persisted data
					final List<? extends Serializable> snapshot = getCollectionAttribute(id, attribute);

					if (!snapshot.isEmpty())
					{
						removeCollectionElements(id, attribute, toInsert, snapshot, batchCollector);
					}

					// final step, remove elements still present in snapshot out of list to insert
					toInsert.removeAll(snapshot);

					insertCollection(id, attribute, toInsert, batchCollector);
				}
			}
			else
			{
				// Non-reference collections are fully replaced when overwrite is set; otherwise
				// the given elements are appended to the stored ones.
				if (overwrite)
				{
					deleteCollection(id, attribute, batchCollector);
				}
				insertCollection(id, attribute, elements, batchCollector);
			}

		}
	}

	/**
	 * toRemove is snapshot minus the new elements; each removed element is deleted by owner id and
	 * its string form, one queued statement per element.
	 */
	private void removeCollectionElements(final HybrisId id, //
			final Attribute attribute, //
			final Set<Serializable> toInsert, //
			final List<? extends Serializable> snapshot, //
			final BatchCollector batchCollector)
	{
		// find elements to be removed
		final Set<Serializable> toRemove = new HashSet<>(snapshot);
		toRemove.removeAll(toInsert);

		if (!toRemove.isEmpty())
		{
			// remove collection elements
			final String srcId = id.toString();
			final String sql = sqlBuilder.getCollectionElementDelete(attribute) ;
			for (final Serializable element : toRemove)
			{
				batchCollector.addUpdate(sql , srcId, element.toString() );
			}
		}

	}

	/**
	 * Queues one delete of all rows owned by the id in this attribute's collection table.
	 */
	private void deleteCollection(final HybrisId id, final Attribute attribute, final BatchCollector batchCollector)
	{
		final String sql = sqlBuilder.getCollectionDelete(attribute);

		if (log.isTraceEnabled())
		{
			log.trace("jdbc deleteCollections : " + id.getTypeCode() + "." + attribute.getName() + " " + id + " SQL: " + sql);
		}

		batchCollector.addUpdate(sql, id.toString());
	}

	/**
	 * Reports false without throwing when the template or its data source is missing or no
	 * connection can be opened; a connection that was obtained is closed again by
	 * try-with-resources.
	 */
	@Override
	public boolean isAvailable()
	{
		if (getJdbcTemplate() == null || getJdbcTemplate().getDataSource() == null)
		{
			return false;
		}
		try (final Connection connection = getJdbcTemplate().getDataSource().getConnection())
		{
			return connection != null;
		}
		catch (final SQLException e)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Connection not available " + this.getClass() + " " + e.getMessage());
			}
			else if (log.isTraceEnabled())
			{
				log.trace("Connection not available " + this.getClass(), e);
			}
			return false;
		}

	}

	/**
	 * Probes with a select on the domain XML table; a BadSqlGrammarException is read as a schema
	 * that is not yet created, while any other data access exception propagates to the caller.
	 */
	@SuppressWarnings("squid:S1166")
	@Override
	public boolean isInitialized()
	{
		try
		{
			this.jdbcTemplate.queryForRowSet(this.sqlBuilder.getDomainXmlSelect());
		}
		catch (final BadSqlGrammarException exception)
		{
			return false;
		}
		return true;
	}

	/**
	 * Synchronized so that two callers in this instance cannot run table creation at the same
	 * time; the typeCodes set must not be null, and the elapsed time is logged.
	 */
	@Override
	public synchronized void initializeSystem(final Set<String> typeCodes)
	{
		Preconditions.checkArgument(typeCodes != null);

		final long start = System.currentTimeMillis();

		ddlGenerator.createTables(typeCodes);

		log.info(this.getClass().getSimpleName() + " initialized in: "
				+ DurationFormatUtils.formatDurationHMS(System.currentTimeMillis() - start));
	}

	@Override
	public void initializeTenants(final Set<String> tenants, final Set<String> typeCodes)
	{
		saveTenants(tenants);
	}

	/**
	 * For each tenant the existing tenant row is deleted before inserting, so running this again
	 * for the same tenant does not duplicate it; each statement runs on its own, outside any
	 * batch.
	 */
	private void saveTenants(final Set<String> tenants)
	{
		if (!ignoreTenant)
		{
			String deleteTenantSql = sqlBuilder.getTenantDelete();
			String insertTenantSql = sqlBuilder.getTenantInsert();
			for (String tenant : tenants)
			{
				jdbcTemplate.update(deleteTenantSql, tenant);
				jdbcTemplate.update(insertTenantSql, tenant);
			}
		}
	}

	@Override
	public String getRequiredSchemaChanges(final Set<String> typeCodes, final Set<String> tenants)
	{
		return ddlGenerator.getUpdateDdl(typeCodes);
	}

	@Override
	public void applyRequiredSchemaChanges(final Set<String> typeCodes, final Set<String> tenants)
	{
		ddlGenerator.updateTables(typeCodes);
	}

	@Override
	public List<TypeSystemChange> extendSchema(final TypeSystem previous, final List<TypeSystemChange> changes)
	{
		return ddlGenerator.extendSchemaSQL(typeSystem, changes, true);
	}



	@Override
	public String getExtendSchemaScript(final TypeSystem deployedTypeSystem, final List<TypeSystemChange> changes)
	{
		return ddlGenerator.getExtendSchemaSQL(typeSystem, changes);
	}

	@Override
	public List<TypeSystemChange> shrinkSchema(final TypeSystem previous, final List<TypeSystemChange> changes)
	{
		return ddlGenerator.shrinkSchemaSQL(previous, changes, true);
	}

	@Override
	public String getShrinkSchemaScript(final TypeSystem previous, final List<TypeSystemChange> changes)
	{
		return ddlGenerator.getShrinkSchemaSQL(previous, changes);
	}

	@Override
	public boolean supports(final EngineFeature feature)
	{
		return features.contains(feature);
	}

	@Override
	public boolean supports(final Operator operator)
	{
		return operators.contains(operator);
	}

	public String getDbName()
	{
		return dbName;
	}

	public void setKeyFactory(final HybrisIdFactory keyFactory) // NOPMD
	{
		this.keyFactory = keyFactory;
	}

	public void setDdlGenerator(final DdlGenerator ddlGenerator)
	{
		this.ddlGenerator = ddlGenerator;
	}

	public void setTenantContextService(final TenantContextService tenantContextService)
	{
		this.tenantContextService = tenantContextService;
	}

	/**
	 * The sequence row is keyed by tenant and sequence name joined with a pipe. A stored value of
	 * 0 or no row at all starts the sequence at 1. Otherwise the value advances by 1 + cacheSize,
	 * so with current 100 and cacheSize 20 the new value is 121.
	 */
	@Override
	@SuppressWarnings("squid:S1192")
	public long getNextNumber(final String tenantId, final String sequenceName, final int cacheSize)
	{
		final String name = tenantId + "|" + sequenceName;

		final long current = querySequenceCurrentValue(name);
		if (current == 0)
		{
			return initializeSequence(name, tenantId);
		}
		else
		{
			// The update only succeeds if the row still holds the value that was read, acting as
			// an optimistic compare-and-set; when another writer got there first no row matches
			// and 0 is returned instead of a number.
			if (jdbcTemplate.update(sqlBuilder.getSequenceUpdate(), current + 1 + cacheSize, name, current) == 1)
			{
				return current + 1 + cacheSize;
			}
			else
			{
				// another thread modified sequence in between
				return 0;
			}
		}
	}

	/**
	 * A missing row shows up as EmptyResultDataAccessException and is mapped to 0, the same value
	 * getNextNumber uses to mean not yet initialized.
	 */
	private long querySequenceCurrentValue(final String sequenceName)
	{
		long current;
		try
		{
			current = jdbcTemplate.queryForObject(sqlBuilder.getSequenceSelect(), Long.class, sequenceName);
		}
		catch (final EmptyResultDataAccessException e)
		{
			current = 0;
		}
		return current;
	}

	/**
	 * Inserts the row with value 1 and returns 1; a concurrent insert of the same name raises
	 * DuplicateKeyException, which is returned as 0, like a lost update.
	 */
	private long initializeSequence(final String sequenceName, final String tenantId)
	{
		try
		{
			if (jdbcTemplate.update(sqlBuilder.getSequenceInsert(), sequenceName, 1L, tenantId) == 1)
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
		catch (final DuplicateKeyException e)
		{
			// other thread/cluster inserted record in between
			return 0;
		}
	}

	@Override
	public String getSequenceProviderName()
	{
		return beanName;
	}

	@Override
	public void setBeanName(final String name)
	{
		this.beanName = name;
	}

	/**
	 * One collector gathers the statements for all inputs in list order, and every input gets its
	 * resulting id set on it. Nothing reaches the database until all inputs have been queued.
	 */
	public void batchUpdate(final List<BatchUpdateInput> inputs)
	{
		final BatchCollector batchCollector = batchCollectorFactory.createBatchCollector();
		for (final BatchUpdateInput input : inputs)
		{
			final CrudEnum crudEnum = input.getCrudEnum();
			final EntityRecord entityRecord = input.getEntityRecord();
			switch (crudEnum)
			{
				case CREATE:
					input.setHybrisId(createInternal(entityRecord, batchCollector));
					break;
				case UPDATE:
					input.setHybrisId(updateInternal(entityRecord, batchCollector));
					break;
				case DELETE:
					input.setHybrisId(entityRecord.getHybrisId());
					deleteInternal(entityRecord.getHybrisId(), batchCollector);
					break;
				// READ, and any other value, throws before the collector runs, so statements
				// already queued for earlier inputs in the list are never executed.
				case READ:
					throw new BatchUpdateViolationException("Unsupported crud operation: " + crudEnum);
				default:
					throw new BatchUpdateViolationException("Unsupported crud operation: " + crudEnum);
			}
		}

		// Duplicate keys raised while executing the collected statements are turned into the
		// kernel's PrimaryKeyViolationException, so callers of create, update and delete see the
		// same exception type.
		try {
			batchCollector.batchUpdate(jdbcTemplate);
		}
		catch (final DuplicateKeyException ex)
		{
			throw new PrimaryKeyViolationException(ex);
		}
	}

	JdbcTemplate getJdbcTemplate()
	{
		return jdbcTemplate;
	}

	public void setJdbcTemplate(final JdbcTemplate jdbcTemplate)
	{
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setSqlBuilder(final SqlBuilder sqlBuilder)
	{
		this.sqlBuilder = sqlBuilder;
	}

	public void setTypeSystem(final TypeSystem typeSystem)
	{
		Validate.notNull(typeSystem, "TypeSystem cannot be null");
		this.typeSystem = typeSystem;
	}

	@Required
	public void setValueTypeCreator(final ValueTypeCreator valueTypeCreator)
	{
		this.valueTypeCreator = valueTypeCreator;
	}

	protected DeploymentService getDeploymentService()
	{
		return deploymentService;
	}

	public void setDeploymentService(final DeploymentService deploymentService)
	{
		Validate.notNull(deploymentService, "DeploymentService cannot be null");
		this.deploymentService = deploymentService;
	}

	public void setJdbcValueMapping(final ValueMapper jdbcValueMapping)
	{
		Validate.notNull(jdbcValueMapping, "ValueMapper cannot be null");
		this.jdbcValueMapping = jdbcValueMapping;
	}

	public void setLocalizedDeploymentService(final LocalizedDeploymentService localizedDeploymentService)
	{
		Validate.notNull(localizedDeploymentService, "LocalizedDeploymentService cannot be null");
		this.localizedDeploymentService = localizedDeploymentService;
	}

	public void setPropertyDeploymentService(final PropertyDeploymentService propertyDeploymentService)
	{
		Validate.notNull(propertyDeploymentService, "PropertyDeploymentService cannot be null");
		this.propertyDeploymentService = propertyDeploymentService;
	}

	public void setBatchCollectorFactory(final BatchCollectorFactory batchCollectorFactory)
	{
		this.batchCollectorFactory = batchCollectorFactory;
	}

	public void setTransactionManager(final PlatformTransactionManager transactionManager)
	{
		this.transactionManager = transactionManager;
	}


	/**
	 * Only the configuration built by the builder is kept; the builder itself is not stored.
	 */
	public void setPropConfigurationBuilder(final PropertiesStorageStrategyConfigurationBuilder propConfigurationBuilder)
	{
		propConfiguration = propConfigurationBuilder.getConfiguration();

	}

	/**
	 * For each tenant, deletes that tenant's rows from each type table that has a deployed table
	 * name, from the shared localized table, and from every collection and map table, then removes
	 * its sequences and tenant row. The localized delete repeats once per type code.
	 */
	@Override
	public void removeTenants(final Set<String> tenants, final Set<String> typeCodes)
	{
		if (!ignoreTenant)
		{
			for (final String tenant : tenants)
			{
				for (final String typeCode : typeCodes)
				{
					final String tableName = deploymentService.getTableName(typeCode);
					if (tableName != null)
					{
						String sql = sqlBuilder.buildDeleteWhereStatement(tableName, "tenant");
						removeTenantDataFromTable(sql, tenant);

						sql = sqlBuilder.buildDeleteWhereStatement(localizedDeploymentService.getLocalizedKeyValueTableName(), "tenant");
						removeTenantDataFromTable(sql, tenant);

						for (final Attribute attribute : typeSystem.getManagedObjectType(typeCode).getCollections(null, Boolean.TRUE,
								null))
						{
							sql = sqlBuilder.buildDeleteWhereStatement(attribute.getPersistenceInfo().getName(), "tenant");
							removeTenantDataFromTable(sql, tenant);
						}

						for (final Attribute attribute : typeSystem.getManagedObjectType(typeCode).getMaps(null))
						{
							sql = sqlBuilder.buildDeleteWhereStatement(attribute.getPersistenceInfo().getName(), "tenant");
							removeTenantDataFromTable(sql, tenant);
						}
					}
				}

				// Sequences and the tenant row are removed once per tenant, after all its type
				// tables, and even when none of the type codes had a table.
				removeTenantDataFromTable(sqlBuilder.getAllSequencesDelete(), tenant);
				removeTenantDataFromTable(sqlBuilder.getTenantDelete(), tenant);
			}
		}
	}

	/**
	 * Each delete runs in its own transaction, so statements already committed for a tenant stay
	 * deleted if a later one in removeTenants fails.
	 */
	private void removeTenantDataFromTable(final String sql, final String tenant)
	{
		new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult()
		{

			@Override
			protected void doInTransactionWithoutResult(final TransactionStatus transactionStatus)
			{
				jdbcTemplate.update(sql, tenant);
			}
		});
	}

	@Override
	public void cleanSystem(final Set<String> typeCodes)
	{
		ddlGenerator.dropAllTables(typeCodes);
	}

	@Override
	public HybrisId generateKey(final String typeCode, final String currentTenant)
	{
		// Creates a key from an empty record that holds only tenant and type code, without storing
		// anything.
		return keyFactory.create(new EntityRecord(currentTenant, typeCode));
	}

	@Override
	public long count(final Query query)
	{
		return queryEngine.count(query);
	}

	/**
	 * Streams matching rows to the callback instead of collecting them. The projection holds
	 * either plain attributes only or a single collection or map attribute. Localized attributes
	 * are projected only when languages are given.
	 */
	@Override
	public void iterate(final Criteria criteria, final Set<String> attributeNames, final Set<String> languages,
			final EntityRecordCallback recordCallback)
	{
		final List<Attribute> attributes = new ArrayList<>();
		final List<String> languagesList = languages != null ? new ArrayList<>(languages) : Collections.<String>emptyList();
		final ManagedObjectType type = typeSystem.getManagedObjectType(criteria.getTypeCode());

		final QueryType queryType = checkAttributesForIterate(attributeNames, languages, attributes, type);

		final CriteriaConverter converter = new CriteriaConverter(criteria, this.typeSystem, this.deploymentService,
				this.localizedDeploymentService, this.propertyDeploymentService, getDbName(), this.ddlGenerator.getDelimiterToken(),
				tenantContextService.getCurrentTenant(), this.sqlBuilder, this.propConfiguration);

		final String sql = converter.createProjectionSql(attributes, languagesList);
		final Object[] parameters = converter.getParameters();

		// Collection and map rows are grouped per owner by their callbacks; flush is called after
		// the query so that the callback can still deliver what it holds after the last row.
		if (queryType == QueryType.COLLECTION_ATTRIBUTES)
		{
			final RowCallback4CollectionIterate callback = RowCallback4CollectionIterate.createCollectionRowCallbackHandler(
					criteria, (CollectionAttribute) attributes.get(0), recordCallback, jdbcValueMapping, valueTypeCreator);
			jdbcTemplate.query(sql, parameters, callback);
			callback.flush();
		}
		else if (queryType == QueryType.MAP_ATTRIBUTES)
		{
			final RowCallback4MapIterate callback = RowCallback4MapIterate.createMapCallback4Iterate(criteria,
					(MapAttribute) attributes.get(0), recordCallback, valueTypeCreator, jdbcValueMapping);
			jdbcTemplate.query(sql, parameters, callback);
			callback.flush();
		}
		else
		{
			jdbcTemplate.query(sql, parameters, createRowCallbackHandler(criteria, attributes, languagesList,
					recordCallback));
		}
	}

	/**
	 * Fills the caller's attributes list as an output and returns the query kind. Any number of
	 * plain attributes may be combined, but a collection or map must be the only attribute; null
	 * or empty names mean plain.
	 */
	private QueryType checkAttributesForIterate(final Set<String> attributeNames, final Set<String> languages,
			final List<Attribute> attributes, final ManagedObjectType type)
	{
		QueryType queryType = null;
		if (attributeNames != null && !attributeNames.isEmpty())
		{
			for (final String attrName : attributeNames)
			{
				final Attribute attribute = type.getAttribute(attrName);
				// A localized attribute is left out of the projection when no languages are given,
				// yet it still counts as a plain attribute in the kind checks below.
				if (!attribute.getModifierInfo().isLocalized() || (languages != null && !languages.isEmpty()))
				{
					attributes.add(attribute);
				}
				QueryType attrType;
				if (attribute.isCollection())
				{
					attrType = QueryType.COLLECTION_ATTRIBUTES;
				}
				else if (attribute.isMap())
				{
					attrType = QueryType.MAP_ATTRIBUTES;
				}
				else
				{
					attrType = QueryType.PLAIN_ATTRIBUTES;
				}
				final String message = "Can iterate for plain attributes or only one collection or map attribute. Got attributes : ";

				// For names {title, tags} where tags is a collection, title sets PLAIN and tags
				// then finds queryType already set and throws; the reverse order throws too,
				// because a plain attribute after a collection fails the PLAIN check.
				switch (attrType)
				{
					case PLAIN_ATTRIBUTES:
						if (queryType == null || queryType == QueryType.PLAIN_ATTRIBUTES)
						{
							queryType = QueryType.PLAIN_ATTRIBUTES;
						}
						else
						{
							throw new InvalidCriteriaException(message + attributes);
						}
						break;
					case COLLECTION_ATTRIBUTES:
					case MAP_ATTRIBUTES:
						if (queryType == null)
						{
							queryType = attrType;
						}
						else
						{
							throw new InvalidCriteriaException(message + attributes);
						}
						break;
				}
			}
		}
		else
		{
			queryType = QueryType.PLAIN_ATTRIBUTES;
		}
		return queryType;
	}

	/**
	 * Each row is mapped on its own with row number 1 and handed straight to the callback, so no
	 * list of records is built up in memory.
	 */
	private RowCallbackHandler createRowCallbackHandler(final Criteria criteria, final List<Attribute> attributes,
			final List<String> languagesList, final EntityRecordCallback recordCallback)
	{
		final RowMapper4Entity rowMapper = new RowMapper4Entity(criteria.getTypeCode(), criteria.getTenant(), deploymentService,
				jdbcValueMapping, attributes, languagesList);
		return rs -> recordCallback.processRecord(rowMapper.mapRow(rs, 1).getEntityRecord());
	}

	public Map<String, EntityPersistence> getEntityPersistences()
	{
		return entityPersistences;
	}

	public void setEntityPersistences(final Map<String, EntityPersistence> entityPersistences)
	{
		this.entityPersistences = entityPersistences;
	}

	public void setDefaultValuesService(final DefaultValuesService defaultValuesService)
	{
		this.defaultValuesService = defaultValuesService;
	}

	public void setQueryEngine(final QueryEngine queryEngine)
	{
		this.queryEngine = queryEngine;
	}

	@Override
	public Iterable<String> getJoinCodes(final Query query)
	{
		return queryEngine.getJoinCodes(query);
	}

	@Override
	public Iterable<EntityRecord> query(final Query query, final QueryProperties properties)
	{
		return queryEngine.query(query, properties);
	}

	/**
	 * The converter builds the SQL and its parameters with the current tenant and runs them as a
	 * single statement outside any batch; the returned int is the affected row count from the
	 * template.
	 */
	@Override
	public int updateByCriteria(final UpdateQuery query)
	{
		Preconditions.checkNotNull(query, "UpdateQuery cannot be null");
		final SqlUpdateQueryConverter queryConverter = new SqlUpdateQueryConverter(typeSystem, deploymentService,
				ddlGenerator.getDelimiterToken());

		final SqlUpdateQueryConverter.SqlParameters sqlParameters = queryConverter.build(query, tenantContextService.getCurrentTenant());
		return jdbcTemplate.update(sqlParameters.getSql(), sqlParameters.getParameters());
	}

	/**
	 * Marked required, so the Spring container expects this flag to be set explicitly rather than
	 * left at the field default.
	 */
	@Required
	public void setIgnoreTenant(final boolean ignoreTenant)
	{
		this.ignoreTenant = ignoreTenant;
	}

}
