/*
 * Collects one enumeration type's code, description, code-generation settings and value builders,
 * and registers itself with the resolver on construction so other builders can look it up by code.
 * Values with the same code merge into one builder. On creation the type object is built first and
 * then linked to its created values and its code-generation data.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.EnumerationValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class EnumerationTypeBuilder extends AbstractCreationAwareBuilder<EnumerationType> {

	private final String extensionName;
	private String code;
	private String description;
	private final CodeGenerationBuilder codeGenerationBuilder;
	private final Map<String,EnumerationValueBuilder> enumerationValueBuilders;

	public EnumerationTypeBuilder(final TypeSystemBuilder parent, final String extensionName, final String rootPackage, String code)
	{
		super(parent);
		this.extensionName = extensionName;
		this.code = code;
		this.codeGenerationBuilder = new CodeGenerationBuilder(this, rootPackage, code);
		this.enumerationValueBuilders = new LinkedHashMap<String, EnumerationValueBuilder>();

		// Registration throws ENU_COD_DUP if the code, ignoring case, is already known, so only
		// one builder can be made for each enumeration code.
		getResolver().registerEnumeration(this);
	}

	public String getExtensionName()
	{
		return extensionName;
	}

	public EnumerationTypeBuilder description(final String description)
	{
		if (description != null){
			this.description = description;
		}
		return this;
	}

	public CodeGenerationBuilder codeGeneration()
	{
		return codeGenerationBuilder;
	}

	public EnumerationValueBuilder value(String code)
	{
		return value(extensionName,code);
	}
	
	public EnumerationValueBuilder value(String extensionName, String code)
	{
		// Declaring a value again, for example from another extension, returns the existing
		// builder, which keeps the extension name it was first given.
		if(enumerationValueBuilders.containsKey(code)) {
			return enumerationValueBuilders.get(code);
		}
		EnumerationValueBuilder builder = new EnumerationValueBuilder(this, extensionName, this.code, code);
		enumerationValueBuilders.put(code, builder);
		
		return builder;
	}

	@Override
	protected EnumerationType createData()
	{
		// An enumeration with no values is rejected unless its code generation is switched off.
		if (enumerationValueBuilders.isEmpty() && codeGenerationBuilder != null && codeGenerationBuilder.isGenerate())
		{
			throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ENU_NO_VAL, code, extensionName);
		}
		return new EnumerationType(extensionName, code, description);
	}

	@Override
	protected void updateData(final EnumerationType collectedData)
	{
		final Collection<EnumerationValue> enumerationValueData = new ArrayList<EnumerationValue>();
		// Values come out in declaration order because the map is a LinkedHashMap.
		for (EnumerationValueBuilder enumerationValueDataBuilder : enumerationValueBuilders.values())
		{
			enumerationValueData.add(enumerationValueDataBuilder.getCreatedData());
		}
		collectedData.updateReferences(enumerationValueData, codeGenerationBuilder.getCreatedData());
	}

	public String getCode()
	{
		return code;
	}
	
	@Override
	public String toString() {
		return "Builder " + code;
	}
	
	public EnumerationTypeBuilder code(String code) {
		this.code = code;
		return this;
	}
}
