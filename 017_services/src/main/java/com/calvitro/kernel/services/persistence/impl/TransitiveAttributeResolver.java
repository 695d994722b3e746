/*
 * Builds attribute maps for an entity record: each map starts as a copy of the record's own values
 * and is then extended with the attributes the tracking registry lists for the record's type code.
 * Dotted paths are resolved by following references hop by hop through objects loaded from the
 * persistence manager, and the value at the last segment is stored under the full dotted name. A
 * Getter strategy decides whether values read from loaded objects come from their current or their
 * original state.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.exceptions.ManagedObjectNotFoundException;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.services.tracking.TrackingDefinitionRegistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TransitiveAttributeResolver
{

    private PersistenceManager persistenceManager;
    private TrackingDefinitionRegistry trackingDefinitionRegistry;

    /**
     * Prefers the value held in the object's original record and falls back to the current value
     * when that record lacks the attribute.
     */
    private final Getter originalValueGetter = new Getter()
    {
        @Override
        public Object get(final GenericManagedObject gmo, final String attributeName)
        {
            final EntityRecord originalRecord = gmo.getOriginalRecord();
            if (originalRecord.containsAttribute(attributeName))
            {
                return originalRecord.getAttribute(attributeName);
            }
            else
            {
                return gmo.getAttribute(attributeName); // avoiding another roundtrip to DB, it will be taken from current record
            }
        }

        @Override
        public HybrisId getReference(final GenericManagedObject gmo, final String attributeName)
        {
            // Same lookup order as get, but yields the raw reference id so the next hop can be
            // loaded by id.
            final EntityRecord originalRecord = gmo.getOriginalRecord();
            if (originalRecord.containsAttribute(attributeName))
            {
                return (HybrisId) originalRecord.getAttribute(attributeName);
            }
            else
            {
                gmo.getAttribute(attributeName); // avoiding another roundtrip to DB, it will be taken from current record
                return getReferenceId(gmo.getCurrentRecord(), attributeName);
            }
        }
    };

    /**
     * Reads from the object's current state only.
     */
    private final Getter currentValueGetter = new Getter()
    {
        @Override
        public Object get(final GenericManagedObject gmo, final String attributeName)
        {
            return gmo.getAttribute(attributeName);
        }

        @Override
        public HybrisId getReference(final GenericManagedObject gmo, final String attributeName)
        {
            gmo.getAttribute(attributeName); // avoiding another roundtrip to DB, it will be taken from current record
            return getReferenceId(gmo.getCurrentRecord(), attributeName);
        }
    };

    public Map<String, Object> resolveCurrentTransitiveAttributes(final EntityRecord record)
    {
        return getTransitiveAttributes(record, currentValueGetter);
    }

    /**
     * The original variants differ from the current ones only in the Getter, which affects values
     * read from loaded objects, never the values copied from the record itself.
     */
    public Map<String, Object> resolveOriginalTransitiveAttributes(final EntityRecord record)
    {
        return getTransitiveAttributes(record, originalValueGetter);
    }

    public Map<String, Object> resolveCurrentTrackedAttributes(final EntityRecord record)
    {
        return getTrackedAttributes(record, currentValueGetter);
    }

    public Map<String, Object> resolveOriginalTrackedAttributes(final EntityRecord record)
    {
        return getTrackedAttributes(record, originalValueGetter);
    }

    private Map<String, Object> getTransitiveAttributes(final EntityRecord record, final Getter getter)
    {
        // The registry is dereferenced on every resolve call, so it must be injected first.
        final Collection<String> attributes = trackingDefinitionRegistry.getTrackedTransitiveAttributes(record.getTypeCode());
        // Load factor 1 with this capacity fits the record's values plus one entry per tracked
        // attribute without rehashing.
        final Map<String, Object> ret = new HashMap<>(record.getValuesMap().size() + attributes.size(), 1F);
        // Values are copied first, so a resolved dotted path overwrites any value the record
        // already holds under the same name; undotted attributes are left as copied.
        ret.putAll(record.getValuesMap());
        for (final String attribute : attributes)
        {
            if (attribute.contains("."))
            {
                final String[] attr = attribute.split("\\.");
                // The first hop is always read from the passed record, whichever Getter is used.
                HybrisId id = getReferenceId(record, attr[0]);
                if (id == null)
                {
                    ret.put(attribute, null);
                    continue;
                }
                // Example for a.b.c: id is the record's a; at i = 1 that object is loaded and its
                // b reference becomes the next id; at i = 2 the next object is loaded and its c
                // value is stored under a.b.c. A missing reference or object stores null under the
                // full path and ends the walk.
                for (int i = 1; i < attr.length; i++)
                {
                    ManagedObject managed;
                    try
                    {
                        managed = persistenceManager.get(id);
                    }
                    catch (final ManagedObjectNotFoundException e)
                    {
                        // A lookup that throws not-found is handled like one that returns null.
                        managed = null;
                    }
                    if (managed == null)
                    {
                        ret.put(attribute, null);
                        break;
                    }
                    final GenericManagedObject gmo = ManagedObjectUtil.getGenericManagedObject(managed);
                    if (i == attr.length - 1)
                    {
                        ret.put(attribute, getter.get(gmo, attr[i]));
                    }
                    else
                    {
                        id = getter.getReference(gmo, attr[i]);
                        if (id == null)
                        {
                            ret.put(attribute, null);
                            break;
                        }

                    }
                }
            }
        }
        return ret;
    }

    private Map<String, Object> getTrackedAttributes(final EntityRecord record, final Getter getter)
    {
        final Collection<String> attributes = trackingDefinitionRegistry.getTrackedAttributes(record.getTypeCode());
        final Map<String, Object> ret = new HashMap<>(record.getValuesMap().size() + attributes.size(), 1F);
        ret.putAll(record.getValuesMap());
        for (final String attribute : attributes)
        {
            if (!attribute.contains("."))
            {
                // Only undotted attributes absent from the record trigger a load; a record without
                // an id cannot be loaded, and the ID attribute itself is skipped.
                if (!ret.containsKey(attribute) && record.getHybrisId() != null
                        && !attribute.equals(ManagedObject.ID.name()))
                {
                    // Unlike path resolution, a not-found exception from this lookup is not caught
                    // here.
                    final ManagedObject managed = persistenceManager.get(record.getHybrisId());
                    final GenericManagedObject gmo = ManagedObjectUtil.getGenericManagedObject(managed);
                    ret.put(attribute, getter.get(gmo, attribute));

                }
            }
        }
        return ret;
    }

    private HybrisId getReferenceId(final EntityRecord rec, final String attr)
    {
        // The raw value is cast, so a non-reference value at a path segment raises
        // ClassCastException, while null passes through and ends the path.
        return (HybrisId) rec.getAttribute(attr);
    }

    public void setPersistenceManager(final PersistenceManager persistenceManager)
    {
        this.persistenceManager = persistenceManager;
    }

    public void setTrackingDefinitionRegistry(final TrackingDefinitionRegistry trackingDefinitionRegistry)
    {
        this.trackingDefinitionRegistry = trackingDefinitionRegistry;
    }


    private interface Getter
    {
        Object get(GenericManagedObject gmo, String attribute);

        HybrisId getReference(GenericManagedObject gmo, String attribute);
    }
}
