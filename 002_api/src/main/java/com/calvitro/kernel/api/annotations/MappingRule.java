package com.calvitro.kernel.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Provides a mapping rule for a ManagedObject that has to be registered in the {@link MappingService} using desired
 * {@link MappingContext} to get the mapping from the given DTO (Data Transfer Object)
 * 
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MappingRule
{
	/**
	 * @return fully qualified typeCode where the mapping is provided
	 */
	public String mo();

	/**
	 * @return the type of the DTO the mapping is applicable for
	 */
	public Class<?> dto();

}
