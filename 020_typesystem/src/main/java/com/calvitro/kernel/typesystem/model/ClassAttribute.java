/*
 * Single-valued attribute whose type is named by a type code. primitive is worked out at
 * construction from the code alone. reference stays null until updateReferences(Map) looks the
 * code up. getClazz, getFullClassName and the kind checks such as isAtomicType, isForeignKey and
 * isEnum all read that resolved reference.
 */
package com.calvitro.kernel.typesystem.model;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.builder.BuilderConstants;

import java.util.Map;

/**
 * Attribute referencing a single type, resolved by its type code.
 */
public class ClassAttribute extends Attribute {

    /**
     * The same code is also passed to the superclass as the type name.
     */
    private final String typeCode;
    private AbstractTypeSystemType reference;
    private final boolean primitive;


    public ClassAttribute(final String name, final String description, final String defaultValue, final AttributeModifier modifier, final AttributePersistence persistence,
                    final String typeCode) {
        this(name, description, defaultValue, modifier, persistence, typeCode, false);
    }


    public ClassAttribute(final String name, final String description, final String defaultValue, final AttributeModifier modifier, final AttributePersistence persistence,
                    final String typeCode, final boolean deprecated) {
        super(typeCode, name, description, defaultValue, modifier, persistence, deprecated);
        this.typeCode = typeCode;
        // Worked out from the code alone, so isPrimitive answers correctly even before the
        // reference is resolved.
        this.primitive = BuilderConstants.PRIMITIVE_ATOMIC_TYPE_MAPPING.containsKey(this.typeCode);
    }


    @Override
    public Class getClazz() {
        // Needs updateReferences to have run first, because reference is null until then.
        return reference.getClazz();
    }


    /**
     * Resolves the type code to an actual type.
     * 
     * @param referenceMap
     * @throws TypeSystemValidationException
     *            when the type code cannot be resolved to a type
     */
    @Override
    public void updateReferences(final Map<String, AbstractTypeSystemType> referenceMap) {
        // Looks the code up exactly. A missing code throws ATT_TYP_UNK, and building that message
        // calls getEnclosingType, so the eight-argument updateReferences must run first.
        this.reference = referenceMap.get(typeCode);
        if (this.reference == null) {
            throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_TYP_UNK, typeCode, this.getName(), this.getEnclosingType().getExtensionName());
        }
    }


    @Override
    public String getFullClassName() {
        return reference.getFullClassName();
    }


    @Override
    public boolean isPrimitive() {
        return primitive;
    }


    @Override
    public AbstractTypeSystemType getReferencedType() {
        return reference;
    }


    @Override
    public boolean isAtomicType() {
        // Gives false before resolution, because instanceof on null is false.
        return reference instanceof AtomicType;
    }


    @Override
    public boolean isHybrisIdType() {
        return isAtomicType() && HybrisId.class.equals(reference.getClazz());
    }


    @Override
    public boolean isForeignKey() {
        // Here a foreign key means the referenced type is a ManagedObjectType.
        return getReferencedType() instanceof ManagedObjectType;
    }


    @Override
    public boolean isAnyForeignKey() {
        // Also counts a reference to the atomic HybrisId type.
        return isForeignKey() || isHybrisIdType(getReferencedType());
    }


    @Override
    public boolean isEnum() {
        return getReferencedType() instanceof EnumerationType;
    }


    @Override
    public boolean isValueType() {
        return getReferencedType() instanceof ValueType;
    }

}
