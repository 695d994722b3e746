/*
 * Base for handlers that resolve collection attributes into managed objects and gather their
 * changes. attach must run first, because it supplies the persistence manager, persistence service
 * and listener used here, and detach clears them. Elements that are ids or entity records are
 * resolved through the persistence manager and wrapped in a change-aware collection reporting to
 * the listener. addChanges copies each changed cached entry into a change map.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.exceptions.ManagedObjectNotFoundException;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.utils.ChangeListener;
import com.calvitro.kernel.utils.CollectionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCollectionHandler extends AbstractCachedAttributeHandler {

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractCollectionHandler.class);

    private PersistenceManager persistenceManager;

    private PersistenceService persistenceService;

    private ChangeListener listener;

    protected ChangeListener getListener() {
        return listener;
    }

    public abstract Object getAttribute(Attribute descriptor, AttributesHolder attributesHolder);

    @Override
    protected Object getFromCache(final Attribute descriptor) {
        final Object val = getCache().get(descriptor);
        // Unlike the base, a key present with a null value also yields ObjectUtils.NULL, so a real
        // null means only a cache miss.
        return val == null && getCache().containsKey(descriptor) ? ObjectUtils.NULL : val;
    }

    protected PersistenceService getPersistenceService() {
        return persistenceService;
    }

    /**
     * The results are discarded, so the loop only runs getAttribute on each attribute, and nothing
     * happens when the holder has no id.
     */
    protected void loadAllCollections(final ManagedObjectType type, final AttributesHolder attributesHolder) {
        final HybrisId id = attributesHolder.getId();
        if (id != null) {
            final Collection<Attribute> attributes = type.getAttributes();
            for (final Attribute descriptor : attributes) {
                getAttribute(descriptor, attributesHolder);
            }
        }
    }

    protected void addChanges(final Map<String, Object> changes) {
        this.addChanges(changes, false);
    }

    protected void addChanges(final Map<String, Object> changes, final boolean skipNotOwned) {

        for (final Map.Entry<Attribute, Object> entry : getCache().entrySet()) {
            // Non-collection attributes are always included. A collection is skipped only when
            // skipNotOwned is true and it is not owned, so with skipNotOwned true a changed
            // non-owned collection is left out.
            final boolean includeOwned = !entry.getKey().isCollection() || !skipNotOwned || entry.getKey().isOwnedCollection();
            if (includeOwned && isChanged(entry.getKey().getName(), entry.getValue())) {
                // A cached ObjectUtils.NULL becomes a real null in the change map.
                changes.put(entry.getKey().getName(), entry.getValue() == ObjectUtils.NULL ? null : entry.getValue());
            }
        }
    }

    protected Collection<ManagedObject> convertToManagedObjects(final Collection<?> collection, final boolean set) {
        // A null input yields an empty change-aware collection.
        final Collection<ManagedObject> resultCollection = new ArrayList<ManagedObject>(collection == null ? 0 : collection.size());
        if (collection != null) {
            for (final Iterator<?> iterator = collection.iterator(); iterator.hasNext();) {
                final Object object = iterator.next();
                if (object instanceof HybrisId || object instanceof EntityRecord) {
                    final ManagedObject managedObject = getManagedObject(object);
                    // Elements whose object cannot be found resolve to null and are dropped, so
                    // the result may be shorter than the input.
                    if (managedObject != null) {
                        resultCollection.add(managedObject);
                    }
                } else if (object != ObjectUtils.NULL) {
                    throw new IllegalArgumentException("Unsupported collection element:" + object);
                }

            }
        }
        return CollectionFactory.createChangeAwareCollection(set, resultCollection, getListener());
    }

    /**
     * Resolves a HybrisId, or an EntityRecord through its id, via the persistence manager, which
     * must already be attached. A missing object is logged at debug level and yields null, and any
     * other value type throws ManagedObjectNotFoundException.
     */
    protected ManagedObject getManagedObject(final Object value) {
        ManagedObject result = null;
        if (value instanceof HybrisId || value instanceof EntityRecord) {
            // An entity record is resolved through its id.
            final HybrisId id = value instanceof EntityRecord ? ((EntityRecord) value).getHybrisId() : (HybrisId) value;
            try {
                result = persistenceManager.get(id);
            } catch (final ManagedObjectNotFoundException e) {
                final String reason = e.getMessage();
                if (reason!=null) {
                    LOG.debug("ManagedObject not found for HybrisId: " + value + " , reason: " + reason);
                }
                else {
                    LOG.debug("ManagedObject not found for HybrisId: " + value);
                }
            }
        } else {
            throw new ManagedObjectNotFoundException("ManagedObject not found for: " + value);
        }
            
        return result;
    }

    public void attach(final PersistenceManager persistenceManager, final PersistenceService persistenceService,
            final ChangeListener listener) {
        this.persistenceManager = persistenceManager;
        this.persistenceService = persistenceService;
        this.listener = listener;
    }

    public void detach() {
        this.persistenceManager = null;
        this.persistenceService = null;
        this.listener = null;
    }

    protected PersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

}
