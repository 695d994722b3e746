/*
 * Names a domain extension and holds its domain resources; the name alone is its identity.
 */
package com.calvitro.kernel.utils;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

@ThreadSafe @Immutable
public class DomainExtension {

    private final String name;

    private final Collection<Resource> domainResources;

    public DomainExtension(String name, String path) {
        // A single path becomes a one-element collection holding a ClassPathResource.
        this(name, Collections.singleton((Resource) new ClassPathResource(path)));
    }

    public DomainExtension(String name, Collection<Resource> domainResources) {
        this.name = name;
        // A read-only view: callers cannot change it through the getter, but changes to the passed
        // collection still show through.
        this.domainResources = Collections.unmodifiableCollection(domainResources);
    }

    public String getName() {
        return name;
    }

    public Collection<Resource> getDomainResources() {
        return domainResources;
    }

    @Override
    public boolean equals(Object obj) {
        if(! (obj instanceof DomainExtension)) {
            return false;
        }
        // Only the name is compared, so two extensions with one name but different resources are
        // equal; hashCode follows the same rule.
        return name.equals(((DomainExtension) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
