/*
 * Abstracts the source of property definitions; callers receive them as one set.
 */
package com.calvitro.kernel.services.metadata;

import com.calvitro.kernel.api.PropertyDefinition;

import java.util.Set;

public interface MetadataReader
{

	/**
	 * Reads data model metadata.
	 */
	Set<PropertyDefinition> readDefinitions();
}
