/*
 * Binds one annotated handler method on a listener to the event types and type codes named in its
 * KernelEventHandler annotation. It decides whether an event matches and calls the method either
 * once with the whole collection (bulk) or once per event. Type codes written as ${...} are
 * resolved through the string value resolver and split on commas. The three "all" flags are
 * computed once in the constructor so matching can short-cut.
 */
package com.calvitro.kernel.persistence.event;

import com.calvitro.kernel.api.KernelEvent;
import com.calvitro.kernel.api.KernelEventType;
import com.calvitro.kernel.api.annotations.KernelEventHandler;
import com.calvitro.kernel.api.exceptions.SystemException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.StringValueResolver;

class HandlerMatcher
{
	private static final String TYPECODE_SEPARATOR = ",";

	/* annotation value for property prefix and suffix */
	private static final String PROPERTY_PREFIX = "${";
	private static final String PROPERTY_SUFFIX = "}";
	private final Object listener;
	private final Method handlerMethod;
	private final Set<String> typeCodes;
	private final Set<KernelEventType> eventTypes;
	private final boolean allEventTypes;
	private final boolean allTypeCodes;
	private final boolean allEvents;
	private final boolean bulkMode;
	private final StringValueResolver stringValueResolver;

	HandlerMatcher(final Object listener, final Method handlerMethod, final boolean bulkMode,
			final StringValueResolver stringValueResolver)
	{
		this.listener = listener;
		this.handlerMethod = handlerMethod;
		this.bulkMode = bulkMode;
		this.stringValueResolver = stringValueResolver;
		final KernelEventHandler annotation = handlerMethod.getAnnotation(KernelEventHandler.class);

		typeCodes = new HashSet<String>();

		// Empty codes are skipped, so an annotation whose only code is "" leaves the set empty,
		// which means every type code.
		for (final String code : annotation.typeCodes())
		{
			if (!code.isEmpty())
			{
				if (isProperty(code))
				{
					typeCodes.addAll(convertToTypecodeStrings(code));
				}
				else
				{
					typeCodes.add(code);
				}
			}
		}

		eventTypes = new HashSet<KernelEventType>();
		for (final KernelEventType eventType : annotation.events())
		{
			eventTypes.add(eventType);
		}

		// No type codes means any type code matches.
		allTypeCodes = typeCodes.isEmpty() || (typeCodes.size() == 1 && typeCodes.iterator().next().isEmpty());
		// ALL among the events means any event type; allEvents needs both wildcards.
		allEventTypes = eventTypes.contains(KernelEventType.ALL);
		allEvents = allEventTypes && allTypeCodes;
	}

	public Method getHandlerMethod()
	{
		return handlerMethod;
	}

	/**
	 * Bulk mode passes the collection as the single argument; otherwise events go one call each,
	 * in iteration order. Reflection failures, including an exception thrown by the handler, are
	 * wrapped in SystemException, and in per-event mode that stops the remaining events.
	 */
	public void invoke(final Collection<DefaultKernelEvent> events)
	{
		try
		{
			if (bulkMode)
			{
				handlerMethod.invoke(listener, events);
			}
			else
			{
				for (final KernelEvent event : events)
				{
					handlerMethod.invoke(listener, event);
				}
			}
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new SystemException(e);
		}
	}

	public Object getListener()
	{
		return listener;
	}

	/**
	 * With events {X} and no type codes, any X event matches whatever its type code; with ALL and
	 * codes {a}, any event on type code a matches. With both sets given, both must hold, so an
	 * empty events list never matches.
	 */
	boolean matches(final KernelEvent event)
	{
		if (allEvents)
		{
			return true;
		}

		if (allTypeCodes)
		{
			if (eventTypes.contains(event.getEventType()))
			{
				return true;
			}
		}

		if (allEventTypes)
		{
			if (typeCodes.contains(event.getHybrisId().getTypeCode()))
			{
				return true;
			}
		}

		return eventTypes.contains(event.getEventType()) && typeCodes.contains(event.getHybrisId().getTypeCode());
	}

	/**
	 * For example, "${codes}" resolving to "a, b" loses its whitespace to become "a,b" and yields
	 * {"a","b"}. An empty result or the placeholder coming back unchanged throws
	 * IllegalArgumentException, which surfaces from the constructor.
	 */
	protected Set<String> convertToTypecodeStrings(final String property)
	{
		String value = stringValueResolver.resolveStringValue(property);

		if (StringUtils.isEmpty(value) || value.equals(property))
		{
			throw new IllegalArgumentException("Failed to convert property [" + property
					+ "] to a set of typecode strings. The property could not be resolved.");
		}
		else
		{
			// remove white spaces
			value = value.replaceAll("\\s", "");
			final String[] values = value.split(TYPECODE_SEPARATOR);

			return new HashSet<>(Arrays.asList(values));
		}
	}

	protected boolean isProperty(final String value)
	{
		// Only the prefix and suffix are checked, so any "${...}" string is sent to the resolver.
		return (value.startsWith(PROPERTY_PREFIX) && value.endsWith(PROPERTY_SUFFIX));
	}
}
