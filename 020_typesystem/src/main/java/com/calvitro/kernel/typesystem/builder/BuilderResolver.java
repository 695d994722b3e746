/*
 * Defines the shared registry that builders reach through getResolver: lookups and registrations
 * of type, attribute, enumeration and persistence builders by type name, along with atomic types
 * and a reference map of built types. In the shown builders it is used for two things.
 * AttributePersistenceBuilder registers itself to detect duplicates, and it reads the enclosing
 * attribute's declared value type through getAttribute.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.AtomicType;

import java.util.Collection;
import java.util.Map;

/**
 * <p>
 * The BuilderResolver is a helper class to resolve any {@link AbstractCreationAwareBuilder}
 * during the operation of the builders.
 * </p>
 * 
 */
public interface BuilderResolver {
    
    ManagedObjectTypeBuilder getManagedObject(String typeName);

    ManagedObjectTypeBuilder getRequiredManagedObject(String typeName);

    ManagedObjectTypeBuilder registerManagedObject(ManagedObjectTypeBuilder managedObjectTypeBuilder);

    Collection<ManagedObjectTypeBuilder> getManagedObjects();
    
    Collection<ValueTypeBuilder> getValueTypes();
    
    EnumerationTypeBuilder getEnumeration(String typeName);

    EnumerationTypeBuilder registerEnumeration(EnumerationTypeBuilder enumerationTypeBuilder);
    
    EnumerationValueBuilder registerEnumerationValue(EnumerationValueBuilder enumerationValueBuilder);

    ValueTypeBuilder getValueType(String typeName);
    
    ValueTypeBuilder registerValueType(ValueTypeBuilder valueTypeBuilder);
    
    AttributeBuilder registerAttribute(AttributeBuilder attributeBuilder);

    /**
     * AttributePersistenceBuilder calls getType on the result without a null check, so whenever a
     * persistence type or length is set, this must find the attribute.
     */
    AttributeBuilder getAttribute(String typeName, String attributeName);

    ManagedObjectPersistenceBuilder registerPersistenceForManagedObject(ManagedObjectPersistenceBuilder managedObjectPersistenceBuilder);

    /**
     * The caller treats any non-null result other than the builder it passed as a duplicate
     * definition. So a first registration must return null or the argument itself.
     */
    AttributePersistenceBuilder registerPersistenceForAttribute(AttributePersistenceBuilder attributePersistenceBuilder);

    AttributeBuilder registerRelationAttribute(AttributeBuilder attributeBuilder);

    AttributeBuilder getRelationAttribute(String typeName, String attributeName);

    Collection<AttributeBuilder> getAttributeBuilders(String typeName);
    
    AbstractCreationAwareBuilder<?> getTypeBuilder(String typeName);
    
    void createReferenceMap();
    
    Map<String, AbstractTypeSystemType> getReferenceMap();
    
    Collection<AtomicType> getAtomicTypes();
    
    AtomicType getAtomicType(String typeName);
}
