/*
 * Attribute that pairs a Java collection class with an element type code. updateReferences
 * resolves the element type and rejects codes that are unknown or resolve to a primitive type.
 * Callers read the element through getElementType, because getReferencedType throws here. The
 * collection counts as pure when it has no relation end. Whether it is a reference collection
 * depends on the resolved element type being a ManagedObjectType.
 */
package com.calvitro.kernel.typesystem.model;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Attribute holding a collection of elements of a non-primitive type.
 */
public class CollectionAttribute extends Attribute {
    private final String elementTypeName;
    private final Class<? extends Collection<Object>> collectionType;
    /**
     * Null until updateReferences resolves elementTypeName. getElementClass, getElementType and
     * getFullClassName read it.
     */
    private AbstractTypeSystemType reference;

    public CollectionAttribute(final String name, final String description, final String defaultValue, final AttributeModifier modifier, final AttributePersistence persistence,
                    final Class<? extends Collection<Object>> collectionType, final String elementTypeName) {
        this(name, description, defaultValue, modifier, persistence, collectionType, elementTypeName, false);
    }


    public CollectionAttribute(final String name, final String description, final String defaultValue, final AttributeModifier modifier, final AttributePersistence persistence,
                    final Class<? extends Collection<Object>> collectionType, final String elementTypeName, final boolean deprecated) {
        // The type name is built from the collection class's simple name, for example ArrayList
        // with "Foo" gives "ArrayList(Foo)".
        super(collectionType.getSimpleName() + "(" + elementTypeName + ")", name, description, defaultValue, modifier, persistence, deprecated);
        this.collectionType = collectionType;
        this.elementTypeName = elementTypeName;
    }


    public Class<?> getElementClass() {
        return reference.getClazz();
    }


    public AbstractTypeSystemType getElementType() {
        return reference;
    }


    public Class<? extends Collection<Object>> getCollectionType() {
        return collectionType;
    }


    public boolean isSet() {
        // True for Set and any subtype of it, such as HashSet. Lists give false.
        return Set.class.isAssignableFrom(collectionType);
    }


    @Override
    public Class<? extends Collection<Object>> getClazz() {
        return getCollectionType();
    }


    /**
     * Resolves the element type to an actual type.
     * 
     * @param referenceMap
     * @throws TypeSystemValidationException
     *            when the element type cannot be resolved or is a primitive type
     */
    @Override
    public void updateReferences(final Map<String, AbstractTypeSystemType> referenceMap) {
        // Checks run in this order: an unknown code throws ATT_TYP_WRG, then a primitive element
        // throws ATT_TYP_COL_WRG, for example an atomic type backed by int.class. Both messages
        // read the enclosing type, so the eight-argument updateReferences must run first.
        reference = referenceMap.get(elementTypeName);
        if (reference == null) {
            throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_TYP_WRG, elementTypeName, this.getEnclosingType().getTypeCode(), this.getName(),
                            this.getEnclosingType().getExtensionName());
        }

        if (reference.isPrimitive()) {
            throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_TYP_COL_WRG, collectionType.getSimpleName(), elementTypeName, this.getEnclosingType()
                            .getTypeCode(), this.getName(), this.getEnclosingType().getExtensionName());
        }
    }


    @Override
    public String getFullClassName() {
        // Example: ArrayList with an atomic type backed by String gives
        // "java.util.ArrayList<java.lang.String>".
        return getCollectionType().getName() + "<" + reference.getFullClassName() + ">";
    }


    @Override
    public AbstractTypeSystemType getReferencedType() {
        // Throws so that callers must use getElementType. isPartOfOnly is overridden below for
        // this reason.
        throw new IllegalStateException("Use getElementType method on CollectionAttribute");
    }


    @Override
    public boolean isPartOfOnly() {
        // The cast to ManagedObjectType runs only after isReferenceCollection is true.
        return isReferenceCollection() && ((ManagedObjectType)getElementType()).getPersistenceInfo().isPartOfOnly();
    }


    @Override
    public boolean isCollection() {
        return true;
    }


    @Override
    public boolean isReferenceCollection() {
        return getElementType() instanceof ManagedObjectType;
    }


    @Override
    public boolean isAnyReferenceCollection() {
        return isReferenceCollection() || isHybrisIdType(getElementType());
    }


    @Override
    public boolean isPureCollection() {
        // Pure means the collection is not backed by any relation end.
        return getRelationEnd() == null;
    }


    @Override
    public boolean isPrimitivePureCollection() {
        // Example: a pure collection of atomic strings gives true. A pure collection of managed
        // objects gives false.
        return isPureCollection() && !isReferenceCollection();
    }
}
