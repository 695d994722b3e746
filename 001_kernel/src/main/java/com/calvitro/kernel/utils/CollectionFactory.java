/*
 * Static factories that choose a HashSet-backed ChangeAwareSet or an ArrayList-backed
 * ChangeAwareList by the set flag.
 */
package com.calvitro.kernel.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public final class CollectionFactory {

    private CollectionFactory() {
        // Not instantiable; with assertions enabled, even reflective construction fails.
        assert false;
    }

    public static <T> ChangeAwareCollection<T> createChangeAwareCollection(boolean set, ChangeListener listener, boolean overwrite) {
        if(set) {
            return new ChangeAwareSet<T>(new HashSet<T>(), listener, overwrite);
        }
        return new ChangeAwareList<T>(new ArrayList<T>(), listener, overwrite);

    }

    public static <T> ChangeAwareCollection<T> createChangeAwareCollection(boolean set, ChangeListener listener) {
        // These overloads default overwrite to false, while the wrapper constructors themselves
        // default it to true.
        return createChangeAwareCollection(set, listener, false);
    }

    public static <T> ChangeAwareCollection<T> createChangeAwareCollection(boolean set, Collection<T> initial, ChangeListener listener, boolean overwrite) {
        if(set) {
            // initial is copied, so duplicates collapse in the set case, and its elements get no
            // listener attached because the copy bypasses add.
            return new ChangeAwareSet<T>(new HashSet<T>(initial), listener, overwrite);
        }
        return new ChangeAwareList<T>(new ArrayList<T>(initial), listener, overwrite);
    }

    public static <T> ChangeAwareCollection<T> createChangeAwareCollection(boolean set, Collection<T> initial, ChangeListener listener) {
        return createChangeAwareCollection(set, initial, listener, false);
    }

    /**
     * Plain untracked collection, chosen by the same flag.
     */
    public static <T> Collection<T> createCollection(boolean set) {
        if(set) {
            return new HashSet<T>();
        }
        return new ArrayList<T>();
    }
}
