/*
 * Persists a batch of managed objects in dependency order. The constructor wraps each object,
 * keeps part-of-only types in a side map, and records which changed attributes point at objects
 * that still lack an id. persist() must follow construction: it derives ids from natural keys,
 * repeatedly batch-saves wrappers whose references all have ids, saves the rest without optional
 * cyclic attributes and patches those in afterwards. Each save adds an event and counts toward
 * numberOfSaved, which must reach the number of wrapped objects or an exception lists the blocked
 * ones.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.KernelEventType;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceState;
import com.calvitro.kernel.persistence.BatchUpdateInput;
import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.persistence.PrimaryKeyUtils;
import com.calvitro.kernel.persistence.event.DefaultKernelEvent;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to handle cascading changes for a set of input objects.
 *
 */
class CascadingPersister
{
	private static final Logger LOG = LoggerFactory.getLogger(CascadingPersister.class);

	/**
	 * Incremented once per saved wrapper in afterSave and compared with changes.size() to detect
	 * objects that could never be saved.
	 */
	private int numberOfSaved;
	private final TypeSystem typeSystem;
	/**
	 * Wrappers for objects saved directly, keyed by reference so lookups do not depend on how a
	 * managed object's equals or hashCode behave.
	 */
	private final Map<GenericManagedObject, ModelWrapper> changes;
	/**
	 * Wrappers for part-of-only types; the save phases never iterate these, they are only
	 * consulted when another object references one, to pass its unresolved references on to that
	 * parent.
	 */
	private final Map<GenericManagedObject, ModelWrapper> partOfOnlyChanges;
	private final PersistenceService persistenceService;
	private final String currentTenant;
	private final TransitiveAttributeResolver transitiveAttributeResolver;
	/**
	 * Create and update events appended by afterSave in save order; the patch updates of
	 * saveExcluded add none.
	 */
	private final List<DefaultKernelEvent> events = new ArrayList<>();

	/**
	 * Wraps the managed objects to persist and collects their unresolved dependencies.
	 */
	public CascadingPersister(final Collection<GenericManagedObject> toPersist, final Set<HybrisId> toInsert,
			final PersistenceService persistenceService, final TypeSystem typeSystem, final String currentTenant,
			final TransitiveAttributeResolver transitiveAttributeResolver)
	{
		Preconditions.checkNotNull(toPersist);
		Preconditions.checkNotNull(toInsert);
		this.typeSystem = typeSystem;
		this.persistenceService = persistenceService;
		this.currentTenant = currentTenant;
		this.transitiveAttributeResolver = transitiveAttributeResolver;
		this.changes = new IdentityHashMap<>(toPersist.size());
		this.partOfOnlyChanges = new IdentityHashMap<>(toPersist.size());
		// Dependencies are checked only after every wrapper exists, because a part-of-only
		// reference is looked up in partOfOnlyChanges.
		createWrappers(toPersist, toInsert);
		checkDependencies();
	}

	/**
	 * Saves the entities and their dependencies
	 */
	public void persist()
	{
		// Runs first so objects with a natural key hold an id before any dependency is tested;
		// AttributeDependency checks the id live, so references to them already count as resolved.
		setNaturalKeys();
		saveResolvable();
		// Only wrappers still unsaved after saveResolvable reach here, that is those waiting on
		// some object without an id.
		saveCyclic();
		saveExcluded();
		// Any wrapper still unsaved at this point had an unresolved mandatory reference that no
		// pass could satisfy.
		assertNoCyclicMandatoryDependencies();
		cureHashCodesForMaps();
	}


	private void setNaturalKeys()
	{
		for (final ModelWrapper wrapper : changes.values())
		{
			final GenericManagedObject gmo = wrapper.getModel();
			final ManagedObjectType type = typeSystem.getManagedObjectType(gmo.getTypeCode());
			// Only objects without an id get a derived one, built by joining the natural key
			// values in declaration order; forceInsert keeps prepareSave choosing CREATE although
			// the id is now set.
			if ((!type.getNaturalPrimaryKey().isEmpty()) && (gmo.getId() == null))
			{
				final List<Object> pkValues = new ArrayList<>();
				for (final Attribute attr : type.getNaturalPrimaryKey())
				{
					pkValues.add(gmo.getAttribute(attr.getName()));
				}

				final HybrisId id = new HybrisId(currentTenant, gmo.getTypeCode(), PrimaryKeyUtils.join(pkValues.toArray()));
				wrapper.getModel().setId(id);
				wrapper.setForceInsert(true);
			}

		}
	}

	public List<DefaultKernelEvent> getEvents()
	{
		return events;
	}

	/**
	 * Each pass batch-saves every unsaved wrapper whose references all have ids, then afterSave
	 * resets created objects with records carrying their new ids, which can unblock others for the
	 * next pass. Example: new A references new B; pass 1 saves B, pass 2 saves A, pass 3 finds
	 * nothing and the loop ends.
	 */
	private void saveResolvable()
	{
		boolean progress;
		do
		{
			final List<ModelWrapper> wrappers = new ArrayList<>();
			final List<BatchUpdateInput> inputs = new ArrayList<>();
			progress = false;
			for (final ModelWrapper wrapper : changes.values())
			{
				if (!wrapper.isSaved() && !wrapper.hasUnresolvedDependencies())
				{
					wrappers.add(wrapper);
					inputs.add(prepareSave(wrapper, null)); // No excluded attributes
					// Marked before the batch runs so later passes skip it; setting progress
					// guarantees one more pass to pick up wrappers this batch unblocks.
					wrapper.setSaved(true);
					progress = true;
				}
			}
			if (!inputs.isEmpty())
			{
				// One batch per pass; afterSave pairs wrappers and inputs by position, so both
				// lists are filled in the same order.
				persistenceService.batchUpdate(inputs);
				afterSave(wrappers, inputs);
			}
		}
		while (progress);
	}


	/**
	 * For wrappers whose unresolved references are all on optional attributes: saves them without
	 * those attributes and remembers them as excluded. Repeats because each batch can give ids
	 * that clear mandatory references of other wrappers.
	 */
	private void saveCyclic()
	{
		boolean progress;
		do
		{
			final List<ModelWrapper> wrappers = new ArrayList<>();
			final List<BatchUpdateInput> inputs = new ArrayList<>();
			progress = false;
			for (final ModelWrapper wrapper : changes.values())
			{
				if (!wrapper.isSaved() && !wrapper.hasMandatoryUnresolvedDependencies())
				{
					// Attributes in optional cycles
					final Set<String> excluded = wrapper.getUnresolvedDependencies();
					wrappers.add(wrapper);
					inputs.add(prepareSave(wrapper, excluded));
					// Kept so saveExcluded can write these attributes once their targets have been
					// saved and carry ids.
					wrapper.setExcludedAttributes(excluded);
					wrapper.setSaved(true);
					progress = true;
				}
			}
			if (!inputs.isEmpty())
			{
				persistenceService.batchUpdate(inputs);
				afterSave(wrappers, inputs);
			}
		}
		while (progress);
	}


	/**
	 * Sends one UPDATE batch patching each wrapper's excluded attributes with their values from
	 * the original change map, and merges each patch into its model; these updates create no
	 * events and do not count toward numberOfSaved.
	 */
	private void saveExcluded()
	{
		final List<BatchUpdateInput> inputs = new ArrayList<>();
		for (final ModelWrapper wrapper : changes.values())
		{
			if (wrapper.hasExcludedAttributes())
			{
				final EntityRecordCreator creator = EntityRecordCreator.patchCreator(wrapper.getModel(),
						wrapper.getExcludedAttributeMap(), currentTenant, typeSystem);
				final EntityRecord record = creator.getEntityRecord();
				inputs.add(new BatchUpdateInput(CrudEnum.UPDATE, record));
				wrapper.getModel().merge(record);
			}
		}
		if (!inputs.isEmpty())
		{
			persistenceService.batchUpdate(inputs);
		}
	}

	private void assertNoCyclicMandatoryDependencies()
	{
		// A shortfall means some wrappers were never saved; the message lists each as
		// typeCode:[unresolved attribute names], for example Order:[customer],
		// Customer:[lastOrder].
		if (numberOfSaved != changes.size())
		{
			final StringBuilder stringBuilder = new StringBuilder();
			for (final ModelWrapper wrapper : changes.values())
			{
				if (!wrapper.isSaved())
				{
					if (stringBuilder.length() > 0)
					{
						stringBuilder.append(", ");
					}
					stringBuilder.append(wrapper.getModel().getTypeCode());
					stringBuilder.append(":");
					stringBuilder.append(wrapper.getUnresolvedDependencies());
				}
			}
			throw new IllegalArgumentException("Found unresolvable cyclic dependencies: " + stringBuilder);
		}
	}

	/**
	 * Looks at map-typed attributes of every saved object and rehashes those registered in
	 * checkModelDependencies as keyed by managed objects, whose keys only now have ids.
	 */
	private void cureHashCodesForMaps()
	{
		for (final Map.Entry<GenericManagedObject, ModelWrapper> change : changes.entrySet())
		{
			final GenericManagedObject model = change.getKey();
			final ManagedObjectType type = typeSystem.getManagedObjectType(model.getTypeCode());
			for (final Map.Entry<String, Object> modelAttribute : model.getCurrentRecord().getValuesMap().entrySet())
			{
				if (modelAttribute.getValue() instanceof Map)
				{
					// only check for maps
					if (type.getAttribute(modelAttribute.getKey()) != null && type.getAttribute(modelAttribute.getKey()).isMap())
					{
						cureMap(change.getValue(), modelAttribute.getKey(), model);
					}
				}
			}
		}
	}

	private void cureMap(final ModelWrapper modelWrapper, final String attributeName, final GenericManagedObject model)
	{
		// Uses the map instance recorded during dependency checking; a map attribute with no
		// managed-object key has no entry and is left untouched.
		final Map<Object, Object> value = modelWrapper.getManagedObjectKeyMaps().get(attributeName);
		if (value != null)
		{
			final Map<Object, Object> haleMap = new HashMap<>(value);
			// re-insert the entries so that keys are rehashed after they got their ids
			value.clear();
			value.putAll(haleMap);
			model.setCurrentPersistenceState(PersistenceState.PERSISTENT_CLEAN);
		}
	}

	/**
	 * CREATE when the object has no id or an insert was forced (natural key or listed in
	 * toInsert), otherwise UPDATE; excludedAttributes is null from saveResolvable and the optional
	 * cyclic attribute names from saveCyclic.
	 */
	private BatchUpdateInput prepareSave(final ModelWrapper wrapper, final Set<String> excludedAttributes)
	{
		if (wrapper.isInsert())
		{
			final EntityRecordCreator creator = EntityRecordCreator.insertCreator(wrapper.getModel(), currentTenant, typeSystem);
			return new BatchUpdateInput(CrudEnum.CREATE, creator.getEntityRecord(excludedAttributes));
		}
		else
		{
			final EntityRecordCreator creator = EntityRecordCreator.updateCreator(wrapper.getModel(), currentTenant, typeSystem);
			return new BatchUpdateInput(CrudEnum.UPDATE, creator.getEntityRecord(excludedAttributes));
		}
	}

	/**
	 * Tracked attributes are added after transitive ones, so for updates a tracked value replaces
	 * a transitive value of the same name.
	 */
	private Map<String, Object> resolveTransitiveAttributes(final EntityRecord current, final boolean forUpdate)
	{
		final Map<String, Object> result = new HashMap<>();
		result.putAll(transitiveAttributeResolver.resolveCurrentTransitiveAttributes(current));
		if (forUpdate)
		{
			result.putAll(transitiveAttributeResolver.resolveCurrentTrackedAttributes(current));
		}
		return result;
	}

	private Map<String, Object> resolveOriginalTransitiveAttributes(final EntityRecord previous)
	{
		final Map<String, Object> result = new HashMap<>();
		result.putAll(transitiveAttributeResolver.resolveOriginalTransitiveAttributes(previous));
		// always consider original tracked attributes as all current are fetched as well
		result.putAll(transitiveAttributeResolver.resolveOriginalTrackedAttributes(previous));
		return result;
	}

	/**
	 * Walks wrappers and inputs in step, reading the result id that batchUpdate left on each
	 * input. Creates rebuild the model from the sent values and new id; updates take over modified
	 * time and bump the version. Every wrapper then gets an event, is marked clean and counts
	 * toward numberOfSaved.
	 */
	private void afterSave(final List<ModelWrapper> wrappers, final List<BatchUpdateInput> savedInputs)
	{
		Preconditions.checkArgument(wrappers.size() == savedInputs.size(), "All input lists should have the same size!");
		final Iterator<BatchUpdateInput> itInputs = savedInputs.iterator();
		for (final ModelWrapper wrapper : wrappers)
		{
			final GenericManagedObject model = wrapper.getModel();
			final BatchUpdateInput input = itInputs.next();
			final HybrisId id = input.getResultId();
			if (input.getCrudEnum() == CrudEnum.CREATE)
			{
				final Map<String, Object> values = input.getEntityRecord().getValuesMap();
				final EntityRecord current = afterCreate(model, id, values);
				// Create events carry only current attributes; update events below also carry
				// those of the original record.
				events.add(new DefaultKernelEvent(model.getId(), KernelEventType.CREATE,
						resolveTransitiveAttributes(current, false), null));
				// Passes every attribute name of the record's type so attributes absent from the
				// created record are filled in on the model.
				model.populateMissingAttributes(typeSystem.getManagedObjectType(current.getTypeCode()).getAttributeNames());
			}
			else
			{
				// The modified time is taken from the record sent in the batch, so the model holds
				// the same value that was written.
				final Date updateTime = (Date) input.getEntityRecord().getAttribute(ManagedObject.MODIFIEDTIME.name());
				// Read before afterUpdate, which resets the model with its current record.
				final EntityRecord previous = model.getOriginalRecord();
				final EntityRecord current = afterUpdate(model, id, updateTime);
				events.add(new DefaultKernelEvent(model.getId(), KernelEventType.UPDATE,
						resolveTransitiveAttributes(current, true), resolveOriginalTransitiveAttributes(previous)));
			}
			model.setCurrentPersistenceState(PersistenceState.PERSISTENT_CLEAN);
			numberOfSaved++;
		}
	}

	private EntityRecord afterCreate(final GenericManagedObject model, final HybrisId id,
			final Map<String, Object> convertedValues)
	{
		// A create that produced no id is treated as a failure and reported with the model's type
		// code.
		Preconditions.checkState(id != null, "Unable to create id for managed object type " + model.getTypeCode());
		// The record's type code is taken from the new id rather than from the model.
		final EntityRecord record = new EntityRecord(currentTenant, id.getTypeCode(), id, convertedValues);
		model.reset(record);
		LOG.debug("Flush: created id: {}", id);
		return record;
	}

	private EntityRecord afterUpdate(final GenericManagedObject model, final HybrisId id, final Date updateTime)
	{
		LOG.debug("Flush: updated id:{}", id);
		model.setAttribute(ManagedObject.MODIFIEDTIME.name(), updateTime);
		// Modified time and version are set before the reset so both are part of the record the
		// model is reset to.
		incrementVersion(model);
		final EntityRecord currentRecord = model.getCurrentRecord();
		model.reset(currentRecord);
		return currentRecord;
	}

	/**
	 * Types without a version attribute are left unchanged; for a versioned type the current value
	 * must be present and is raised by one, for example 4 becomes 5, and a missing value throws
	 * naming the id and the attribute.
	 */
	private void incrementVersion(final GenericManagedObject model)
	{
		Long nextVersion = null;
		final Attribute versionAttribute = typeSystem.getManagedObjectType(model.getTypeCode()).getVersionAttribute();
		if (versionAttribute != null)
		{
			final Long currentVersion = (Long) model.getAttribute(versionAttribute.getName());
			if (currentVersion == null)
			{
				throw new IllegalArgumentException(
						"Version attribute expected but not passed to the update method. Type code: " + model.getId()
								+ ", attribute: " + versionAttribute.getName());
			}
			nextVersion = currentVersion + 1;
		}
		if (LOG.isTraceEnabled())
		{
			LOG.trace("updated version for " + model.getId() + " : " + nextVersion);
		}
		if (versionAttribute != null)
		{
			model.setAttribute(versionAttribute.getName(), nextVersion);
		}
	}

	/**
	 * An insert is forced only for objects that already have an id listed in toInsert; objects
	 * without an id become inserts through isInsert anyway. Part-of-only objects are kept out of
	 * changes, so the save phases never save them.
	 */
	private void createWrappers(final Collection<GenericManagedObject> toPersist, final Set<HybrisId> toInsert)
	{
		for (final GenericManagedObject model : toPersist)
		{
			final ManagedObjectType type = typeSystem.getManagedObjectType(model.getTypeCode());
			final boolean forceInsert = model.getId() != null && toInsert.contains(model.getId());
			final ModelWrapper wrapper = new ModelWrapper(model, type, model.getChanges(), forceInsert);
			if (wrapper.isPartOfOnly())
			{
				partOfOnlyChanges.put(model, wrapper);
			}
			else
			{
				changes.put(model, wrapper);
			}
		}
	}

	/**
	 * Only wrappers in changes are checked here; part-of-only wrappers are checked on demand when
	 * a parent references them.
	 */
	private void checkDependencies()
	{
		for (final ModelWrapper wrapper : changes.values())
		{
			checkModelDependencies(wrapper);
		}
	}

	/**
	 * Scans the change map for references to objects without an id: a single managed object, each
	 * element of an owned reference collection, and each managed-object key or value of a map
	 * attribute. Returns whether any recorded dependency is unresolved, which lets a part-of-only
	 * child report to its parent.
	 */
	private boolean checkModelDependencies(final ModelWrapper wrapper)
	{
		final ManagedObjectType type = wrapper.getType();
		for (final Map.Entry<String, Object> modelAttribute : wrapper.getModelChanges().entrySet())
		{
			if (modelAttribute.getValue() instanceof ManagedObject)
			{
				checkForUnresolvedDependency(wrapper, modelAttribute.getKey(), (ManagedObject) modelAttribute.getValue());
			}
			else if (modelAttribute.getValue() instanceof Collection
					&& type.getAttribute(modelAttribute.getKey()).isOwnedReferenceCollection())
			{
				// Collections whose attribute is not an owned reference collection are not scanned
				// at all.
				final Collection<ManagedObject> value = (Collection<ManagedObject>) modelAttribute.getValue();
				for (final ManagedObject dependency : value)
				{
					checkForUnresolvedDependency(wrapper, modelAttribute.getKey(), dependency);
				}
			}
			else if (modelAttribute.getValue() instanceof Map)
			{
				if (type.getAttribute(modelAttribute.getKey()) != null && type.getAttribute(modelAttribute.getKey()).isMap())
				{
					final Map<Object, Object> value = (Map<Object, Object>) modelAttribute.getValue();
					boolean isManagedObjectKey = false;
					for (final Map.Entry<Object, Object> dependency : value.entrySet())
					{
						if (dependency.getKey() instanceof ManagedObject)
						{
							isManagedObjectKey = true;
							checkForUnresolvedDependency(wrapper, modelAttribute.getKey(), (ManagedObject) dependency.getKey());
						}
						if (dependency.getValue() instanceof ManagedObject)
						{
							checkForUnresolvedDependency(wrapper, modelAttribute.getKey(), (ManagedObject) dependency.getValue());
						}
					}
					// Only maps with at least one managed-object key are remembered for rehashing;
					// maps holding managed objects only as values are not.
					if (isManagedObjectKey)
					{
						wrapper.getManagedObjectKeyMaps().put(modelAttribute.getKey(), value);
					}
				}
			}
		}
		return wrapper.hasUnresolvedDependencies();
	}

	/**
	 * A part-of-only reference links the parent to that object only when the object's own changes
	 * reference something without an id, and the object's own id then decides resolution. Other
	 * references count only when non-null and still without id; a null reference adds nothing.
	 */
	private void checkForUnresolvedDependency(final ModelWrapper parent, final String attributeName,
			final ManagedObject dependency)
	{
		if (ManagedObjectUtil.isPartOfOnly(dependency, typeSystem))
		{
			final GenericManagedObject genericManagedObject = ManagedObjectUtil.getGenericManagedObject(dependency);
			final ModelWrapper wrapper = partOfOnlyChanges.get(genericManagedObject);
			if (checkModelDependencies(wrapper))
			{
				parent.addDependency(attributeName, genericManagedObject);
			}
		}
		else if (dependency != null && dependency.getId() == null)
		{
			parent.addDependency(attributeName, ManagedObjectUtil.getGenericManagedObject(dependency));
		}
	}

	/**
	 * Per-object save state shared by the phases: the change map scanned for references, the
	 * dependencies found from it, the saved and force-insert flags, and the attributes deferred to
	 * saveExcluded.
	 */
	private final class ModelWrapper
	{
		private final GenericManagedObject model;
		private final ManagedObjectType type;
		private final Map<String, Object> modelChanges;
		private final List<AttributeDependency> dependencies;
		private Set<String> excludedAttributes;
		private boolean saved;
		private boolean forceInsert;
		private final Map<String, Map<Object, Object>> managedObjectKeyMaps;
		private final boolean isPartOfOnly;

		public ModelWrapper(final GenericManagedObject model, final ManagedObjectType type, final Map<String, Object> changes,
				final boolean forceInsert)
		{
			this.model = model;
			this.type = type;
			this.modelChanges = changes;
			this.forceInsert = forceInsert;
			this.managedObjectKeyMaps = new HashMap<>();
			this.dependencies = new ArrayList<>();
			this.isPartOfOnly = type.getPersistenceInfo().isPartOfOnly();
		}

		public void setForceInsert(final boolean forceInsert)
		{
			this.forceInsert = forceInsert;
		}

		public boolean hasUnresolvedDependencies()
		{
			if (dependencies != null)
			{
				for (final AttributeDependency dependency : dependencies)
				{
					if (dependency.isUnresolved())
					{
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Like hasUnresolvedDependencies but counts only attributes whose modifier info marks them
		 * mandatory; these are what keep a wrapper out of saveCyclic.
		 */
		public boolean hasMandatoryUnresolvedDependencies()
		{
			if (dependencies != null)
			{
				for (final AttributeDependency dependency : dependencies)
				{
					if (dependency.isUnresolved())
					{
						if (type.getAttribute(dependency.getAttributeName()).getModifierInfo().isMandatory())
						{
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Collects attribute names, so several unresolved elements of one collection attribute
		 * yield a single name.
		 */
		public Set<String> getUnresolvedDependencies()
		{
			final Set<String> result = new HashSet<>();
			for (final AttributeDependency dependency : dependencies)
			{
				if (dependency.isUnresolved())
				{
					result.add(dependency.getAttributeName());
				}
			}
			return result;
		}

		/**
		 * Forced inserts cover objects that already carry an id, either listed in toInsert or
		 * derived from a natural key.
		 */
		public boolean isInsert()
		{
			return model.getId() == null || forceInsert;
		}


		public void addDependency(final String attributeName, final GenericManagedObject model)
		{
			dependencies.add(new AttributeDependency(attributeName, model));
		}

		public GenericManagedObject getModel()
		{
			return model;
		}

		public boolean isSaved()
		{
			return saved;
		}

		public void setSaved(final boolean saved)
		{
			this.saved = saved;
		}

		public void setExcludedAttributes(final Set<String> excluded)
		{
			this.excludedAttributes = excluded;
		}

		public Map<String, Object> getModelChanges()
		{
			return modelChanges;
		}

		/**
		 * Values come from the change map captured at construction, not from the model's current
		 * state; returns null when nothing was excluded.
		 */
		public Map<String, Object> getExcludedAttributeMap()
		{
			if (CollectionUtils.isNotEmpty(excludedAttributes))
			{
				final Map<String, Object> result = new HashMap<>();
				for (final String attribute : excludedAttributes)
				{
					result.put(attribute, modelChanges.get(attribute));
				}
				return result;
			}
			return null;
		}

		public boolean hasExcludedAttributes()
		{
			return CollectionUtils.isNotEmpty(excludedAttributes);
		}

		public Map<String, Map<Object, Object>> getManagedObjectKeyMaps()
		{
			return managedObjectKeyMaps;
		}

		public ManagedObjectType getType()
		{
			return type;
		}

		public boolean isPartOfOnly()
		{
			return isPartOfOnly;
		}

		/**
		 * Resolution is evaluated live from the referenced object's id, so a dependency becomes
		 * resolved as soon as that object is saved, without any bookkeeping.
		 */
		private final class AttributeDependency
		{
			private final String attributeName;
			private final GenericManagedObject model;

			public AttributeDependency(final String attributeName, final GenericManagedObject model)
			{
				this.attributeName = attributeName;
				this.model = model;
			}

			public String getAttributeName()
			{
				return attributeName;
			}

			public boolean isUnresolved()
			{
				return model.getId() == null;
			}

		}
	}


}
