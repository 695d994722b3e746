/*
 * Extends the collection wrapper to List. Indexed inserts, removals and replacements are tracked,
 * and listeners are attached to or detached from the elements involved. Reads pass straight
 * through, and iterators and sublists are read-only views.
 */
package com.calvitro.kernel.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.collections.iterators.UnmodifiableListIterator;

public class ChangeAwareList<E> extends ChangeAwareCollection<E> implements List<E> {

    private static final long serialVersionUID = 4609006713712014219L;

    public ChangeAwareList(List<E> delegate, ChangeListener listener, boolean overwrite) {
        super(delegate, listener, overwrite);
    }

    public ChangeAwareList(List<E> delegate, ChangeListener listener) {
        super(delegate, listener);
    }

    @Override
    protected List<E> delegate() {
        return (List<E>) super.delegate();
    }

    @Override
    public void add(int index, E element) {
        startListening(element);
        // Inserting always changes the list, so the flag is set without checking a result.
        markChanged();
        delegate().add(index, element);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        startListening(collection);
        return markChangedOnTrue(delegate().addAll(index, collection));
    }

    @Override
    public E get(int index) {
        return delegate().get(index);
    }

    @Override
    public E remove(int index) {
        // get runs first, so an out-of-range index throws before anything is detached or marked;
        // asking for index 2 of a two-element list changes nothing.
        stopListening(delegate().get(index));
        markChanged();
        return delegate().remove(index);
    }

    public E set(int index, E element) {
        // The old element is detached and the new one attached; the list counts as changed even if
        // both are the same object.
        stopListening(delegate().get(index));
        startListening(element);
        markChanged();
        return delegate().set(index, element);
    }

    @Override
    public ListIterator<E> listIterator() {
        // ListIterator set, add and remove would bypass tracking, so the iterator is read-only.
        return UnmodifiableListIterator.decorate(delegate().listIterator());
    }

    @Override
    public ListIterator<E> listIterator(int index) {
         return UnmodifiableListIterator.decorate(delegate().listIterator(index));
    }

    @Override
    public int indexOf(Object object) {
        return delegate().indexOf(object);
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        return Collections.unmodifiableList(delegate().subList(fromIndex, toIndex));
    }

    @Override
    public int lastIndexOf(Object object) {
        return delegate().lastIndexOf(object);
    }
}
