package com.calvitro.kernel.persistence.event;

import com.calvitro.kernel.api.DistributedApplicationEvent;
import com.calvitro.kernel.api.EventService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class EventServiceImpl implements EventService, ApplicationContextAware, InitializingBean,
		ApplicationListener<ApplicationEvent>
{
	/**
	 * Logs under the EventService interface name rather than this class.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(EventService.class);

	private ApplicationContext applicationContext;

	public void afterPropertiesSet()
	{
		// nothing to do here
	}

	public synchronized void onApplicationEvent(final ApplicationEvent event)
	{
		// nothing to do here
	}

	@Override
	public void publishEvent(final ApplicationEvent event)
	{
		// Any exception from publishing is logged and swallowed, so the caller is never told that
		// a publish failed.
		try
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug("Publishing event {}", event);
			}
			applicationContext.publishEvent(event);
		}
		catch (final Exception e)
		{
			LOG.error("Event could not be published", e);
		}
	}

	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;
	}

	/**
	 * The cluster flag is ignored; the event is only published to this application context.
	 */
	@Override
	public void publishEvent(final DistributedApplicationEvent event, final boolean cluster)
	{
		publishEvent(event);
	}
}
