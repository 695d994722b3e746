package com.calvitro.kernel.api.annotations;

import com.calvitro.kernel.api.KernelEventType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to be the event handler
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface KernelEventHandler
{

	/***
	 * @return Array of KernelEventTypes that will be listened to
	 */
	public KernelEventType[] events() default KernelEventType.ALL;
	
	/**
	 * @return Array of TypeCodes whose events will be listened to
	 */
	public String[] typeCodes() default "";
}
