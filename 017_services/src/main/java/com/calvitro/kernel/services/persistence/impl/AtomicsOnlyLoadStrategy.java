/*
 * Selects for eager loading only the atomic and value-type attributes of a type, read from the
 * injected type system. Every other attribute is left out of the set.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.services.persistence.LazyLoadAttributesStrategy;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Required;

public class AtomicsOnlyLoadStrategy implements LazyLoadAttributesStrategy {

    private TypeSystem typeSystem;

    @Override
    public Set<String> getAttributes(final String typeCode) {
        // Returns an empty set, never null, when no attribute qualifies, which the interface reads
        // as loading virtual flat-typed attributes.
        final Set<String> result = new HashSet<>();
        for (final Attribute attr : typeSystem.getManagedObjectType(typeCode).getAttributes()) {
            if (attr.isAtomicType() || attr.isValueType()) {
                result.add(attr.getName());
            }
        }
        return Collections.unmodifiableSet(result);
    }

    @Required
    public void setTypeSystem(final TypeSystem typeSystem) {
        this.typeSystem = typeSystem;
    }

}
