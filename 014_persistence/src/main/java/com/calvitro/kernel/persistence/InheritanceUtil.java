package com.calvitro.kernel.persistence;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class for handling types inheritance.
 */
public final class InheritanceUtil {

    private InheritanceUtil() {
        // Private, and asserts when run with assertions enabled, so the utility is not meant to be
        // instantiated.
        assert false;
    }

    /**
     * Returns the persistence name for the specified object type. Throws an exception if the type has no persistence name.
     * 
     * @param typeCode typeCode for which to return the name to be used in persistence.
     * @param typeSystem TypeSystem
     * @return the managed object type persistence name
     */
    public static String getValidPersistenceName(final String typeCode, final TypeSystem typeSystem) {
        // Rejects a type without a persistence name with IllegalArgumentException;
        // getPersistenceName returns null instead.
        final String name = getPersistenceName(typeCode, typeSystem);
        // Guava fills typeCode into %s only when the check fails.
        Preconditions.checkArgument(name != null, "Querying abstract types without deployment is not supported. "
              + "If you need to query on %s define <persistence> on the abstract type.", typeCode);
        return name;
    }

    /**
     * Returns the persistence name for the specified object type, or <code>null</code> if none is defined.
     */
    public static String getPersistenceName(final String typeCode, final TypeSystem typeSystem) {
        // Null when the type defines no persistence name.
        return typeSystem.getManagedObjectType(typeCode).getPersistenceInfo().getName();
    }

    /**
     * Returns the persistence names for Types based on the type codes. If persistence name of a type is not available the type code would not be included in the returned Set.
     * 
     * @param typeCodes type codes of types that need to be queried
     * @param typeSystem TypeSystem
     * @return a set where each element is a <code>persistence name</code> of typeCode in the queried types.
     */
    public static Set<String> getPersistenceNames(final Set<String> typeCodes, final TypeSystem typeSystem) {
        Preconditions.checkArgument(typeCodes != null, "typeCodes cannot be null");
        final Set<String> result = new HashSet<>();
        for (final String typeCode : typeCodes) {
            // Types without a persistence name are dropped, so the result can be smaller than
            // typeCodes or even empty. Types sharing one name collapse into a single entry.
            final String typeName = getPersistenceName(typeCode, typeSystem);
            if (typeName != null) {
                result.add(typeName);
            }
        }
        return result;
    }

    /**
     * Returns the type codes to query for the given type code.
     * 
     * @param typeCode type code of the type that needs to be queried
     * @param withSubtypes flag wether subtypes should be taken into account.
     * @param typeSystem TypeSystem
     * @return a set containing typeCode and the type codes of its non-abstract subtypes (if withSubtypes==true). Never returns an empty set
     *         or <code>null</code>.
     */
    public static Set<String> getTypeCodesForQuery(final String typeCode, final boolean withSubtypes, final TypeSystem typeSystem) {
        Set<String> result = null;
        final ManagedObjectType type = typeSystem.getManagedObjectType(typeCode);

        // Without subtypes, or when no concrete subtype exists, the result is the requested code
        // alone, even for an abstract type. That singleton set is immutable.
        if (!withSubtypes || type.getAllSubTypesWithoutAbstract().isEmpty()) {
            result = Collections.singleton(typeCode);
        } else {
            // A mutable set of the type's own code plus every concrete subtype. For example, A
            // with concrete subtypes B and C gives {A, B, C}.
            result = new HashSet<>();
            result.add(type.getTypeCode());
            for (final ManagedObjectType subType : type.getAllSubTypesWithoutAbstract()) {
                result.add(subType.getTypeCode());
            }
        }

        return result;
    }
}
