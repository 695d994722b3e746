/*
 * Counts create, update and delete events for each managed-object type over each configured
 * period, and serves the counts as strings by parameter name. afterPropertiesSet builds every
 * counter once, after injection, from the type system's type codes and the periods map. Event
 * handlers then increment all counters stored for the event's type and kind. Readers look up a
 * single counter by a "type - event - period" name. Without periods, no counters exist and every
 * read returns "<unavailable>".
 */
package com.calvitro.kernel.services.jmx.typesystem;

import com.calvitro.commons.monitoring.collector.Metric;
import com.calvitro.commons.monitoring.collector.metrics.TimeEventMetric;
import com.calvitro.kernel.api.KernelEventAware;
import com.calvitro.kernel.api.KernelEventType;
import com.calvitro.kernel.api.annotations.KernelEventHandler;
import com.calvitro.kernel.persistence.event.DefaultKernelEvent;
import com.calvitro.kernel.typesystem.TypeSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class TypeSystemStatisticsProviderImpl implements TypeSystemStatisticsProvider, InitializingBean, KernelEventAware
{

	private static final String CREATE_EVENT = "Create";
	private static final String UPDATE_EVENT = "Update";
	private static final String DELETE_EVENT = "Delete";

	private static final String FIELD_SEPARATOR = "-";

	/**
	 * Both maps hold the same Metric instances: parameter name to one metric, and "type - event"
	 * to that pair's metrics for all periods. An increment through the second map is therefore
	 * what readers of the first map see.
	 */
	private final Map<String, Metric> parameterCounterMap = new HashMap<>();
	private final Map<String, List<Metric>> typeEventCounterMap = new HashMap<>();
	private final SortedSet<String> parameterNames = new TreeSet<>();

	/**
	 * Period name to the length handed to TimeEventMetric; the period name also becomes the
	 * metric's name and the last part of the parameter name.
	 */
	private Map<String, Long> periods;

	@Autowired
	private TypeSystem typeSystem;

	@Override
	public Set<String> getParameterNames()
	{
		return parameterNames;
	}

	@Override
	public String getParameter(final String name)
	{
		final Metric counter = parameterCounterMap.get(name);

		// An unknown name yields the text "<unavailable>", never null.
		return counter != null ? String.valueOf(counter.getValue()) : "<unavailable>";
	}

	@KernelEventHandler(events = KernelEventType.CREATE)
	public void onCreateEvent(final DefaultKernelEvent event)
	{
		// The type code of the event's id selects the counters; types that were not present at
		// initialization have no entry and are ignored.
		onEvent(event.getHybrisId().getTypeCode(), CREATE_EVENT);
	}

	@KernelEventHandler(events = KernelEventType.UPDATE)
	public void onUpdateEvent(final DefaultKernelEvent event)
	{
		onEvent(event.getHybrisId().getTypeCode(), UPDATE_EVENT);
	}

	@KernelEventHandler(events = KernelEventType.DELETE)
	public void onDeleteEvent(final DefaultKernelEvent event)
	{
		onEvent(event.getHybrisId().getTypeCode(), DELETE_EVENT);
	}

	@Override
	public void afterPropertiesSet()
	{
		// A null or empty periods map leaves all three collections empty.
		if (periods != null && !periods.isEmpty())
		{
			for (final String typeCode : typeSystem.getManagedObjectTypeCodes())
			{
				for (final String periodName : periods.keySet())
				{
					final long periodValue = periods.get(periodName);

					// Every type gets three counters per period; for example, two types and two
					// periods produce 2 × 2 × 3 = 12 metrics.
					addCounter(typeCode, CREATE_EVENT, periodName, periodValue);
					addCounter(typeCode, UPDATE_EVENT, periodName, periodValue);
					addCounter(typeCode, DELETE_EVENT, periodName, periodValue);
				}
			}
		}
	}


	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	public void setPeriods(final Map<String, Long> periods)
	{
		this.periods = periods;
	}

	private void addCounter(final String typeCode, final String event, final String counterName, final long period)
	{
		final String typeEventKey = getTypeEventKey(typeCode, event);
		final String parameterName = getParameterName(typeCode, event, counterName);

		// A repeated parameter name aborts initialization with IllegalStateException instead of
		// replacing the existing counter.
		if (parameterCounterMap.containsKey(parameterName))
		{
			throw new IllegalStateException("Parameter (" + parameterName + ") alreasy exists!");
		}

		final Metric metric = new TimeEventMetric(counterName, period);
		parameterCounterMap.put(parameterName, metric);

		// The per-pair list is created lazily on its first period and collects one metric per
		// period.
		List<Metric> counterList = typeEventCounterMap.get(typeEventKey);
		if (counterList == null)
		{
			counterList = new ArrayList<>();
			typeEventCounterMap.put(typeEventKey, counterList);
		}
		counterList.add(metric);
		parameterNames.add(parameterName);

	}

	private void onEvent(final String typeCode, final String event)
	{
		final String key = getTypeEventKey(typeCode, event);

		final List<Metric> counterList = typeEventCounterMap.get(key);
		if (counterList != null)
		{
			for (final Metric typeCounter : counterList)
			{
				typeCounter.increment();
			}
		}
	}

	private String getTypeEventKey(final String typeCode, final String event)
	{
		// For example, type "Order" and event "Create" give the key "Order - Create"; with period
		// "hour", getParameterName gives "Order - Create - hour".
		return typeCode + " " + FIELD_SEPARATOR + " " + event;
	}

	private String getParameterName(final String typeCode, final String event, final String counterName)
	{
		final StringBuilder builder = new StringBuilder(typeCode);
		builder.append(" ").append(FIELD_SEPARATOR).append(" ");
		builder.append(event);
		builder.append(" ").append(FIELD_SEPARATOR).append(" ");
		builder.append(counterName);
		return builder.toString();
	}

}
