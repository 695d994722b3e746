package com.calvitro.kernel.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field or method of a DTO to the managed object attribute of the given name.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Attribute
{

	/**
	 * @return the name of the managed object attribute.
	 */
	String value();
}
