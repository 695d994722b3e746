/*
 * Contract for reading the type definitions contributed by one domain extension as Types
 * collections.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.xml.Types;
import com.calvitro.kernel.utils.DomainExtension;

import java.util.Collection;

public interface TypeDefinitionReader
{

	Collection<Types> readDefinitionForExtension(DomainExtension extension);
}
