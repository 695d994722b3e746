/*
 * Map-valued attribute that records key and value type names and resolves them to type-system
 * types in updateReferences. After resolution it decides whether the map holds references and
 * builds a generic class name from both resolved types.
 */
package com.calvitro.kernel.typesystem.model;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;

import java.util.Map;

public class MapAttribute extends Attribute {
	private final String keyTypeName;
	private final String valueTypeName;
	private final Class<? extends Map> mapType;
	private AbstractTypeSystemType keyReference;
	private AbstractTypeSystemType valueReference;
	
	public MapAttribute(String name, String description, String defaultValue, AttributeModifier modifier,
			AttributePersistence persistence, Class<? extends Map> mapType, String keyTypeName, String valueTypeName, boolean deprecated) {
		// The type name passed up combines the map class and both names, e.g. HashMap.class with
		// key "String" and value "Product" gives "HashMap(String,Product)".
		super(mapType.getSimpleName() + "(" + keyTypeName + "," + valueTypeName + ")", name, description, defaultValue, modifier, persistence, deprecated);
		this.mapType = mapType;
		this.keyTypeName = keyTypeName;
		this.valueTypeName = valueTypeName;
	}
	
	@Override
	public Class<? extends Map> getClazz() {
		return mapType;
	}
	
	/**
	 * Both HybrisId checks read the references that updateReferences resolves.
	 */
	public boolean isKeyHybrisIdType() {
		return isHybrisIdType(getKeyReference());
	}
	
	public boolean isValueHybrisIdType() {
		return isHybrisIdType(getValueReference());
	}

	@Override
	public void updateReferences(Map<String, AbstractTypeSystemType> referenceMap) {
		// Looks up both names in the map of types; the key is checked first, and an unresolved
		// name raises ATT_TYP_WRG naming it.
		keyReference = referenceMap.get(keyTypeName);
		valueReference = referenceMap.get(valueTypeName);
		
		if (this.keyReference == null) { 
			throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_TYP_WRG, keyTypeName, getEnclosingType().getTypeCode(), getName(), getEnclosingType().getExtensionName());
		}

		if (this.valueReference == null) { 
			throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_TYP_WRG, valueTypeName, getEnclosingType().getTypeCode(), getName(), getEnclosingType().getExtensionName());
		}

		// A primitive on either side is rejected with ATT_TYP_MAP_WRG1, naming the map class and
		// both type names.
		if( this.keyReference.isPrimitive() || this.valueReference.isPrimitive() )
			throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_TYP_MAP_WRG1, this.mapType.getSimpleName(), keyTypeName, valueTypeName, getEnclosingType().getTypeCode(), getName(), getEnclosingType().getExtensionName());
	}

	public AbstractTypeSystemType getKeyReference() {
		return keyReference;
	}
	
	public AbstractTypeSystemType getValueReference() {
		return valueReference;
	}

	@Override
	public String getFullClassName() {
		// Yields e.g. "java.util.HashMap<K, V>", where K and V are the resolved types' full class
		// names.
		return getClazz().getName() + "<" + getKeyReference().getFullClassName() + ", " + getValueReference().getFullClassName() + ">";
	}

	@Override
	public boolean isReferenceMap() {
		// True if either side resolves to a ManagedObjectType.
		return this.getValueReference() instanceof ManagedObjectType || this.getKeyReference() instanceof ManagedObjectType;
	}
	
	// Supports also MO refs
	@Override
	public boolean isAnyReferenceMap() {
		// Widens isReferenceMap by also accepting a key or value that isHybrisIdType reports as a
		// HybrisId type.
		return isReferenceMap() || isHybrisIdType(this.getKeyReference()) || isHybrisIdType(this.getValueReference());
	}

	@Override
	public boolean isMap() {
		return true;
	}
}
