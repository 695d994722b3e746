/*
 * Turns a GenericManagedObject's values into an EntityRecord for one tenant. getEntityRecord fixes
 * the steps: fetch the value map, run the prepare and validate hooks that subclasses override,
 * convert the values, then wrap them with tenant, type code and id. Conversion swaps referenced
 * objects for their ids, nests part-of-only values as records, rewrites map attributes key by key
 * and stores enum collections as names. Static factories choose the subclass for insert, update,
 * embedded or patch use. The ManagedObjectType is looked up once, when the creator is built.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class EntityRecordCreator
{

	private final GenericManagedObject model;
	private final String tenant;
	private final TypeSystem typeSystem;
	private final ManagedObjectType managedObjectType;

	EntityRecordCreator(final GenericManagedObject model, final String tenant, final TypeSystem typeSystem)
	{
		this.model = model;
		this.tenant = tenant;
		this.typeSystem = typeSystem;
		// Looked up by the model's type code at construction; getType returns this cached type.
		this.managedObjectType = typeSystem.getManagedObjectType(model.getTypeCode());
	}

	public static EntityRecordCreator insertCreator(final GenericManagedObject model, final String tenant,
			final TypeSystem typeSystem)
	{
		return new InsertEntityRecordCreator(model, tenant, typeSystem);
	}


	public static EntityRecordCreator updateCreator(final GenericManagedObject model, final String tenant,
			final TypeSystem typeSystem)
	{
		return new UpdateEntityRecordCreator(model, tenant, typeSystem);
	}

	public static EntityRecordCreator embeddedCreator(final GenericManagedObject model, final String tenant,
			final TypeSystem typeSystem)
	{
		return new EmbeddedEntityRecordCreator(model, tenant, typeSystem);
	}

	public static EntityRecordCreator patchCreator(final GenericManagedObject model, final Map<String, Object> values,
			final String tenant,
			final TypeSystem typeSystem)
	{
		return new PatchEntityRecordCreator(model, values, tenant, typeSystem);
	}

	public EntityRecord getEntityRecord()
	{
		// Same as passing an empty exclusion set: every value is converted.
		return getEntityRecord(Collections.emptySet());
	}

	public EntityRecord getEntityRecord(final Set<String> excludedAttributes)
	{
		final String typeCode = getTypeCode();
		final Map<String, Object> values = getValues();
		// Both hooks receive the same map, prepare runs before validate so validation sees what
		// prepare added, and both run before exclusions apply, so excluded attributes are still
		// validated.
		prepareValues(values);
		validateValues(values);
		final Map<String, Object> convertedValues = convertValues(typeCode, values, excludedAttributes);
		return createEntityRecord(getTenant(), typeCode, getId(), convertedValues);
	}

	protected String getTypeCode()
	{
		return model.getTypeCode();
	}

	protected Map<String, Object> getValues()
	{
		// By default the source is the model's change map; subclasses can supply a different map
		// here.
		return model.getChanges();
	}

	protected HybrisId getId()
	{
		return model.getId();
	}

	/**
	 * No-op by default; subclasses may fill or adjust the map in place before validation.
	 */
	protected void prepareValues(final Map<String, Object> values)
	{

	}

	/**
	 * No-op by default; subclasses throw to reject the map.
	 */
	protected void validateValues(final Map<String, Object> values)
	{

	}

	protected GenericManagedObject getModel()
	{
		return model;
	}

	protected String getTenant()
	{
		return tenant;
	}

	protected TypeSystem getTypeSystem()
	{
		return typeSystem;
	}

	protected ManagedObjectType getType()
	{
		return managedObjectType;
	}

	/**
	 * Returns null for a null map. Otherwise it builds a new map in which each entry is handled by
	 * the kind of its value and the attribute definition. Excluded keys are dropped, and
	 * collection values whose attribute fits none of the three collection kinds get no entry.
	 */
	private Map<String, Object> convertValues(final String typeCode, final Map<String, Object> values,
			final Set<String> excludedAttributes)
	{
		if (values == null)
		{
			return null;
		}
		final Map<String, Object> convertedValues = new HashMap<>();
		final ManagedObjectType type = getTypeSystem().getManagedObjectType(typeCode);
		for (final Map.Entry<String, Object> entry : values.entrySet())
		{
			// pre-check if attribute should be skipped
			if (excludedAttributes != null && excludedAttributes.contains(entry.getKey()))
			{
				continue;
			}
			final Attribute attribute = type.getAttribute(entry.getKey());
				// if relation to the managed object is part of a given model
			if (entry.getValue() instanceof ManagedObject)
			{
				// An object without an id is left out here, so for an ordinary reference with a
				// null id the key gets no entry at all.
				final HybrisId id = ((ManagedObject) entry.getValue()).getId();
				if (id != null)
				{
					convertedValues.put(entry.getKey(), id);
				}
				// For part-of-only attributes, the nested record built by the embedded creator
				// replaces any id put just above.
				if (attribute.isPartOfOnly())
				{
					final GenericManagedObject genericModelObject = ManagedObjectUtil
							.getGenericManagedObject(((ManagedObject) entry.getValue()));
					final EntityRecord embedded = EntityRecordCreator
							.embeddedCreator(genericModelObject, getTenant(), getTypeSystem()).getEntityRecord();
					convertedValues.put(entry.getKey(), embedded);
				}
			}
			else if (entry.getValue() instanceof Map && attribute != null && attribute.isMap())
			{
				// references in keys and values are stored by their ids
				final MapAttribute mapAttribute = (MapAttribute) attribute;

				final Collection<Object> refKeys = new ArrayList<>();
				final Collection<Object> refValues = new ArrayList<>();

				// Keys and values are gathered in two passes over the same map and paired by
				// position, which relies on keySet() and values() iterating in matching order. For
				// example, {productA=5} with a reference key type gives refKeys [idA] and
				// refValues [5], which become {idA=5}.
				if (mapAttribute.getKeyReference() instanceof ManagedObjectType)
				{
					final Collection<ManagedObject> keys = ((Map) entry.getValue()).keySet();
					for (final ManagedObject ref : keys)
					{
						refKeys.add(ref.getId());
					}
				}
				else
				{
					// its not a reference, but rather a simple key, so we can just keep it as it is
					refKeys.addAll(((Map) entry.getValue()).keySet());
				}

				if (mapAttribute.getValueReference() instanceof ManagedObjectType)
				{
					final Collection<?> value = ((Map) entry.getValue()).values();
					for (final Object ref : value)
					{
						// Values that are neither an id nor a ManagedObject, such as null, are
						// kept as they are, so the value list stays as long as the key list.
						if (ref instanceof HybrisId)
						{
							refValues.add(ref);
						}
						else if (ref instanceof ManagedObject)
						{
							refValues.add(((ManagedObject) ref).getId());
						}
						else
						{
							refValues.add(ref);
						}
					}
				}
				else
				{
					// its not a reference, but rather a simple value, so we can just keep it as it is
					refValues.addAll(((Map) entry.getValue()).values());
				}
				convertedValues.put(entry.getKey(), createMapFromTwoLists(refKeys, refValues));
			}
			else if (entry.getValue() instanceof Collection)
			{
				if (attribute.isPartOfOnly())
				{
					// Uses each element's current record directly instead of running the embedded
					// creator, so no mandatory check runs for collection elements.
					final Collection<EntityRecord> refValue = new ArrayList<>();
					final Collection<ManagedObject> value = (Collection<ManagedObject>) entry.getValue();
					for (final ManagedObject ref : value)
					{
						refValue.add(ManagedObjectUtil.getGenericManagedObject(ref).getCurrentRecord());
					}
					convertedValues.put(entry.getKey(), refValue);
				}
				else if (attribute.isOwnedReferenceCollection())
				{
					// Unsaved elements with a null id are skipped, so the list can be shorter than
					// the source. For example, [a(id1), b(null)] becomes [id1].
					final Collection<HybrisId> refValue = new ArrayList<>();
					final Collection<ManagedObject> value = (Collection<ManagedObject>) entry.getValue();
					for (final ManagedObject ref : value)
					{
						if (ref.getId() != null)
						{
							refValue.add(ref.getId());
						}
					}
					//attach refValue to abstract entity that is linked by given attribute
					convertedValues.put(entry.getKey(), refValue);
				}
				else if (attribute.isPrimitivePureCollection())
				{
					//if type of element in collection is enum, it has to be converted to string before inserting into db
					if (((CollectionAttribute) attribute).getElementType() instanceof EnumerationType)
					{
						// Enum elements are stored by name; for example, [RED, GREEN] becomes
						// ["RED", "GREEN"].
						convertedValues.put(entry.getKey(), convertEnumsToStrings((Collection) entry.getValue()));
					}
					else
					{
						convertedValues.put(entry.getKey(), entry.getValue());
					}
				}
			}
			else
			{
				// Scalars, nulls and anything not a ManagedObject, map or collection pass through
				// unchanged.
				convertedValues.put(entry.getKey(), entry.getValue());
			}

		}
		return convertedValues;
	}

	private Collection<String> convertEnumsToStrings(final Collection value)
	{
		// Keeps the set-or-list shape: a Set becomes a HashSet, which loses any order, and
		// anything else becomes an ArrayList. Non-enum elements go through String.valueOf, so a
		// null element becomes "null".
		final Collection<String> result = value instanceof Set ? new HashSet<>() : new ArrayList<>();
		for (final Object element : value)
		{
			result.add(element instanceof Enum ? ((Enum) element).name() : String.valueOf(element));
		}
		return result;
	}

	/**
	 * Pairs elements by position; a repeated key keeps the last value, so two key objects with the
	 * same id collapse into one entry. The lists from convertValues always have equal sizes, since
	 * both come from one map, and unequal sizes throw only after the shared prefix is copied.
	 */
	private Map<Object, Object> createMapFromTwoLists(final Collection<Object> keyCollection, final Collection<Object> valueCollection)
	{
		final Map<Object, Object> resultMap = new HashMap<>();
		final Iterator<Object> iterator1 = keyCollection.iterator();
		final Iterator<Object> iterator2 = valueCollection.iterator();

		// Iterate both iterators simultaneously
		while (iterator1.hasNext() && iterator2.hasNext())
		{
			resultMap.put(iterator1.next(), iterator2.next());
		}

		// Check if there are any remaining elements in either iterator
		if (iterator1.hasNext() || iterator2.hasNext())
		{
			throw new IllegalArgumentException("Different sizes of the collections!");
		}

		return resultMap;
	}

	private EntityRecord createEntityRecord(final String tenant, final String typeCode, HybrisId id,
			final Map<String, Object> values)
	{
		return new EntityRecord(tenant, typeCode, id, values);
	}

}
