package com.calvitro.kernel.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the type be read by reflection. typeCode has no default, so every use
 * must name the type it registers on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface AggregationPojo
{

	/**
	 * A cron expression or empty string
	 * 
	 * @return
	 */
	String cronExpression() default "";

	/**
	 * live mode - true or false
	 * 
	 * @return
	 */
	boolean live() default false;

	/**
	 * 
	 * @return typeCode to register on.
	 */
	String typeCode();
	
	/**
	 * Option to define that updated events will be published live. By default this is false.
	 * @return
	 */
	boolean sendEvent() default false;

	/**
	 * @return Name of the updater
	 */
	String name() default "";
}
