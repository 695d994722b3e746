/*
 * Scans the configured listener beans at startup for methods annotated with KernelEventHandler and
 * wraps each in a HandlerMatcher. Later it filters each published batch per matcher and delivers
 * the matching events, either on the caller's thread or as a task on a timeout-bounded executor
 * run under the events' tenant. afterPropertiesSet must run before publishing; until then the
 * matcher list is empty and events reach no handler.
 */
package com.calvitro.kernel.persistence.event;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.KernelEventAware;
import com.calvitro.kernel.api.annotations.KernelEventHandler;
import com.calvitro.kernel.utils.TimeoutThreadPoolExecutor;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.EmbeddedValueResolverAware;
import org.springframework.util.StringValueResolver;

public class KernelEventDiscovery implements InitializingBean, EmbeddedValueResolverAware
{
	private StringValueResolver stringValueResolver;
	private final List<HandlerMatcher> matchers = new ArrayList<HandlerMatcher>();
	private List<KernelEventAware> eventHandlers;
	private TenantContextService tenantContextService;
	private TimeoutThreadPoolExecutor taskExecutor;
	private long eventProcessingTimeout;

	public void afterPropertiesSet()
	{
		// Without handlers the existing matcher list is kept, which is empty at first, so nothing
		// is delivered.
		if (eventHandlers == null)
		{
			return;
		}

		// Clearing first keeps a repeated initialisation from registering each handler twice.
		matchers.clear();
		for (final KernelEventAware listener : eventHandlers)
		{
			final Class<?> type = listener.getClass();
			// getDeclaredMethods sees only methods declared on the listener's own class, not
			// inherited ones.
			for (final Method method : type.getDeclaredMethods())
			{
				if (method.getAnnotation(KernelEventHandler.class) != null)
				{
					final HandlerMethodArgument argumentType = checkMethodArgument(method);
					if (argumentType == HandlerMethodArgument.WRONG)
					{
						// One badly typed handler fails the whole bean initialisation.
						throw new IllegalArgumentException(
								"Handler method should have one parameter of type KernelEvent or Collection<KernelEvent>: " + method);
					}

					if (argumentType == HandlerMethodArgument.SINGLE)
					{
						matchers.add(new HandlerMatcher(listener, method, false, stringValueResolver));
					}
					else
					{
						matchers.add(new HandlerMatcher(listener, method, true, stringValueResolver));
					}
				}
			}
		}
	}

	public void publishEventSynchronously(final DefaultKernelEvent event)
	{
		publishEventSynchronously(Collections.singleton(event));
	}

	public void publishEventAsynchronously(final DefaultKernelEvent event)
	{
		publishEventAsynchronously(Collections.singleton(event));
	}

	public void publishEventAsynchronously(final Collection<DefaultKernelEvent> events)
	{
		// A null collection is ignored here; each matcher with at least one match gets its own
		// task.
		if (events != null)
		{
			for (final HandlerMatcher handler : matchers)
			{
				final Collection<DefaultKernelEvent> matched = getEventsForHandler(handler, events);
				if (!matched.isEmpty())
				{

					// The tenant is read from the first matched event, and the whole batch runs
					// under it.
					final String tenant = matched.iterator().next().getHybrisId().getTenant();
					final Runnable task = createEventProcessingTask(tenant, handler, matched);
					// Every task gets the same configured timeout, and the handler method's
					// toString serves as its description.
					taskExecutor.execute(task, eventProcessingTimeout, handler.getHandlerMethod().toString());
				}
			}
		}
	}

	private Runnable createEventProcessingTask(final String tenant, final HandlerMatcher handler,
			final Collection<DefaultKernelEvent> matched)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// The handler runs on an executor thread, inside the tenant context of the events.
				tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenant)
				{
					@Override
					public Void execute()
					{
						handler.invoke(matched);
						return null;
					}
				});
			}
		};
	}

	public void publishEventSynchronously(final Collection<DefaultKernelEvent> events)
	{
		// Handlers run in discovery order on the caller's thread; an exception from one stops the
		// later ones.
		for (final HandlerMatcher handler : matchers)
		{
			final Collection<DefaultKernelEvent> matched = getEventsForHandler(handler, events);
			if (!matched.isEmpty())
			{
				handler.invoke(matched);
			}
		}
	}

	private Collection<DefaultKernelEvent> getEventsForHandler(final HandlerMatcher handler,
			final Collection<DefaultKernelEvent> events)
	{
		// The list is created only on the first match. A single-event input that matches is
		// returned as is. With three events of which two match, a new list holds those two in
		// order; with no match, the shared immutable empty list comes back.
		Collection<DefaultKernelEvent> list = null;

		for (final DefaultKernelEvent event : events)
		{
			if (handler.matches(event))
			{
				if (list == null)
				{
					if (events.size() == 1)
					{
						return events; // shortcut
					}
					else
					{
						list = new ArrayList<DefaultKernelEvent>();
					}
				}
				list.add(event);
			}
		}

		return (list == null) ? Collections.<DefaultKernelEvent> emptyList() : list;
	}

	private enum HandlerMethodArgument
	{
		SINGLE, COLLECTION, WRONG
	}

	/**
	 * The parameter type must be Collection or a supertype of it, so a List parameter is WRONG,
	 * and an Object parameter counts as COLLECTION. Collection<KernelEvent> or a raw Collection is
	 * COLLECTION, while a wildcard such as Collection<? extends KernelEvent> is WRONG because its
	 * argument is not a Class.
	 */
	private HandlerMethodArgument checkMethodArgument(final Method method)
	{
		final Class<?>[] paramTypes = method.getParameterTypes();
		// one parameter only
		if (paramTypes.length != 1)
		{
			return HandlerMethodArgument.WRONG;
		}
		if (paramTypes[0].isAssignableFrom(Collection.class))
		{

			final Type paramType = method.getGenericParameterTypes()[0];
			if (!(paramType instanceof ParameterizedType))
			{
				// raw collection
				return HandlerMethodArgument.COLLECTION;
			}
			final Type[] args = ((ParameterizedType) paramType).getActualTypeArguments();
			if (args.length == 1 && args[0] instanceof Class && ((Class<?>) args[0]).isAssignableFrom(DefaultKernelEvent.class))
			{
				return HandlerMethodArgument.COLLECTION;
			}
		}
		else if (paramTypes[0].isAssignableFrom(DefaultKernelEvent.class))
		{
			return HandlerMethodArgument.SINGLE;
		}
		return HandlerMethodArgument.WRONG;
	}

	@Required
	public void setTaskExecutor(final TimeoutThreadPoolExecutor taskExecutor)
	{
		this.taskExecutor = taskExecutor;
	}

	public TimeoutThreadPoolExecutor getTaskExecutor()
	{
		return taskExecutor;
	}


	@Required
	public void setTenantContextService(final TenantContextService tenantContextService)
	{
		this.tenantContextService = tenantContextService;
	}

	@Required
	public void setEventProcessingTimeout(final long eventProcessingTimeout)
	{
		this.eventProcessingTimeout = eventProcessingTimeout;
	}


	/**
	 * Execute a runnable with a timeout.
	 *
	 * @param runnable
	 *           the {@link Runnable} to run
	 * @param timeoutInMilliseconds
	 *           the timeout in milliseconds
	 * @param description
	 *           the description of the task
	 */
	public void runWithTimeout(final Runnable runnable, final int timeoutInMilliseconds, final String description)
	{
		// Uses the same executor as asynchronous event delivery, so these tasks share its threads.
		taskExecutor.execute(runnable, timeoutInMilliseconds, description);
	}

	public void setEventHandlers(final List<KernelEventAware> eventHandlers)
	{
		this.eventHandlers = eventHandlers;
	}

	public void setEmbeddedValueResolver(final StringValueResolver resolver)
	{
		// Matchers take the resolver when they are built, so it has to be set before
		// afterPropertiesSet.
		this.stringValueResolver = resolver;

	}

}
