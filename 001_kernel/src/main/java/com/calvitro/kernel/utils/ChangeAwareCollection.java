/*
 * Wraps a collection so that each successful mutation sets a changed flag and notifies an optional
 * parent ChangeListener. Elements that are ChangePropagators get this wrapper as their listener
 * when added, and lose it when removed. A change inside such an element reaches modified, which
 * marks this collection and passes the signal up through a tree of nested wrappers. Iterators are
 * read-only, so every removal goes through the tracked methods. The flag stays set until untouch,
 * and overwrite is only stored and reported.
 */
package com.calvitro.kernel.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ForwardingCollection;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.collections.iterators.UnmodifiableIterator;

public class ChangeAwareCollection<E> extends ForwardingCollection<E> implements ChangeAware, Serializable, ChangeListener {

    private static final long serialVersionUID = -4615311374110398003L;

    private final Collection<E> delegate;

    private volatile boolean changed;

    /**
     * Transient, so after deserialization it is null and markChanged only sets the flag.
     */
    private final transient ChangeListener listener;

    private final boolean overwrite;

    public ChangeAwareCollection(Collection<E> delegate, ChangeListener listener, boolean overwrite) {
        Preconditions.checkArgument(delegate != null, "Unable to create wrapper on null list");
        this.delegate = delegate;
        this.listener = listener;
        this.overwrite = overwrite;
    }

    public ChangeAwareCollection(Collection<E> delegate, ChangeListener listener) {
        this(delegate, listener, true);
    }

    public ChangeAwareCollection(Collection<E> delegate) {
        this(delegate, null);
    }

    @Override
    protected Collection<E> delegate() {
        return delegate;
    }

    @Override
    public Iterator<E> iterator() {
        // The iterator is read-only because Iterator.remove would skip listener detaching and the
        // changed flag; it throws instead.
        return UnmodifiableIterator.decorate(super.iterator());
    }

    @Override
    public boolean add(E element) {
        // The listener is attached before the add, and it stays attached even when add returns
        // false, such as for a duplicate in a set.
        startListening(element);
        return markChangedOnTrue(super.add(element));
    }

    protected void startListening(Object element) {
        setListener(element, this);
    }

    protected void stopListening(Object element) {
        setListener(element, null);
    }

    private void setListener(Object element, ChangeListener listener) {
        if(element instanceof ChangePropagator) {
            ((ChangePropagator) element).setChangeListener(listener);
        }
    }

    private void setListener(Collection<?> collection, ChangeListener listener) {
        for(Object object : collection) {
            setListener(object, listener);
        }
    }

    protected void startListening(Collection<?> collection) {
        setListener(collection, this);
    }

    protected void stopListening(Collection<?> collection) {
        setListener(collection, null);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        startListening(collection);
        return markChangedOnTrue(super.addAll(collection));
    }

    @Override
    public boolean remove(Object object) {
        stopListening(object);
        return markChangedOnTrue(super.remove(object));
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        stopListening(collection);
        return markChangedOnTrue(super.removeAll(collection));
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        // Elements that will be dropped are found and detached first, because after retainAll they
        // are no longer in the delegate.
        for(E element : delegate()) {
            if(!collection.contains(element)) {
                stopListening(element);
            }
        }
        return markChangedOnTrue(super.retainAll(collection));
    }

    protected final boolean markChangedOnTrue(boolean b) {
        if(b) {
            markChanged();
        }
        return b;
    }

    protected final void markChanged() {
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
    public void clear() {
        // Listeners are detached before clearing, while the elements can still be reached; the
        // flag is set only if something is actually removed.
        setListener(delegate(), null);
        if (!isEmpty()) {
            markChanged();
        }
        super.clear();
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return delegate.equals(obj);
    }

    @Override
    public void touch() {
        markChanged();
    }

    @Override
    public Collection<E> unwrap() {
        return delegate;
    }

    @Override
    public void untouch() {
        changed = false;
    }

    @Override
    public void modified() {
        // Called by a child element; touch marks this collection and forwards the signal to its
        // own listener.
        touch();
    }
}
