/*
 * Set form of the change-aware collection; it only narrows the delegate type, a cast that holds
 * because both constructors take a Set, and it defaults overwrite to true.
 */
package com.calvitro.kernel.utils;

import java.util.Set;

public class ChangeAwareSet<E> extends ChangeAwareCollection<E> implements Set<E> {

    private static final long serialVersionUID = 1745177473590446471L;

    public ChangeAwareSet(Set<E> delegate, ChangeListener listener, boolean overwrite) {
        super(delegate, listener, overwrite);
    }

    public ChangeAwareSet(Set<E> delegate, ChangeListener listener) {
        super(delegate, listener);
    }

    @Override
    protected Set<E> delegate() {
        return (Set<E>) super.delegate();
    }
}
