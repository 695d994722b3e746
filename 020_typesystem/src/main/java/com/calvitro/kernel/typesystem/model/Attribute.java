/*
 * Abstract base for attributes of a type. An attribute is first built from a type name, name,
 * modifiers and persistence. A later call to the eight-argument updateReferences links it to its
 * enclosing type, declaring attribute, relation end and constraints, and replaces the other
 * mutable fields. Subclasses resolve type codes in updateReferences(Map), and updateRelations
 * resolves the relation end. Most is* predicates return false here and subclasses override the
 * ones that apply. isOwnedCollection and isOwnedReferenceCollection are built from those
 * predicates.
 */
package com.calvitro.kernel.typesystem.model;

import com.google.common.base.Objects;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.typesystem.TypeSystemValidationException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class Attribute {
    /**
     * isOwnedM2NRelation only checks for many2many.
     */
    public enum RelationType {
        one2many, many2many;
    }

    private final String name;
    private final boolean deprecated;
    private final String typeName;
    /**
     * These fields are not final because updateReferences overwrites them. enclosingType,
     * declaringAttribute, relationEnd and constraints stay null until that call.
     */
    private String description;
    private String defaultValue;
    private AttributeModifier modifierInfo;
    private AttributePersistence persistenceInfo;
    private AbstractTypeSystemType enclosingType;
    private Attribute declaringAttribute;
    private RelationEnd relationEnd;
    private List<AttributeConstraint> constraints;

    public Attribute(final String typeName, final String name, final String description, final String defaultValue,
                    final AttributeModifier modifier, final AttributePersistence persistence) {
        this(typeName, name, description, defaultValue, modifier, persistence, false);
    }


    public Attribute(final String typeName, final String name, final String description, final String defaultValue,
                    final AttributeModifier modifier, final AttributePersistence persistence, final boolean deprecated) {
        this.typeName = typeName;
        this.description = description;
        this.name = name;
        this.modifierInfo = modifier;
        this.persistenceInfo = persistence;
        this.defaultValue = defaultValue;
        this.deprecated = deprecated;
    }


    public String getName() {
        return name;
    }


    public String getDescription() {
        return description;
    }


    public String getDefaultValue() {
        return defaultValue;
    }


    public AttributeModifier getModifierInfo() {
        return modifierInfo;
    }


    public AttributePersistence getPersistenceInfo() {
        return persistenceInfo;
    }


    /**
     * Returns null here. ClassAttribute returns its resolved type, and CollectionAttribute throws.
     */
    public AbstractTypeSystemType getReferencedType() {
        return null;
    }


    /**
     * Replaces every listed field with the value given, null included. The constraints list is
     * kept as passed, and getConstraints wraps it.
     */
    public void updateReferences(final AbstractTypeSystemType enclosingType, final Attribute declaringAttribute, final RelationEnd relationEnd, final AttributeModifier modifierInfo,
                    final AttributePersistence persistenceInfo, final String description, final String defaultValue,
                    final List<AttributeConstraint> constraints) {
        this.enclosingType = enclosingType;
        this.declaringAttribute = declaringAttribute;
        this.relationEnd = relationEnd;
        this.modifierInfo = modifierInfo;
        this.persistenceInfo = persistenceInfo;
        this.description = description;
        this.constraints = constraints;
        this.defaultValue = defaultValue;
    }


    public AbstractTypeSystemType getEnclosingType() {
        return enclosingType;
    }


    public Attribute getDeclaringAttribute() {
        return declaringAttribute;
    }


    @Override
    public String toString() {
        // Prints "null" for the type until updateReferences sets it, for example
        // "null:code(String)".
        return enclosingType + ":" + name + "(" + typeName + ")";
    }


    /**
     * Throws IllegalStateException when the attribute has no relation end.
     */
    public String getTypeForRelation() {
        if (relationEnd != null) {
            return getRelationEnd().getCounterPartType();
        } else {
            throw new IllegalStateException("Attribute is not part of a relation " + toString());
        }
    }


    public RelationEnd getRelationEnd() {
        return relationEnd;
    }


    public boolean isMap() {
        return false;
    }


    public boolean isPureCollection() {
        return false;
    }


    public boolean isOwnedCollection() {
        return isPureCollection() || isOwnedM2NRelation();
    }


    /**
     * Example: a pure collection of a managed type gives true. A pure collection of atomic values
     * gives false, because isPrimitivePureCollection is then true.
     */
    public boolean isOwnedReferenceCollection() {
        return (isPureCollection() && !isPrimitivePureCollection()) || isOwnedM2NRelation();
    }


    public boolean isReferenceCollection() {
        return false;
    }


    public boolean isAnyReferenceCollection() {
        return false;
    }


    public boolean isReferenceMap() {
        return false;
    }


    public boolean isAnyReferenceMap() {
        return false;
    }


    public boolean isAtomicType() {
        return false;
    }


    public boolean isValueType() {
        return false;
    }


    public boolean isDeprecated() {
        return deprecated;
    }


    public boolean isPrimitive() {
        return false;
    }


    public boolean isEnum() {
        return false;
    }


    public boolean isHybrisIdType() {
        return false;
    }


    /**
     * Shared by subclasses. It is true only for an AtomicType backed by HybrisId, and a null
     * descriptor gives false through instanceof.
     */
    protected boolean isHybrisIdType(final AbstractTypeSystemType typeDescriptor) {
        return typeDescriptor instanceof AtomicType && HybrisId.class.equals(typeDescriptor.getClazz());
    }


    /**
     * Needs all three conditions: a relation end, type many2many, and this end being the owner. A
     * one2many end never counts.
     */
    public boolean isOwnedM2NRelation() {
        return getRelationEnd() != null && getRelationEnd().getRelationType() == Attribute.RelationType.many2many && getRelationEnd().isOwner();
    }


    public boolean isForeignKey() {
        return false;
    }


    public boolean isAnyForeignKey() {
        return false;
    }


    public boolean isCollection() {
        return false;
    }


    public boolean isPrimitivePureCollection() {
        return false;
    }


    public boolean isProperty() {
        return false;
    }


    public abstract Class getClazz();


    public abstract String getFullClassName();


    /**
     * Returns a read-only list of attribute constraints.
     * 
     * @return a non-null collection of constraints
     */
    public List<AttributeConstraint> getConstraints() {
        // This is a view over the stored list, so later changes to the list passed to
        // updateReferences show through it.
        return constraints == null ? Collections.emptyList() : Collections.unmodifiableList(constraints);
    }


    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so attributes that are equal always hash alike.
        return Objects.hashCode(modifierInfo, persistenceInfo, name, typeName);
    }


    @Override
    public boolean equals(final Object obj) {
        // Compares only modifiers, persistence, name and type name. Description, default value,
        // deprecation, enclosing type and constraints are ignored. The exact class must match, so
        // a ClassAttribute never equals a CollectionAttribute with the same fields.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Attribute other = (Attribute)obj;
        return Objects.equal(modifierInfo, other.modifierInfo) && Objects.equal(persistenceInfo, other.persistenceInfo)
                        && Objects.equal(name, other.name) && Objects.equal(typeName, other.typeName);
    }


    public abstract void updateReferences(Map<String, AbstractTypeSystemType> referenceMap);


    /**
     * Does nothing without a relation end. If the relation end reports failure, it throws
     * REL_MAP_UNK with the type code, attribute name and extension name, which needs enclosingType
     * to be set first.
     */
    public void updateRelations(final Map<String, AbstractTypeSystemType> referenceMap) {
        if (relationEnd != null) {
            if (!relationEnd.updateReferences(referenceMap)) {
                throw new TypeSystemValidationException(TypeSystemValidationException.CODE.REL_MAP_UNK, enclosingType.getTypeCode(), name, enclosingType.getExtensionName());
            }
        }
    }


    public boolean isPartOfOnly() {
        // The cast to ManagedObjectType runs only after isForeignKey is true. Because the base
        // isForeignKey is false, the base version returns false.
        return isForeignKey() && ((ManagedObjectType)getReferencedType()).getPersistenceInfo().isPartOfOnly();
    }


    public Integer getLength() {
        // Needs persistence info to be set, because it reads the length from it.
        return getPersistenceInfo().getLength();
    }

}
