/*
 * Collects a value type's description, deprecation flag, code generation settings and attribute
 * builders, then produces a ValueType in two phases. createData makes the bare object, and
 * updateData attaches the created attributes and code generation info. The constructor registers
 * the builder with the resolver. validate applies only to value types whose class is not
 * generated. It requires that the existing class have exactly one public constructor whose
 * parameters match the attribute types in declaration order, plus a getter for every attribute.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ClassAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;

public class ValueTypeBuilder extends AbstractCreationAwareBuilder<ValueType>
{
	private final String extensionName;
	private final String code;
	private String description;
	private final CodeGenerationBuilder codeGenerationBuilder;
	/**
	 * Keeps declaration order, which validate relies on when it matches constructor parameters by
	 * position.
	 */
	private final Collection<AttributeBuilder> attributeBuilders;
	private boolean deprecated;

	public ValueTypeBuilder(final TypeSystemBuilder parent, final String extensionName, final String rootPackage,
			final String code)
	{
		super(parent);
		this.extensionName = extensionName;
		this.code = code;
		this.codeGenerationBuilder = new CodeGenerationBuilder(this, rootPackage, code);
		this.attributeBuilders = new ArrayList<AttributeBuilder>();
		// Registration is the last step, so every field is already set when the resolver receives
		// this builder.
		getResolver().registerValueType(this);
	}

	public String getExtensionName()
	{
		return this.extensionName;
	}

	@Override
	protected ValueType createData()
	{
		return new ValueType(this.extensionName, this.code, this.description, this.deprecated);
	}

	@Override
	protected void updateData(final ValueType collectedData)
	{
		final List<ClassAttribute> attributes = new ArrayList<ClassAttribute>(this.attributeBuilders.size());

		for (final AttributeBuilder attributeBuilder : this.attributeBuilders)
		{
			// Each attribute builder's created data is cast to ClassAttribute; any other kind
			// would raise ClassCastException here.
			final ClassAttribute attribute = (ClassAttribute) attributeBuilder.getCreatedData();
			attributes.add(attribute);
		}

		collectedData.updateReferences(attributes, this.codeGenerationBuilder.getCreatedData());
	}

	public void validate()
	{
		// Generated classes are skipped; the checks below apply only to a class that already
		// exists.
		if (!this.getCreatedData().getCodeGenerationInfo().isGenerate())
		{

			final Attribute[] values = this.getCreatedData().getAttributes().toArray(new Attribute[0]);
			final int numberOfArgs = values.length;
			Class valueTypeClass = null;

			String typeCode;

			try
			{
				valueTypeClass = this.getCreatedData().getClazz();
			}
			catch (final IllegalStateException ex)
			{
				// the backing class is not available yet, so there is nothing to validate
				return;
			}

			final Constructor[] constructors = valueTypeClass.getConstructors();
			final List<Constructor> candidates = new LinkedList<Constructor>();

			for (final Constructor constructor : constructors)
			{
				final Class[] parameterTypes = constructor.getParameterTypes();

				// Only constructors with exactly one parameter per attribute qualify. For
				// attributes (name: String, count: Integer), parameter 0 must accept String and
				// parameter 1 Integer; isAssignmentCompatible also accepts a primitive for its
				// wrapper.
				if (parameterTypes.length == numberOfArgs)
				{
					boolean isMatchCandidate = true;
					for (int i = 0; i < numberOfArgs; i++)
					{
						if (!MethodUtils.isAssignmentCompatible(parameterTypes[i], values[i].getClazz()))
						{
							isMatchCandidate = false;
							break;
						}
					}
					if (isMatchCandidate)
					{
						candidates.add(constructor);
					}
				}
			}

			// Zero matches and several ambiguous matches both fail with VAL_CONSTR_MIS, reporting
			// the type code and the expected argument count.
			if (candidates.size() != 1)
			{
				typeCode = this.getCreatedData().getTypeCode();
				throw new TypeSystemValidationException(TypeSystemValidationException.CODE.VAL_CONSTR_MIS, typeCode,
						String.valueOf(numberOfArgs));
			}


			for (final Attribute valueTypeAttribute : values)
			{
				// For an attribute "amount", a no-argument getAmount is tried first and then
				// isAmount. If neither exists, validation fails with VAL_GET_MIS.
				final String baseMethodName = StringUtils.capitalize(valueTypeAttribute.getName());
				Method getMethod = BeanUtils.findMethod(valueTypeClass, "get" + baseMethodName, new Class[]
				{});
				if (getMethod == null)
				{
					getMethod = BeanUtils.findMethod(valueTypeClass, "is" + baseMethodName, new Class[]
					{});
					if (getMethod == null)
					{
						typeCode = this.getCreatedData().getTypeCode();
						throw new TypeSystemValidationException(TypeSystemValidationException.CODE.VAL_GET_MIS, typeCode,
								valueTypeAttribute.getName());
					}
				}
			}
		}
	}

	public ValueTypeBuilder description(final String description)
	{
		// Null is ignored, so when several definitions are merged, one without a description does
		// not erase an earlier one.
		if (description != null)
		{
			this.description = description;
		}
		return this;
	}

	public CodeGenerationBuilder codeGeneration()
	{
		return this.codeGenerationBuilder;
	}

	public AttributeBuilder attribute(final String attributeName, final String type, final String attrDescription,
			final boolean deprecated)
	{

		// A new builder is added on every call, with no check for an existing attribute of the
		// same name.
		final AttributeBuilder builder = new AttributeBuilder(this, this.extensionName, attributeName, type, this.code);
		builder.setDeprecated(deprecated);
		builder.description(attrDescription);
		this.attributeBuilders.add(builder);
		return builder;
	}

	public AttributeBuilder attribute(final String attributeName, final String type, final String attrDescription)
	{
		return attribute(attributeName, type, attrDescription, false);
	}

	public String getCode()
	{
		return this.code;
	}

	@Override
	public String toString()
	{
		return "Builder " + this.code;
	}

	public void setDeprecated(final boolean deprecated)
	{
		this.deprecated = deprecated;
	}

}
