package com.calvitro.kernel.persistence.event;

import com.calvitro.kernel.api.DistributedApplicationEvent;
import com.calvitro.kernel.api.EventService;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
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

	private JChannel channel;

	/**
	 * Events distributed by the other nodes of the channel are published here as they arrive. Their
	 * source does not travel, so they read as not local.
	 */
	public void afterPropertiesSet()
	{
		if (channel != null)
		{
			channel.setReceiver(new ReceiverAdapter()
			{
				@Override
				public void receive(final Message msg)
				{
					if (!msg.getSrc().equals(channel.getAddress()))
					{
						publishEvent((ApplicationEvent) msg.getObject());
					}
				}
			});
		}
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
	 * Publishes the event here and, with the cluster flag and a channel, sends it to the other nodes.
	 */
	@Override
	public void publishEvent(final DistributedApplicationEvent event, final boolean cluster)
	{
		publishEvent(event);
		if (cluster && channel != null)
		{
			try
			{
				channel.send(null, event);
			}
			catch (final Exception e)
			{
				LOG.error("Event could not be distributed", e);
			}
		}
	}

	/**
	 * The cluster's channel (ChannelBeanFactory); none keeps every event on this node.
	 */
	public void setChannel(final JChannel channel)
	{
		this.channel = channel;
	}
}
