package com.calvitro.kernel.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations for a ManagedObject definition to be able to be mapped to the DTO definition
 * 
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagedObjectMapping
{
	/**
	 * @return the typeCode of the ManagedObject as defined in the DTO (Data Transfer Object)
	 */
	public String typeCode();
}
