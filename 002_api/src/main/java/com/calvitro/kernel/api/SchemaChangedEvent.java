package com.calvitro.kernel.api;

/**
 * This event is fired after the schema is altered.
 */
public class SchemaChangedEvent extends KernelLifecycleEvent {

	/**
	 * The source goes to KernelLifecycleEvent unchanged; this event carries no further data.
	 */
	public SchemaChangedEvent(Object source) {
		super(source);
	}
}
