/*
 * Keeps grouped aggregate values (sums, counts, averages, minimums, maximums and distinct sets) of
 * managed objects in a live-data store, one set of stores per aggregation model declared on a POJO
 * class. Reads fetch records from the model's read store and turn them into POJOs through toPojo.
 * recalculateAggregation rebuilds a model from a grouped SQL query and hands the rows to
 * CalculateAggregation, and LiveDataSynchronizer brackets the run with start and stop, or cancel
 * on error. Kernel events for live models are applied on a timed executor under the event's
 * tenant. Tenant lifecycle events create or drop each model's read, job and archive stores.
 */
package com.calvitro.kernel.services.aggregation;

import ch.lambdaj.Lambda;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.AggregateOperator;
import com.calvitro.kernel.api.AggregationEvent;
import com.calvitro.kernel.api.AggregationService;
import com.calvitro.kernel.api.CriteriaQuery;
import com.calvitro.kernel.api.KernelEvent;
import com.calvitro.kernel.api.KernelEventAware;
import com.calvitro.kernel.api.KernelEventType;
import com.calvitro.kernel.api.KernelLifecycleEvent;
import com.calvitro.kernel.api.LiveAggregationEvent;
import com.calvitro.kernel.api.LiveData;
import com.calvitro.kernel.api.LiveDataDTO;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.TenantsCreatedEvent;
import com.calvitro.kernel.api.TenantsRemovingEvent;
import com.calvitro.kernel.api.annotations.KernelEventHandler;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.engine.jdbc.criteria.SqlQuery;
import com.calvitro.kernel.engine.jdbc.criteria.SqlQueryConverter;
import com.calvitro.kernel.persistence.ValueTypeCreator;
import com.calvitro.kernel.persistence.criteria.AggregateAttribute;
import com.calvitro.kernel.persistence.criteria.QueryAttribute;
import com.calvitro.kernel.services.persistence.impl.TransitiveAttributeResolver;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.utils.TimeoutThreadPoolExecutor;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.hamcrest.Matchers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.core.convert.ConversionException;
import org.springframework.core.convert.ConversionService;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.ReflectionUtils;

/**
 * Receives tenant lifecycle events through ApplicationListener and batches of kernel events
 * through the KernelEventHandler method, and serves aggregate reads through AggregationService.
 */
public class DefaultAggregationService implements AggregationService, ApplicationContextAware,
    ApplicationListener<KernelLifecycleEvent>, KernelEventAware
{
	private static final Logger log = LoggerFactory.getLogger(DefaultAggregationService.class);

	private static final String DOT = ".";
	private long waitForArchive = 200L;

	private DefaultAggregationDiscovery aggregationDiscovery;
	private AggregationPojoScanner aggregationPojoScanner;
	private TypeSystem typeSystem;
	private PersistenceManager persistenceManager;
	private LiveData liveData;
	private LiveDataSynchronizer liveDataSynchronizer;
	private ConversionService conversionService;
	private ValueTypeCreator valueTypeCreator;
	private ApplicationContext applicationContext;
	private TransitiveAttributeResolver transitiveAttributeResolver;
	private TenantContextService tenantContextService;
	private TimeoutThreadPoolExecutor taskExecutor;
	/**
	 * Timeout handed to taskExecutor for every incremental event task; it stays 0 until
	 * setAggregationEventTimeoutMs is called.
	 */
	private long aggregationEventTimeoutMs;
	private CalculateAggregation calculateAggregation;

	private SqlQueryConverter sqlQueryConverter;
	private JdbcTemplate jdbcTemplate;


	@Override
	public <POJO> POJO getAggregate(final Class<POJO> pojoClass, final Object... group)
	{
		// The number of group keys in the model sets the exact argument count. With two groups,
		// getAggregate(Foo.class, "a") throws IllegalArgumentException before any store is read.
		final int groupSize = aggregationPojoScanner.getAggregationModel(pojoClass).getGroups().keySet().size();
		if (group.length != groupSize)
		{
			throw new IllegalArgumentException(
					"You need to provide all (" + groupSize + ") values for every group. Arguments provided: " + Arrays.toString(group));
		}
		final Collection<POJO> aggregates = getAggregates(pojoClass, group);
		// A group with no stored record still yields a POJO: its aggregate fields get zero or
		// empty defaults from createEmptyValue, and AVG fields get 0.
		if (aggregates.isEmpty())
		{
			LiveDataDTO dto = new LiveDataDTO();
			dto.setGroup(getStringGroup(group));
			dto.setAttributes(new HashMap<String, Object>());
			return toPojo(dto, pojoClass);
		}
		// checkArgument throws IllegalArgumentException when the group values match several
		// records.
		Preconditions.checkArgument(aggregates.size() == 1, "More than one aggregation found " + aggregates.size());
		return aggregates.iterator().next();
	}

	@Override
	public <POJO> Collection<POJO> getAggregates(final Class<POJO> pojoClass, final Object... group)
	{
		// Group values become strings before lookup, because createGroup writes string group keys.
		// Only the read store is queried.
		final String[] strGroup = getStringGroup(group);
		Collection<LiveDataDTO> dtos = liveData.getLiveData(getLiveDataNameForRead(pojoClass), strGroup);
		final Collection<POJO> pojos = new ArrayList<>();
		for (final LiveDataDTO liveDataDTO : dtos)
		{
			final POJO pojo = toPojo(liveDataDTO, pojoClass);
			pojos.add(pojo);
		}
		return pojos;
	}

	@Override
	public <POJO> void clearAggregates(final Class<POJO> pojoClass, final Object... group)
	{
		final SynchronizationInfo synchronizationInfo = getSynchronizationInfo(pojoClass);
		final String[] strGroup = getStringGroup(group);

		// The same group is cleared from all three stores that the synchronizer keeps for the
		// model: read, job and archive.
		liveData.clearLiveData(synchronizationInfo.getLiveDataNameForRead(), strGroup);
		liveData.clearLiveData(synchronizationInfo.getLiveDataNameForJob(), strGroup);
		liveData.clearLiveData(synchronizationInfo.getCollectionNameForArchive(), strGroup);
	}

	@Override
	public <POJO> CriteriaQuery<POJO> createCriteriaQuery(Class<POJO> pojoClass)
	{
		// The query captures the tenant that is current at creation time, not the tenant current
		// when it runs.
		return new LiveDataCriteriaQuery<>(this, liveData, pojoClass, persistenceManager, typeSystem,
				tenantContextService.getCurrentTenant());
	}

	@Override
	public void recalculateAggregation(final Class<?> pojoClass)
	{
		final AggregationModel model = aggregationPojoScanner.getAggregationModel(pojoClass);
		// This check runs before startSynchronization, so an unregistered class fails without
		// opening a synchronization run.
		Preconditions.checkArgument(model != null, "Aggregation model not registered for " + pojoClass.getCanonicalName());

		// Opens a synchronization run. It is closed below by stopSynchronization after the results
		// are stored, or by cancelSynchronization if any step throws.
		liveDataSynchronizer.startSynchronization(model.getName(), model.isLive());

		try
		{
			// A COUNT of id aliased "rowcount" is added to the select only when at least one
			// aggregate uses AVG, so each group row also carries its row count.
			boolean avgPresent = Lambda.exists(model.getAggregates(),
					Lambda.having(Lambda.on(Aggregate.class).getOperator(), Matchers.equalTo(AggregateOperator.AVG)));
			// Each aggregate column is aliased by its POJO field name and each group column by its
			// group field name. rowColumnType relies on these aliases to match row keys back to
			// field types.
			final Iterable<AggregateAttribute> select = Iterables.concat(
					Iterables.transform(model.getAggregates(), new Function<Aggregate, AggregateAttribute>()
					{
						@Nullable
						@Override
						public AggregateAttribute apply(final Aggregate agg)
						{
							return new AggregateAttribute(model.getTypeCode(), agg.getAttribute(), agg.getFieldName(),
									agg.getOperator());
						}
					}), Iterables
							.transform(model.getGroups().values(), new Function<AggregationGroup, AggregateAttribute>()
							{
								@Nullable
								@Override
								public AggregateAttribute apply(@Nullable final AggregationGroup groupBy)
								{
									return new AggregateAttribute(model.getTypeCode(), groupBy.getAttribute(),
											groupBy.getField().getName());
								}
							}),
					avgPresent ?
							Arrays.asList(
									new AggregateAttribute(model.getTypeCode(), "id", "rowcount", AggregateOperator.COUNT)) :
							ImmutableList.<AggregateAttribute> of());

			final Iterable<QueryAttribute> groupBy = Iterables
					.transform(model.getGroups().values(), new Function<AggregationGroup, QueryAttribute>()
					{
						@Nullable
						@Override
						public QueryAttribute apply(@Nullable final AggregationGroup groupBy)
						{
							return new QueryAttribute(model.getTypeCode(), groupBy.getAttribute());
						}
					});
			// The query is built for the current tenant and the model's type code, using the
			// select and group-by lists above.
			final SqlQueryConverter.SqlParameters sqlQuery = sqlQueryConverter
					.build(new SqlQuery(tenantContextService.getCurrentTenant(), model.getTypeCode(), null, null,
							ImmutableList.of(), select, groupBy, null, -1L, false));
			log.debug("performing aggregation sql:{}, params:{}  ...", sqlQuery.getSql(), sqlQuery.getParameters());
			final long ts = System.currentTimeMillis();

			// queryForList runs the SQL at once, but the two transforms are lazy views. Type
			// conversion happens only while storeAggregations iterates the rows, so a conversion
			// failure is raised there and reaches the catch below.
			final Iterable<Map<String, Object>> aggregates = Iterables
					.transform(jdbcTemplate.queryForList(sqlQuery.getSql(), sqlQuery.getParameters()),
							new Function<Map<String, Object>, Map<String, Object>>()
							{
								@Nullable
								@Override
								public Map<String, Object> apply(@Nullable final Map<String, Object> row)
								{
									return Maps.transformEntries(row, new Maps.EntryTransformer<String, Object, Object>()
									{
										@Override
										public Object transformEntry(@Nullable final String key, @Nullable final Object value)
										{
											// Columns with no matching aggregate or group field,
											// such as rowcount unless a field has that name, are
											// passed through unconverted.
											final Class type = rowColumnType(model, key);
											if (type == null)
											{
												return value;
											}
											return conversionService.convert(value, type);
										}
									});

								}
							});

			log.info("query execution tooks {} secs", (System.currentTimeMillis() - ts) / 1000.);
			final long ts2 = System.currentTimeMillis();
			// Results go to the job store, not the read store.
			calculateAggregation.storeAggregations(aggregates,
					getSynchronizationInfo(model.getPojo()).getLiveDataNameForJob(), model);

			log.info("storing aggregations tooks {} secs", (System.currentTimeMillis() - ts2) / 1000.);
			// Reached only when the query and storing both succeed.
			liveDataSynchronizer.stopSynchronization(model.getName());
		}
		catch (Exception e)
		{
			log.error("Error processing recalculation for class " + pojoClass.getCanonicalName(), e);
			liveDataSynchronizer.cancelSynchronization(model.getName());
		}
		// Sent after both success and failure, whenever the model asks for events.
		if (model.isSendEvent())
		{
			applicationContext
					.publishEvent(new AggregationEvent(tenantContextService.getCurrentTenant(), model.getName()));
		}
	}

	@Override
	public boolean isRecalculationEnabled()
	{
		// Always true; there is no switch to turn recalculation off.
		return true;
	}

	/**
	 * Finds the Java type of a result column by matching its key against aggregate field names
	 * first and then group field names. Returns null when neither matches.
	 */
	private Class rowColumnType(final AggregationModel model, final String key)
	{
		final Aggregate aggregate = Iterables.find(model.getAggregates(), new Predicate<Aggregate>()
		{
			@Override
			public boolean apply(@Nullable final Aggregate input)
			{
				return input.getField().getName().equals(key);
			}
		}, null);
		if (aggregate != null)
		{
			return aggregate.getField().getType();
		}
		final AggregationGroup group = Iterables.find(model.getGroups().values(), new Predicate<AggregationGroup>()
		{
			@Override
			public boolean apply(@Nullable AggregationGroup input)
			{
				return input.getField().getName().equals(key);
			}
		}, null);
		return group != null ? group.getField().getType() : null;
	}

	/**
	 * Collects the names of single-valued attributes and skips collection and map attributes.
	 */
	private Set<String> getAttributesToLoad(final ManagedObjectType type)
	{
		final Set<String> attributes = new HashSet<>();
		for (final Attribute attribute : type.getAttributes())
		{
			if (!attribute.isCollection() && !attribute.isMap())
			{
				attributes.add(attribute.getName());
			}
		}
		return attributes;
	}

	/**
	 * Each event is handled in its own try, so one failing event is logged and the rest of the
	 * batch is still processed.
	 */
	@KernelEventHandler
	public void onAllEvents(Collection<KernelEvent> events)
	{
		for (KernelEvent event : events)
		{
			try
			{
				this.onEvent(event);
			}
			catch (Exception e)
			{
				log.error("Error processing event " + event, e);
			}
		}
	}

	private void onEvent(KernelEvent event)
	{
		String typeCode = event.getHybrisId().getTypeCode();

		// Only models registered for the event's type code are touched. A type without models
		// produces no work.
		for (final AggregationModel model : aggregationPojoScanner.getAggregationModels(typeCode))
		{

			// Non-live models are skipped here and change only through recalculateAggregation.
			if (model.isLive())
			{
				if (log.isDebugEnabled())
				{
					log.debug("Processing aggregation " + model.getName() + " for type " + typeCode);
				}

				final SynchronizationInfo synchInfo = liveDataSynchronizer.getSynchronizationInfo(model.getName());

				// Events that the model's synchronization info marks obsolete for their timestamp
				// are dropped without scheduling a task.
				if (!synchInfo.isObsolete(event.getTimestamp()))
				{
					executeAggregationEvent(event, typeCode, model, synchInfo);
				}
				else
				{
					if (log.isDebugEnabled())
					{
						log.debug("Obsolete event rejected :" + event);
					}
				}
			}
		}
	}

	private void executeAggregationEvent(final KernelEvent event, final String typeCode, final AggregationModel model,
			final SynchronizationInfo synchInfo)
	{
		// The work runs on taskExecutor with the configured timeout and a descriptive label. The
		// event thread returns as soon as the task is handed over.
		taskExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The task runs under the tenant carried by the event's id, not under whatever
				// tenant context the executor thread holds.
				tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(event.getHybrisId().getTenant())
				{
					@Override
					public Void execute()
					{
						boolean fireEvent = false;
						final Map<Integer, AggregationGroup> groups = model.getGroups();
						final ManagedObjectType type = typeSystem.getManagedObjectType(typeCode);
						final String[] previousGroup = createGroup(type, groups, event.getPreviousValues());
						// For DELETE the current group reuses the previous group, so the removal
						// is applied to the group the object belonged to.
						final String[] currentGroup =
								event.getEventType() == KernelEventType.DELETE ? previousGroup : createGroup(type, groups, event.getCurrentValues());
						final Set<Aggregate> aggregates = model.getAggregates();

						// CREATE, DELETE and updates that keep the group apply one change. An
						// update that moves an object from group ["A"] to ["B"] takes the else
						// branch: a DELETE of the previous values from ["A"], then a CREATE of the
						// current values into ["B"].
						if (event.getEventType() == KernelEventType.CREATE || event.getEventType() == KernelEventType.DELETE
								|| Arrays.equals(currentGroup, previousGroup))
						{
							fireEvent |= aggregate(type, synchInfo, event.getTimestamp(), aggregates, currentGroup,
									event.getCurrentValues(), event.getPreviousValues(), event.getEventType());
						}
						else
						{
							// the group has changed: remove from the old group and add to the new one
							fireEvent |= aggregate(type, synchInfo, event.getTimestamp(), aggregates, previousGroup, null,
									event.getPreviousValues(), KernelEventType.DELETE);
							fireEvent |= aggregate(type, synchInfo, event.getTimestamp(), aggregates, currentGroup,
									event.getCurrentValues(), null, KernelEventType.CREATE);
						}

						// During a synchronized window, the pre-update values of an object last
						// modified before the synchronization timestamp are copied to the archive
						// store, keyed by the id's string form. The previous values must hold the
						// modified time as a Date.
						if (synchInfo.isSynchronized(event.getTimestamp()) && event.getEventType() == KernelEventType.UPDATE)
						{
							long previouslyModified = ((Date) event.getPreviousValues().get(ManagedObject.MODIFIEDTIME.name())).getTime();
							if (previouslyModified < synchInfo.getSynchTimestamp())
							{
								liveData.setKeyValues(synchInfo.getCollectionNameForArchive(), event.getHybrisId().toString(),
										event.getPreviousValues());
							}
						}

						// Published only when at least one read-store aggregate changed. A MAX or
						// MIN that does not move, for example, leaves fireEvent false.
						if (model.isSendEvent() && fireEvent)
						{

							applicationContext.publishEvent(
									new LiveAggregationEvent(event.getHybrisId().getTenant(), model.getName(), previousGroup,
											currentGroup));
						}
						return null;
					}

				});
			}

		}, aggregationEventTimeoutMs, "Aggregation for " + model.getName() + " of " + typeCode);

	}

	@Required
	public void setAggregationDiscovery(DefaultAggregationDiscovery aggregationDiscovery)
	{
		this.aggregationDiscovery = aggregationDiscovery;
	}

	@Required
	public void setTypeSystem(TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	@Required
	public void setPersistenceManager(PersistenceManager persistenceManager)
	{
		this.persistenceManager = persistenceManager;
	}

	@Required
	public void setLiveData(LiveData liveData)
	{
		this.liveData = liveData;
	}

	@Required
	public void setConversionService(ConversionService conversionService)
	{
		this.conversionService = conversionService;
	}

	@Required
	public void setLiveDataSynchronizer(LiveDataSynchronizer liveDataSynchronizer)
	{
		this.liveDataSynchronizer = liveDataSynchronizer;
	}

	@Required
	public void setWaitForArchive(long waitForArchive)
	{
		this.waitForArchive = waitForArchive;
	}

	/**
	 * Applies each aggregate to the read store, and also to the job store when the timestamp
	 * counts as synchronized. Only the read-store result decides whether an event is fired.
	 */
	private boolean aggregate(final ManagedObjectType type, final SynchronizationInfo synchInfo, final long timestamp,
			final Collection<Aggregate> aggregates, final String[] group, final Map<String, Object> current,
			final Map<String, Object> previous, final KernelEventType kernelEventType)
	{
		boolean fireEvent = false;
		for (final Aggregate aggregate : aggregates)
		{

			if (aggregate(type, aggregate, synchInfo.getLiveDataNameForRead(), group, current, previous, kernelEventType))
			{
				fireEvent = true;
			}

			if (synchInfo.isSynchronized(timestamp))
			{
				aggregate(type, aggregate, synchInfo.getLiveDataNameForJob(), group, current, previous, kernelEventType);
			}
		}
		return fireEvent;
	}

	private boolean aggregate(final ManagedObjectType type, final Aggregate aggregate, final String name,
			final String[] group, final Map<String, Object> current, final Map<String, Object> previous,
			final KernelEventType kernelEventType)
	{
		boolean fireEvent = false;
		final String aggregateField = aggregate.getFieldName();
		// The offset comes from dif and depends on the operator: a delta for SUM and AVG, plus or
		// minus one for COUNT, and a candidate value or null for MAX and MIN.
		final Number offset = dif(type, aggregate.getOperator(), aggregate.getAttribute(), current, previous, kernelEventType);
		switch (aggregate.getOperator())
		{
			case AVG:
				// AVG passes the count change together with the value delta. Creating an object
				// with value 5 passes count 1 and offset 5; an update from 5 to 8 passes count 0
				// and offset 3.
				final Long count = getCount(current, previous, kernelEventType);
				liveData.average(name, aggregateField, count, offset, group);
				fireEvent = true;
				break;
			// For COUNT the offset is already +1, -1 or 0 from getCount.
			case COUNT:
				liveData.increment(name, aggregateField, offset, group);
				fireEvent = true;
				break;
			case SUM:
				liveData.increment(name, aggregateField, offset, group);
				fireEvent = true;
				break;
			case MAX:
				// A null offset means the stored maximum cannot rise. On DELETE the stored maximum
				// is never lowered; only a warning is logged.
				if (offset != null)
				{
					if (kernelEventType == KernelEventType.DELETE)
					{
						log.warn("MAX aggregation on DELETE event is not supported");
					}
					else
					{
						liveData.maximum(name, aggregateField, offset.longValue(), group);
						fireEvent = true;
					}
				}

				break;
			case MIN:
				// Mirrors MAX: a null offset means no new minimum, and DELETE leaves the stored
				// minimum in place with a warning.
				if (offset != null)
				{
					if (kernelEventType == KernelEventType.DELETE)
					{
						log.warn("MIN aggregation on DELETE event is not supported");
					}
					else
					{
						liveData.minimum(name, aggregateField, offset.longValue(), group);
						fireEvent = true;
					}
				}

				break;
			case DISTINCT:
				// DISTINCT compares raw values instead of the numeric offset. Previous "x" and
				// current "y" remove "x" and add "y". Equal non-null values change nothing. A null
				// on one side only adds or only removes.
				Serializable curr = (Serializable) getAttributeValue(type, aggregate.getAttribute(), current, Object.class);
				Serializable prev = (Serializable) getAttributeValue(type, aggregate.getAttribute(), previous, Object.class);
				if (curr == null && prev == null)
				{
					break;
				}
				if (curr == null || (prev != null && !curr.equals(prev)))
				{
					liveData.removeDistinct(name, aggregateField, prev, group);
					fireEvent = true;
				}
				if (prev == null || (curr != null && !prev.equals(curr)))
				{
					liveData.addDistinct(name, aggregateField, curr, group);
					fireEvent = true;
				}
				break;
			default:
				throw new SystemException("Unsupported operator error : " + aggregate.getOperator());
		}
		return fireEvent;
	}

	private Long getCount(final Map<String, Object> current, final Map<String, Object> previous,
			final KernelEventType kernelEventType)
	{
		// Only the event type matters here; the value maps are ignored. CREATE gives 1, DELETE
		// gives -1 and UPDATE gives 0.
		switch (kernelEventType)
		{
			case CREATE:
				return 1l;
			case DELETE:
				return -1l;
			case UPDATE:
				return 0l;
			default:
				throw new SystemException("Unsupported KernelEventType error : " + kernelEventType);
		}
	}


	private String[] createGroup(final ManagedObjectType type, final Map<Integer, AggregationGroup> groups,
			final Map<String, Object> attributeValues)
	{
		// Group keys are used as 1-based positions, so a model with n groups must number them 1 to
		// n. A missing value is stored as the string "null", which toPojo turns back into null for
		// non-String fields.
		String[] group = new String[groups.size()];
		for (Map.Entry<Integer, AggregationGroup> entry : groups.entrySet())
		{
			String attrVal = getAttributeValue(type, entry.getValue().getAttribute(), attributeValues, String.class);
			group[entry.getKey() - 1] = attrVal == null ? "null" : attrVal.toString();
		}
		return group;
	}

	/**
	 * Looks the attribute up in three ways. It first takes a direct key in the map, then walks a
	 * dotted path through the type system, and then looks in a nested "yproperty" map. A null map
	 * or no match gives null.
	 */
	private <T> T getAttributeValue(final ManagedObjectType type, final String attributeName,
			final Map<String, Object> values, final Class<T> clazz)
	{
		T attribute = null;
		try
		{
			if (values != null)
			{
				if (values.containsKey(attributeName))
				{
					attribute = conversionService.convert(values.get(attributeName), clazz);
				}
				else
				{
					// The dotted path follows referenced types until it reaches an atomic or
					// value-type attribute. It reads that attribute from the map under the joined
					// path prefix and uses valueTypeCreator to pull out the sub-value named by the
					// next segment. For "price.amount" with price a value type, it reads
					// values["price"] and then extracts amount. A path that never reaches such an
					// attribute gives null.
					if (attributeName.contains(DOT))
					{
						ManagedObjectType managedObjectType = type;
						String[] attr = attributeName.split("\\.");
						for (int i = 0; i < attr.length; i++)
						{
							if (managedObjectType.getAttribute(attr[i]).isAtomicType() || managedObjectType.getAttribute(attr[i])
									.isValueType())
							{
								Object source = values.get(Joiner.on(DOT).join(Arrays.copyOf(attr, i + 1)));
								if (source != null && conversionService.canConvert(source.getClass(), clazz))
								{
									attribute = conversionService.convert(source, clazz);
								}
								if (attribute != null)
								{
									attribute = (T) valueTypeCreator
											.retrieveSingleValueTypeValue(managedObjectType.getAttribute(attr[i]).getClazz(),
													attr[i + 1], attribute);
								}

								return attribute;
							}
							else
							{
								managedObjectType = (ManagedObjectType) managedObjectType.getAttribute(attr[i]).getReferencedType();
							}
						}
					}
					else
					{
						// Names without a dot that are missing from the map are looked up only
						// inside the nested "yproperty" map, when one is present.
						if (values.containsKey("yproperty"))
						{
							final Object val = ((Map<String, Object>) values.get("yproperty")).get(attributeName);
							attribute = conversionService.convert(val, clazz);
						}
					}

				}
			}
		}
		catch (ClassCastException | ConversionException e)
		{
			String message = "Unable to convert to " + clazz.getName() + " attribute " + type.getTypeCode() + "." + attributeName;
			log.error(message, e);
			throw new SystemException(message, e);
		}
		return attribute;
	}

	/**
	 * @return the offset to apply to the aggregate for the given operator, or null if none is needed
	 */
	private Number dif(final ManagedObjectType type, final AggregateOperator operator, final String attribute,
			final Map<String, Object> current, final Map<String, Object> previous, final KernelEventType kernelEventType)
	{
		// Missing values count as 0 and non-numeric values count as 1. A SUM over a non-numeric
		// attribute therefore counts presence: setting it from null to "abc" gives an offset of 1.
		double prev = 0;
		double curr = 0;

		Object attributeVal = getAttributeValue(type, attribute, previous, Object.class);
		if (attributeVal != null)
		{
			prev = attributeVal instanceof Number ? ((Number) attributeVal).doubleValue() : 1;
		}

		attributeVal = getAttributeValue(type, attribute, current, Object.class);
		if (attributeVal != null)
		{
			curr = attributeVal instanceof Number ? ((Number) attributeVal).doubleValue() : 1;
		}
		switch (operator)
		{
			case AVG:
			case SUM:
				// A plain difference: an update from 3 to 7 gives 4, and a delete of 7 gives -7.
				return curr - prev;
			case COUNT:
				return getCount(current, previous, kernelEventType);
			case MAX:
				// With no previous map, as on CREATE, the current value is always the candidate.
				// With previous values, an update from 9 to 4 gives null, and one from 4 to 9
				// gives 9.
				if (previous != null && curr <= prev)
				{
					return null; //offset not needed because operator MAX and current value is not greater than previous value
				}
				return curr;
			case MIN:
				// With previous values, an update from 4 to 9 gives null, and one from 9 to 4
				// gives 4.
				if (previous != null && curr >= prev)
				{
					return null; //offset not needed because operator MIN and current value is not less than previous value
				}
				return curr;
			case DISTINCT:
				return 0l; //not a numeric type
			default:
				throw new SystemException("Unsupported operator error : " + operator);
		}
	}

	private void sleep(final long miliseconds)
	{
		try
		{
			Thread.sleep(miliseconds);
		}
		catch (InterruptedException e)
		{
			//Do nothing
		}
	}

	/**
	 * Name of the read store for the model registered for this POJO class.
	 */
	protected String getLiveDataNameForRead(final Class<?> clazz)
	{
		return getSynchronizationInfo(clazz).getLiveDataNameForRead();
	}

	private SynchronizationInfo getSynchronizationInfo(final Class<?> clazz)
	{
		return liveDataSynchronizer.getSynchronizationInfo(aggregationPojoScanner.getAggregationModel(clazz).getName());
	}

	/**
	 * Each group value is converted to a String by the conversion service, position by position.
	 */
	private String[] getStringGroup(final Object... group)
	{
		String[] strGroup = new String[group.length];
		for (int i = 0; i < group.length; i++)
		{
			strGroup[i] = conversionService.convert(group[i], String.class);
		}
		return strGroup;
	}


	/**
	 * Converts LiveDataDTO into a POJO.
	 *
	 * @param dto
	 * 		representation of record in LiveData
	 * @param pojoClass
	 * 		POJO class that is to be produced
	 * @param <POJO>
	 * 		POJO class that is to be produced
	 *
	 * @return populated POJO
	 */
	protected <POJO> POJO toPojo(final LiveDataDTO dto, final Class<POJO> pojoClass)
	{
		// The POJO class needs an accessible no-argument constructor, because newInstance fails
		// otherwise and the failure is wrapped in SystemException.
		final AggregationModel model = aggregationPojoScanner.getAggregationModel(pojoClass);
		Preconditions.checkArgument(model != null, "Aggregation class not registered " + pojoClass);
		final POJO pojo;
		try
		{
			pojo = pojoClass.newInstance();
		}
		catch (InstantiationException | IllegalAccessException e)
		{
			throw new SystemException("Cannot instantiate aggregation class " + pojoClass, e);
		}
		// Only as many group fields are filled as both the stored group and the model provide.
		final int length = Math.min(dto.getGroup() == null ? 0 : dto.getGroup().length,
				model.getGroups() == null ? 0 : model.getGroups().size());
		for (int i = 0; i < length; i++)
		{

			final Field field = model.getGroups().get(i + 1).getField();
			// The "null" placeholder from createGroup becomes a real null for non-String fields,
			// and the DTO's group array is updated in place. String fields keep the literal
			// "null".
			if ("null".equals(dto.getGroup()[i]) && !field.getType().equals(String.class))
			{
				dto.getGroup()[i] = null;
			}
			setFieldValue(pojo, field,
					conversionService.convert(dto.getGroup()[i], field.getType()));
		}
		for (final Aggregate aggregate : model.getAggregates())
		{
			final Field field = aggregate.getField();
			Object value;
			// AVG values are rebuilt as the field's floating-point type. A missing average becomes
			// 0.
			if (aggregate.getOperator() == AggregateOperator.AVG)
			{
				if (dto.getAttributes().get(field.getName()) != null)
				{
					value = createFloatingPointValue(field, ((Number) dto.getAttributes().get(field.getName())).doubleValue());
				}
				else
				{
					value = createFloatingPointValue(field, 0.);
				}
			}
			else
			{
				value = dto.getAttributes().get(field.getName());
			}
			// Numeric and collection fields with no stored value get a zero or empty default.
			// Other types stay null and are left unset.
			value = createEmptyValue(field, value);

			if (value != null)
			{
				setFieldValue(pojo, field, conversionService.convert(value, field.getType()));
			}
		}
		return pojo;
	}

	private void setFieldValue(Object pojo, Field field, Object value)
	{
		// Public non-final fields are written directly. All others need a bean property of the
		// same name, which commons BeanUtils sets and may convert along the way.
		if (Modifier.isPublic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()))
		{
			ReflectionUtils.setField(field, pojo, value);
		}
		else
		{
			PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(pojo.getClass(), field.getName());
			if (descriptor == null)
			{
				throw new SystemException(
						"Unable to set value '" + value + "' to field " + pojo.getClass() + "." + field.getName());
			}
			try
			{
				org.apache.commons.beanutils.BeanUtils.setProperty(pojo, field.getName(), value);
			}
			catch (IllegalAccessException | InvocationTargetException e)
			{
				throw new SystemException(
						"Unable to set value '" + value + "' to field " + pojo.getClass() + "." + field.getName(), e);
			}
		}
	}

	/**
	 * Only BigDecimal, Double and Float fields are accepted. Any other field type fails
	 * checkArgument with IllegalArgumentException.
	 */
	private Object createFloatingPointValue(final Field field, final double input)
	{
		Object value = null;
		if (BigDecimal.class.equals(field.getType()))
		{
			// new BigDecimal(double) keeps the double's exact binary value. For example, 0.1
			// becomes 0.1000000000000000055511151231257827021181583404541015625.
			value = new BigDecimal(input);
		}
		else if (Double.class.equals(field.getType()))
		{
			value = new Double(input);
		}
		else if (Float.class.equals(field.getType()))
		{
			value = new Float(input);
		}
		Preconditions.checkArgument(value != null, "Unable to set floating point number to field " + field);
		return value;
	}

	/**
	 * Gives zero for Long, Integer, BigDecimal, Double and Float, and an immutable empty list for
	 * any Collection type. A non-null value is returned unchanged.
	 */
	private Object createEmptyValue(final Field field, Object value)
	{
		if (value == null)
		{
			if (Long.class.equals(field.getType()))
			{
				value = 0l;
			}
			else if (Integer.class.equals(field.getType()))
			{
				value = 0;
			}
			else if (BigDecimal.class.equals(field.getType()))
			{
				value = BigDecimal.ZERO;
			}
			else if (Double.class.equals(field.getType()))
			{
				value = new Double(0);
			}
			else if (Float.class.equals(field.getType()))
			{
				value = new Float(0);
			}
			else if (Collection.class.isAssignableFrom(field.getType()))
			{
				value = Collections.emptyList();
			}
		}
		return value;
	}

	@Override
	public void onApplicationEvent(KernelLifecycleEvent event)
	{

		// Only events marked local are handled.
		if (event instanceof TenantsCreatedEvent && event.isLocal())
		{
			initializeLifeData(((TenantsCreatedEvent) event).getTenants());
		}
		else if (event instanceof TenantsRemovingEvent && event.isLocal())
		{
			dropLiveData(((TenantsRemovingEvent) event).getTenants());
		}
	}

	private void initializeLifeData(final Set<String> tenants)
	{
		// The store names are computed once and reused for every tenant.
		final Set<String> liveDataNames = getLiveDataNames();
		for (final String tenant : tenants)
		{
			log.debug("Initialize live data service for tenant {}.", tenant);
			tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenant)
			{
				@Override
				public Void execute()
				{
					liveData.initLiveData(liveDataNames);
					return null;
				}
			});
		}
	}

	private void dropLiveData(final Set<String> tenants)
	{
		final Set<String> liveDataNames = getLiveDataNames();
		// getLiveDataNames returns a new set on each call, so adding the synchronization-info
		// store here affects only this drop.
		liveDataNames.add("__synchronizationInfo");

		for (final String tenant : tenants)
		{
			log.debug("Drop live data service for tenant {}", tenant);
			tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenant)
			{
				@Override
				public Void execute()
				{
					for (String liveDataName : liveDataNames)
					{
						liveData.dropLiveData(liveDataName);
					}

					return null;
				}
			});
		}
	}

	private Set<String> getLiveDataNames()
	{
		final Set<String> liveDataNames = new HashSet<>();
		final Collection<AggregationModel> models = aggregationPojoScanner.getAllAggregationModels();
		for (AggregationModel aggregationModel : models)
		{
			// This SynchronizationInfo is built only to derive the model's read, job and archive
			// store names from its name.
			SynchronizationInfo synchInfo = new SynchronizationInfo(aggregationModel.getName(), 0L, 0L, 0);
			liveDataNames.add(synchInfo.getLiveDataNameForRead());
			liveDataNames.add(synchInfo.getLiveDataNameForJob());
			liveDataNames.add(synchInfo.getCollectionNameForArchive());
		}
		return liveDataNames;
	}

	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;
	}

	@Required
	public void setTransitiveAttributeResolver(TransitiveAttributeResolver transitiveAttributeResolver)
	{
		this.transitiveAttributeResolver = transitiveAttributeResolver;
	}

	@Required
	public void setTenantContextService(final TenantContextService tenantContextService)
	{
		this.tenantContextService = tenantContextService;
	}

	@Required
	public void setValueTypeCreator(ValueTypeCreator valueTypeCreator)
	{
		this.valueTypeCreator = valueTypeCreator;
	}

	@Required
	public void setTaskExecutor(final TimeoutThreadPoolExecutor taskExecutor)
	{
		this.taskExecutor = taskExecutor;
	}

	@Required
	public void setAggregationPojoScanner(final AggregationPojoScanner aggregationPojoScanner)
	{
		this.aggregationPojoScanner = aggregationPojoScanner;
	}

	@Required
	public void setCalculateAggregation(final CalculateAggregation calculateAggregation)
	{
		this.calculateAggregation = calculateAggregation;
	}

	public void setAggregationEventTimeoutMs(final long aggregationEventTimeoutMs)
	{
		this.aggregationEventTimeoutMs = aggregationEventTimeoutMs;
	}

	/**
	 * Returns every registered aggregation model straight from the scanner.
	 */
	protected Collection<AggregationModel> getAggregationModels()
	{
		return aggregationPojoScanner.getAllAggregationModels();
	}

	public void setSqlQueryConverter(final SqlQueryConverter sqlQueryConverter)
	{
		this.sqlQueryConverter = sqlQueryConverter;
	}

	public void setJdbcTemplate(final JdbcTemplate jdbcTemplate)
	{
		this.jdbcTemplate = jdbcTemplate;
	}
}
