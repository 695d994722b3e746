package com.calvitro.kernel.api;

import org.springframework.context.ApplicationEvent;

/**
 * {@code DistributedApplicationEvent} can be distributed.
 *
 * <ol>
 * <li> {@code source} is {@code this}, this event is for broadcasting to other instances;
 * <li> {@code source} is not {@code this}, this event is local.
 * </ol>
 */
public abstract class DistributedApplicationEvent extends ApplicationEvent
{
	private static final long serialVersionUID = -5722954454274349244L;

	/**
	 * @param source The source object must be serializable!
	 */
	public DistributedApplicationEvent(Object source)
	{
		super(source);
	}

	/**
	 * Overwrites source with specified object. Any source other than {@code this} marks the event as local.
	 */
	public void setSource(Object source)
	{
		this.source = source;
	}

	/**
	 * Sets {@code source} to {@code this} which indicates this event as a distributed one.
	 */
	public void setDistributed()
	{
		source = this;
	}

	public boolean isLocal()
	{
		// A null source also counts as distributed. ApplicationEvent's source field is transient,
		// so a deserialized event has a null source and reads as not local.
		return (source != null && source != this);
	}

	@Override
	public String toString()
	{
		// A distributed event prints no source suffix; otherwise ":" + source would call this
		// toString recursively.
		String src = source == this ? "" : ":" + source;
		return this.getClass().getName() + "[" + (isLocal() ? "LOCAL" : "REMOTE") + "]" + src;
	}
}
