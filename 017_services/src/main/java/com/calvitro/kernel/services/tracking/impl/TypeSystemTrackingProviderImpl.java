/*
 * Derives tracking settings from the TypeSystem. The constructor walks every managed object type
 * once and records which attribute names are tracked, and the getters read that snapshot.
 * Transitive attributes are never reported.
 */
package com.calvitro.kernel.services.tracking.impl;

import com.google.common.collect.HashMultimap;
import com.calvitro.kernel.services.tracking.TrackingDefinitionProvider;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.Collections;
import java.util.Set;

public class TypeSystemTrackingProviderImpl implements TrackingDefinitionProvider {

    private final TypeSystem typeSystem;

    private final HashMultimap<String, String> trackedAttributes;

    public TypeSystemTrackingProviderImpl(final TypeSystem typeSystem) {
        this.typeSystem = typeSystem;
        this.trackedAttributes = collectTrackedTypeSystemAttributes();
    }


    @Override
    public Set<String> getTrackedTypeCodes() {
        return trackedAttributes.keySet();
    }

    @Override
    public Set<String> getTrackedAttributes(final String typeCode) {
        // Returns the multimap's live view, which is empty for an unknown type code.
        return trackedAttributes.get(typeCode);
    }

    @Override
    public Set<String> getTrackedTransitiveAttributes(final String typeCode) {
        return Collections.EMPTY_SET;
    }

    private HashMultimap<String, String> collectTrackedTypeSystemAttributes() {
        HashMultimap<String, String> result = HashMultimap.create();

        for (String typeCode : typeSystem.getManagedObjectTypeCodes()) {
            ManagedObjectType type = typeSystem.getManagedObjectType(typeCode);
            for (Attribute attribute : type.getAttributes()) {
                // A tracked type marks all of its attributes as tracked; otherwise each
                // attribute's own modifier decides. A type with no tracked attributes gets no key,
                // and that includes a tracked type that has no attributes.
                if (type.isTracked() || attribute.getModifierInfo().isTracked()) {
                    result.put(type.getTypeCode(), attribute.getName());
                }
            }
        }
        return result;

    }
}
