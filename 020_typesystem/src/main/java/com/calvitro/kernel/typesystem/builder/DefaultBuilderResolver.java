/*
 * Keeps registries of type-system builders so that builders from different extensions can find
 * each other by code, and rejects duplicate managed object, enumeration and value type codes.
 * Attribute, persistence and enumeration-value keys join the enclosing type and the name with a
 * dot, for example "Product.name". Builders are registered first. createReferenceMap then builds
 * one map from each code to the object its builder created, together with the fixed atomic types,
 * using the builders' created data at the moment it is called.
 */
package com.calvitro.kernel.typesystem.builder;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.AtomicType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBuilderResolver implements BuilderResolver {
	protected static final Logger LOG = LoggerFactory.getLogger(DefaultBuilderResolver.class);
	
	/* Builder indices */
	private final Map<String, ValueTypeBuilder> valueTypes = new CaseInsensitiveMap();
	/**
	 * These builder indices ignore key case, so "Color" and "color", or "Product.name" and
	 * "product.NAME", address the same entry.
	 */
	private final Map<String, EnumerationTypeBuilder> enumerations = new CaseInsensitiveMap();
	private final Map<String, EnumerationValueBuilder> enumerationValues = new CaseInsensitiveMap();
	private final Map<String, ManagedObjectTypeBuilder> managedObjects = new CaseInsensitiveMap();
	private final Map<String, AttributeBuilder> attributes = new CaseInsensitiveMap();
	private final Map<String, AttributeBuilder> relationAttributes = new CaseInsensitiveMap();
	private final Map<String, ManagedObjectPersistenceBuilder> managedObjectPersistences = new CaseInsensitiveMap(); 
	private final Map<String, AttributePersistenceBuilder> attributePersistences = new CaseInsensitiveMap(); 
	
	/* Preloaded builders */
	private final Map<String, AbstractTypeSystemType> referenceMap = new HashMap<>(); 
	/**
	 * Unlike the indices above, referenceMap and this map use exact-case keys.
	 */
	private final Map<String, AtomicType> atomicTypes = new HashMap<>();
	
	/**
	 * Each resolver fills atomicTypes once from BuilderConstants.ATOMIC_TYPE_MAPPING; each key
	 * becomes a type code and its value the Java class.
	 */
	public DefaultBuilderResolver(){
		for(Map.Entry<String,Class<?>> entry : BuilderConstants.ATOMIC_TYPE_MAPPING.entrySet()){
			atomicTypes.put(entry.getKey(), new AtomicType(entry.getKey(), entry.getValue()));
		}
	}
	
	@Override
	public ManagedObjectTypeBuilder getManagedObject(String code)
	{
		return managedObjects.get(code);
	}
	
	@Override
	public ManagedObjectTypeBuilder getRequiredManagedObject(final String code)
	{
		final ManagedObjectTypeBuilder builder = managedObjects.get(code);
		// Fails with an IllegalStateException naming the code when no builder is registered,
		// whereas getManagedObject returns null.
		Preconditions.checkState(builder != null, "Unknown typeCode %s", code);
		return builder;
	}

	@Override
	public ManagedObjectTypeBuilder registerManagedObject(ManagedObjectTypeBuilder builder) {
		final ManagedObjectTypeBuilder existingBuilder = managedObjects.put(builder.getCode(), builder);
		// Registering the same builder instance again is allowed. A different builder under the
		// same code, in any case, fails with MOB_COD_DUP naming both extensions.
		if(existingBuilder != null && existingBuilder != builder) {
			throw new TypeSystemValidationException(TypeSystemValidationException.CODE.MOB_COD_DUP, builder.getCode(), builder.getExtensionName(),
					existingBuilder.getExtensionName());
		}
		LOG.debug(" )>>+ Registering managed object type : "+builder.getCode()+" ("+builder+")");
		return managedObjects.put(builder.getCode(), builder);
	}
	
	@Override
	public AttributeBuilder getAttribute(String enclosingType, String attributeName) {
		return attributes.get(enclosingType+"."+attributeName);
	}
	
	@Override
	public Collection<ManagedObjectTypeBuilder> getManagedObjects(){
		return managedObjects.values();
	}
	
	@Override
	public Collection<ValueTypeBuilder> getValueTypes(){
		return valueTypes.values();
	}

	@Override
	public EnumerationTypeBuilder getEnumeration(String code) {
		return enumerations.get(code);
	}

	@Override
	public ValueTypeBuilder getValueType(String code) {
		return valueTypes.get(code);
	}

	@Override
	public EnumerationTypeBuilder registerEnumeration(EnumerationTypeBuilder builder) {
		// Unlike managed objects, any earlier entry fails, even the same instance, so each
		// enumeration builder can be registered only once.
		EnumerationTypeBuilder existingBuilder =  enumerations.put(builder.getCode(), builder);
		if(existingBuilder != null){
			throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ENU_COD_DUP, builder.getCode(), builder.getExtensionName(), existingBuilder.getExtensionName());
		}
		return builder;
	}
	
	@Override
	public EnumerationValueBuilder registerEnumerationValue(EnumerationValueBuilder builder) {
		// Returns the builder that was previously stored under "Enum.CODE", or null; callers use a
		// non-null result to detect duplicate values.
		return enumerationValues.put(builder.getEnclosingEnumeration()+"."+builder.getCode(),builder);
	}

	@Override
	public ValueTypeBuilder registerValueType(ValueTypeBuilder builder) {
		// A duplicate value type code fails with an IllegalStateException rather than a validation
		// exception.
		ValueTypeBuilder existingBuilder = valueTypes.put(builder.getCode(), builder); 
		if(existingBuilder != null){
			throw new IllegalStateException("Should not be possible to have two builder for same code, found builder for type " +
					builder.getCode() + " in extension " + existingBuilder.getExtensionName() + " and "+builder.getExtensionName());
		}
		return builder;
	}
	
	
	@Override
	public AttributeBuilder registerAttribute(AttributeBuilder builder) {
		LOG.debug(" )>>+ Registering attribute builder "+builder.getEnclosingType()+"."+builder.getAttributeName()+" of type "+builder.getType() +". Attribute type ("+builder+")");
		// A later attribute with the same enclosing type and name replaces the earlier one without
		// error; the replaced builder is returned.
		return attributes.put(builder.getEnclosingType()+"."+builder.getAttributeName(),builder);
	}
	
	@Override
	public ManagedObjectPersistenceBuilder registerPersistenceForManagedObject(ManagedObjectPersistenceBuilder builder) {
		// Builders without a name are not indexed, and null is returned, just as when nothing was
		// replaced.
		if(builder.getName() != null){
			return managedObjectPersistences.put(builder.getName(),builder);
		}
		return null;
	}
	
	@Override
	public AttributePersistenceBuilder registerPersistenceForAttribute(AttributePersistenceBuilder builder) {
		return attributePersistences.put(builder.getEnclosingType()+"."+builder.getName(), builder);
	}
	
	@Override
	public AttributeBuilder getRelationAttribute(String type, String attributeName) {
		return relationAttributes.get(type+"."+attributeName);
	}
	
	@Override
	public AttributeBuilder registerRelationAttribute(AttributeBuilder attributeBuilder) {
		// Keyed by the counterpart's type and attribute, so getRelationAttribute(type, name) finds
		// the builder whose counterpart is type.name.
		return relationAttributes.put(attributeBuilder.getCounterPartType() + "." +
				attributeBuilder.getCounterPartAttribute(), attributeBuilder);
	}
	
	@Override
	public Collection<AttributeBuilder> getAttributeBuilders(String enclosingType) {
		// Scans every attribute and compares with exact-case String.equals, unlike the
		// case-insensitive getAttribute lookup.
		Collection<AttributeBuilder> ret = new ArrayList<>();
		Collection<AttributeBuilder> values = attributes.values();
		for(AttributeBuilder attributeBuilder : values){
			if(enclosingType.equals(attributeBuilder.getEnclosingType())){
				ret.add(attributeBuilder);
			}
		}
		return ret;
	}
	
	@Override
	public AbstractCreationAwareBuilder<?> getTypeBuilder(String typeCode) {
		// Searches managed objects, then enumerations, then value types. The first match wins,
		// atomic types are not searched, and null means no builder of these kinds exists.
		AbstractCreationAwareBuilder<?> builder = getManagedObject(typeCode);
		if(builder == null) {
			builder = getEnumeration(typeCode);
		}
		if(builder == null) {
			builder = getValueType(typeCode);
		}
		return builder;
	}
	
	
	/**
	 * Creates a reference map of all managed object, enumeration, value and atomic types by their code.
	 */
	@Override
	public void createReferenceMap(){
		// Clearing first means that a repeated call reflects only the builders registered now.
		referenceMap.clear();
		
		for (ManagedObjectTypeBuilder builder : managedObjects.values()) {
			referenceMap.put(builder.getCode(), builder.getCreatedData());
		}
		for (EnumerationTypeBuilder builder : enumerations.values()) {
			referenceMap.put(builder.getCode(), builder.getCreatedData());
		}
		for (ValueTypeBuilder builder : valueTypes.values()) {
			referenceMap.put(builder.getCode(), builder.getCreatedData());
		}
		// Atomic types are put last, so an atomic type whose code equals an earlier key replaces
		// that entry.
		for(AtomicType entry : atomicTypes.values()){
			referenceMap.put(entry.getTypeCode(), entry);
		}
	}
	
	@Override
	public Map<String, AbstractTypeSystemType> getReferenceMap(){
		return referenceMap;
	}

	@Override
	public Collection<AtomicType> getAtomicTypes() {
		return atomicTypes.values();
	}

	@Override
	public AtomicType getAtomicType(String typeCode) {
		return atomicTypes.get(typeCode);
	}
}
