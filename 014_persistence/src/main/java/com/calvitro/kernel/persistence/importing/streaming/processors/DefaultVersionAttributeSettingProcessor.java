/*
 * Fills in the version attribute on CREATE records whose type declares one but whose payload holds
 * no value for it. The attribute is looked up in the type system by the record's type code, and
 * the configured default is written into the payload map in place. Other operations, and types
 * without a version attribute, pass through untouched.
 */
package com.calvitro.kernel.persistence.importing.streaming.processors;

import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.importing.streaming.ImportEntity;
import com.calvitro.kernel.persistence.importing.streaming.SingleProcessor;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.Map;

import org.springframework.beans.factory.annotation.Required;

/**
 * This processor adds default value for the missing version attribute.
 * This is used mainly to align default version for all versioned objects when importing.
 */
public class DefaultVersionAttributeSettingProcessor implements SingleProcessor<Map<String, Object>>
{
	/**
	 * Stays null until the setter runs; the setter takes a primitive, so once it has been set it
	 * cannot become null again.
	 */
	private Long defaultVersion;
	private TypeSystem typeSystem;

	@Override
	public ImportEntity<Map<String, Object>> process(final ImportEntity<Map<String, Object>> input)
	{
		//Make sure we are dealing with create and that type has a version
		if ((input.getOperation() == CrudEnum.CREATE) && getVersionAttribute(input.getTypeCode()) != null)
		{
			String versionAttributeQualifier = getVersionAttributeQualifier(input.getTypeCode());
			if (input.getPayload().get(versionAttributeQualifier) == null)
			{
				// The missing default is reported only when a versioned create actually needs it,
				// not when the processor is configured.
				if (defaultVersion == null)
				{
					throw new IllegalArgumentException("default version wasn't set");
				}
				input.getPayload().put(versionAttributeQualifier, defaultVersion);
			}
		}

		return input;
	}

	private String getVersionAttributeQualifier(String typeCode)
	{
		final Attribute versionAttribute = getVersionAttribute(typeCode);
		if (versionAttribute != null)
		{
			return versionAttribute.getName();
		}
		return null;
	}

	private Attribute getVersionAttribute(final String typeCode)
	{
		// A versioned create looks the type up twice: once in the condition in process and once
		// here through the qualifier lookup.
		final ManagedObjectType managedObjectType = typeSystem.getManagedObjectType(typeCode);
		return managedObjectType.getVersionAttribute();
	}

	@Required
	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	@Required
	public void setDefaultVersion(long version)
	{
		this.defaultVersion = version;
	}
}
