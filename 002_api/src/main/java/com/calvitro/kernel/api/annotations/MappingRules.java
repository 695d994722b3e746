/*
 * Groups several MappingRule annotations on one type and keeps them at runtime so they can be read
 * by reflection.
 */
package com.calvitro.kernel.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows to add multiple {@link MappingRule}'s
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MappingRules
{
   /**
    * Each element is one complete rule.
    */
   MappingRule[] value();
}
