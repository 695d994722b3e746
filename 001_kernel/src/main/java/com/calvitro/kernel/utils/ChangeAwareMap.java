/*
 * Wraps a map so that put, putAll, remove and clear set a changed flag and notify an optional
 * listener. Unlike the collection wrappers, it attaches no listeners to values, and overwrite
 * defaults to false.
 */
package com.calvitro.kernel.utils;

import com.google.common.collect.ForwardingMap;

import java.io.Serializable;
import java.util.Map;

public class ChangeAwareMap<K,V> extends ForwardingMap<K,V> implements ChangeAware, Serializable {

    private static final long serialVersionUID = -1684315886749944890L;

    private final Map<K,V> delegate;
    private volatile boolean changed;
    private final transient ChangeListener listener;
    private final boolean overwrite;

    public ChangeAwareMap(Map<K, V> delegate, ChangeListener listener) {
        this(delegate, listener, false);
    }

    public ChangeAwareMap(Map<K, V> delegate, ChangeListener changeListener, boolean overwrite) {
        this.delegate = delegate;
        this.listener = changeListener;
        this.overwrite = overwrite;
    }

    @Override
    protected Map<K, V> delegate() {
        return delegate;
    }

    @Override
    public V put(K key, V value) {
        V result = super.put(key, value);
        // Only a replacement with an equal value is not a change: putting 1 where 1 already sits
        // leaves the flag alone, while a new key returns null and sets it.
        if(result == null || !result.equals(value)) { markChanged(); }
        return result;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        super.putAll(map);
        // Marked unconditionally, even for an empty argument map.
        markChanged();
    }

    @Override
    public V remove(Object object) {
        V result = super.remove(object);
        // A null result means nothing was removed or the key held null; neither case marks the
        // map.
        if(result != null) { markChanged(); }
        return result;
    }

    @Override
    public void clear() {
        if (!isEmpty()) { markChanged(); }
        super.clear();
    }

    private void markChanged() {
        changed = true;
        if(listener != null) {
            listener.modified();
        }
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public boolean isOverwrite() {
        return overwrite;
    }

    @Override
    public void touch() {
        markChanged();
    }

    @Override
    public Map<K, V> unwrap() {
        return delegate;
    }

    @Override
    public void untouch() {
        changed = false;
    }
}
