package com.calvitro.kernel.api;

import java.util.Map;

/**
 * The current values of one group of a live data aggregation: the group keys and the aggregated values by attribute
 * name.
 */
public class LiveDataDTO
{
	private String[] group;
	private Map<String, Object> attributes;

	public String[] getGroup()
	{
		return group;
	}

	public void setGroup(final String[] group)
	{
		this.group = group;
	}

	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	public void setAttributes(final Map<String, Object> attributes)
	{
		this.attributes = attributes;
	}
}
