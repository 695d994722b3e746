/*
 * Builds a single enumeration value and registers it with the resolver, under its enumeration and
 * code, only when its data is created. Afterwards it links the created value to the created type
 * of its enclosing enumeration.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.model.EnumerationValue;

public class EnumerationValueBuilder extends AbstractCreationAwareBuilder<EnumerationValue> {
	private String code;
	private final String enclosingEnumeration;
	private String description;
	private final String extensionName;
	
	public EnumerationValueBuilder(EnumerationTypeBuilder parent, String extensionName, String enclosingEnumeration, String code) {
		super(parent);
		this.extensionName = extensionName;
		this.code = code;
		this.enclosingEnumeration = enclosingEnumeration;
	}
	
	public EnumerationValueBuilder description(final String description)
	{
		if (description != null){
			this.description = description;
		}
		return this;
	}
	
	@Override
	protected EnumerationValue createData() {
		// A second builder for the same enumeration and code fails here with ENU_VAL_COD_DUP
		// naming both extensions; because the key is case-insensitive, "Color.RED" and "color.red"
		// count as the same.
		EnumerationValueBuilder existingBuilder = getResolver().registerEnumerationValue(this);
		if(existingBuilder != null) {
			throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ENU_VAL_COD_DUP, getEnclosingEnumeration(), code, existingBuilder.extensionName, extensionName);
		}
		return new EnumerationValue(extensionName, code, description);
	}

	@Override
	protected void updateData(EnumerationValue collectedData) {
		// The enumeration is looked up by the code stored at construction; if none is registered,
		// this fails with an IllegalArgumentException.
		EnumerationTypeBuilder enumeration = getResolver().getEnumeration(enclosingEnumeration);
		if(enumeration  != null) {
			collectedData.updateReferences(enumeration.getCreatedData());
		} else {
			throw new IllegalArgumentException("Cannor resolve enclosing enumeration " + enclosingEnumeration);
		}
	}

	public String getEnclosingEnumeration()
	{
		return enclosingEnumeration;
	}

	public String getCode()
	{
		return code;
	}
	
	
	public void code(String code) {
		this.code = code;
	}


}
