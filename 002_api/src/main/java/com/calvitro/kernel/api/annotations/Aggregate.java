package com.calvitro.kernel.api.annotations;

import com.calvitro.kernel.api.AggregateOperator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * allows to define an Aggregate function on an attribute of a type where the types is registered to aggregation scheduler.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Aggregate
{

	/**
	 * Aggregation operation
	 * 
	 * @return
	 */
	AggregateOperator operator();

	/**
	 * attribute to aggregate
	 * 
	 * @return
	 */
	String attribute();
	
	/**
	 * @return true if Aggregated Attribute config is not stored in database.
	 */
	boolean schemaless() default false;

}
