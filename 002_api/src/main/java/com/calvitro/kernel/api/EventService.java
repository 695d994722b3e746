package com.calvitro.kernel.api;

import org.springframework.context.ApplicationEvent;

/**
 * The boolean overload chooses whether a DistributedApplicationEvent is sent to other instances.
 */
public interface EventService
{
	/**
	 * Publishes the given ApplicationEvent.
	 */
	void publishEvent(ApplicationEvent applicationEvent);

	/**
	 * Publishes the given DistributedApplicationEvent.
	 *
	 * @param distributed whether the event is to be distributed to other instances
	 */
	void publishEvent(DistributedApplicationEvent event, boolean distributed);

}
