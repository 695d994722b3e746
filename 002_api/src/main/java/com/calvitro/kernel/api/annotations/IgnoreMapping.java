package com.calvitro.kernel.api.annotations;

import com.calvitro.kernel.api.MappingDirection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates a field or method to be ignored for inbound or output mapping.
 * 
 * The mapping of the field or method can be configured by setting
 * <p>
 * 1. for both directions to {@link MappingDirection#BOTH BOTH} (the default)
 * <p>
 * 2. only for mapping from DTO to MO to {@link MappingDirection#INBOUND INBOUND}
 * <p>
 * 3. only for mapping from MO to DTO to {@link MappingDirection#OUTPUT OUTPUT}
 * 
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface IgnoreMapping
{

	/**
	 * @return direction.
	 */
	public MappingDirection direction() default MappingDirection.BOTH;
}
