/*
 * Selects for eager loading the attributes of a type that are atomic or primitive, references
 * (id-typed or foreign-key), or embedded (value types, or part-of-only non-collections). The
 * attributes are read from the injected type system.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.services.persistence.LazyLoadAttributesStrategy;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Required;

public class AtomicsAndReferencesLoadStrategy implements LazyLoadAttributesStrategy {

    private TypeSystem typeSystem;

    @Override
    public Set<String> getAttributes(final String typeCode) {
        // A null type code yields null, which the interface reads as all attributes lazy, and no
        // type lookup is made.
        if (typeCode == null) {
            return null;
        }
        final Set<String> result = new HashSet<>();
        for (final Attribute attr : typeSystem.getManagedObjectType(typeCode).getAttributes()) {
            if (isAtomic(attr) || isReference(attr) || isEmbeddedObject(attr)) {
                result.add(attr.getName());
            }
        }
        return Collections.unmodifiableSet(result);
    }

    private boolean isEmbeddedObject(final Attribute attr) {
        // A part-of-only attribute counts as embedded only when it is not a collection, while a
        // value type always does.
        return attr.isValueType() || (attr.isPartOfOnly() && !attr.isCollection());
    }

    private boolean isReference(final Attribute attr) {
        return attr.isHybrisIdType() || attr.isAnyForeignKey();
    }

    private boolean isAtomic(final Attribute attr) {
        return attr.isAtomicType() || attr.isPrimitive();
    }

    @Required
    public void setTypeSystem(final TypeSystem typeSystem) {
        this.typeSystem = typeSystem;
    }

}
