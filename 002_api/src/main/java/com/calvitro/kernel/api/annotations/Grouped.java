package com.calvitro.kernel.api.annotations;

import com.calvitro.kernel.api.enums.GroupOperation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows to define a group on an attribute
 * 
 * @see Aggregate
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Grouped
{

	/**
	 * order/precedence number - should be unique
	 * 
	 * @return order
	 */
	int priority();

	/**
	 * the attribute as String to group.
	 * 
	 * @return attribute
	 */
	String attribute();

	/**
	 * the operation used for grouping
	 * 
	 * @return operation
	 */
	GroupOperation operation() default GroupOperation.EQ;
	
	/**
	 * @return true if Aggregated Attribute config is not stored in database.
	 */
	boolean schemaless() default false;
}
