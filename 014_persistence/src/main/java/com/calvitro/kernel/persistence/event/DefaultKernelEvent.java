/*
 * Carries one change to a managed object: its id, the kind of change, and the current and previous
 * attribute maps keyed by attribute name. The timestamp comes from the modified time in the
 * current values, or from the clock when there are no current values. Equality and hashing use
 * only the id and event type, so two events of the same kind on the same object are equal whatever
 * their values or times.
 */
package com.calvitro.kernel.persistence.event;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.KernelEvent;
import com.calvitro.kernel.api.KernelEventType;
import com.calvitro.kernel.api.ManagedObject;

import java.util.Date;
import java.util.Map;

public class DefaultKernelEvent implements KernelEvent
{

	private static final long serialVersionUID = 8992174441013989221L;
	private final HybrisId hybrisId;
	private final KernelEventType eventType;
	private final Map<String, Object> currentValue; //NOSONAR
	private final Map<String, Object> previousValue; //NOSONAR
	private final long timestamp;

	public DefaultKernelEvent(final HybrisId hybrisId, final KernelEventType eventType, final Map<String, Object> currentValue,
			final Map<String, Object> previousValue)
	{
		this.hybrisId = hybrisId;
		this.eventType = eventType;
		this.currentValue = currentValue;
		this.previousValue = previousValue;
		// Runs after the maps are assigned but reads only its argument; a bad modified time makes
		// the constructor throw.
		this.timestamp = resolveTimestamp(currentValue);
	}

	/**
	 * A null map gives the current clock time. Otherwise the map must hold a Date under the
	 * MODIFIEDTIME name, or checkArgument throws IllegalArgumentException. For example, a Date of
	 * 1500 ms gives a timestamp of 1500.
	 */
	private long resolveTimestamp(final Map<String, Object> currentValues)
	{
		if (currentValues == null)
		{
			return System.currentTimeMillis();
		}
		final Object value = currentValues.get(ManagedObject.MODIFIEDTIME.name());
		Preconditions.checkArgument(value != null, "Modified time should be set in updated record");
		Preconditions.checkArgument(value instanceof Date, "Modified time should be of type java.util.Date");

		return ((Date) value).getTime();
	}

	@Override
	public HybrisId getHybrisId()
	{
		return hybrisId;
	}

	public Map<String, Object> getCurrentValues()
	{
		return currentValue;
	}

	public Map<String, Object> getPreviousValues()
	{
		return previousValue;
	}

	@Override
	public KernelEventType getEventType()
	{
		return eventType;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	@Override
	public String toString()
	{
		// Gives the event type name, a space, then the id, for example the name followed by the
		// id's own text.
		return eventType.name() + " " + hybrisId.toString();
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields equals compares, keeping the hashCode/equals contract.
		return Objects.hashCode(hybrisId, eventType);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
		{
			return true;
		}

		// Uses instanceof, so a subclass instance can equal this one; null falls to false.
		if (obj instanceof DefaultKernelEvent)
		{
			final DefaultKernelEvent other = (DefaultKernelEvent) obj;
			return Objects.equal(this.hybrisId, other.hybrisId) && Objects.equal(this.eventType, other.eventType);
		}
		else
		{
			return false;
		}
	}
}
