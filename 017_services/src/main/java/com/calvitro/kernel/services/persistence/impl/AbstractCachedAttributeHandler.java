/*
 * Base for attribute handlers that keep a per-attribute value cache and a set of changed attribute
 * names. setAttribute records the name and caches the value, storing null as ObjectUtils.NULL so
 * that a cached null differs from a missing entry. reset drops cached values that are not
 * change-aware and clears the change set.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.utils.ChangeAware;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractCachedAttributeHandler {

    private final Set<String> changes = new HashSet<>();

    private final Map<Attribute, Object> cache = new HashMap<>();

    protected boolean isChanged(final String name, final Object value) {
        // A value counts as changed when its name was set directly, when it is change-aware and
        // reports a change, or when it is a managed object whose generic object reports one.
        return getChanges().contains(name) || (value instanceof ChangeAware && ((ChangeAware) value).isChanged())
                || (value instanceof ManagedObject && ManagedObjectUtil.getGenericManagedObject((ManagedObject) value).isChanged());
    }

    protected void reset() {
        final Iterator<Map.Entry<Attribute, Object>> iterator = getCache().entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<Attribute, Object> entry = iterator.next();
            if (entry.getValue() != null && !ChangeAware.class.isAssignableFrom(entry.getValue().getClass())) {
                iterator.remove();
            }
        }
        getChanges().clear();
    }

    protected final Set<String> getChanges() {
        return changes;
    }

    protected void updateCache(final Attribute value, final Object newValue) {
        getCache().put(value, newValue == null ? ObjectUtils.NULL : newValue);
    }

    protected Object getFromCache(final Attribute descriptor) {
        return getCache().get(descriptor);
    }

    protected Map<Attribute, Object> getCache() {
        return cache;
    }

    public void setAttribute(final Attribute descriptor, final Object val) {
        getChanges().add(descriptor.getName());
        updateCache(descriptor, val);
    }

}
