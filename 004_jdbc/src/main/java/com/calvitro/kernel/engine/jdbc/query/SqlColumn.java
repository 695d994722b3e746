package com.calvitro.kernel.engine.jdbc.query;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class SqlColumn
{
	private final String dbColumnName;
	protected Object value;
	private Class<?> clazz;

	public SqlColumn(final String dbColumnName, final Object value, final Class<?> clazz)
	{
		this.dbColumnName = dbColumnName;
		this.value = value;
		this.clazz = clazz;
	}

	public SqlColumn(final String dbColumnName, final Object value)
	{
		this.dbColumnName = dbColumnName;
		this.value = value;
	}

	public SqlColumn(final String dbColumnName)
	{
		this.dbColumnName = dbColumnName;
	}

	public String getDbColumnName()
	{
		return dbColumnName;
	}

	public Class<?> getClazz()
	{
		return clazz;
	}

	/**
	 * Adds the value, if any, to the supplied list.
	 */
	void pushValue(final ImmutableList.Builder list)
	{
		// A null value contributes no bind value, so the bind list never holds nulls. An array
		// value contributes one bind value per element, matching marks().
		if (value instanceof Object[])
		{
			list.addAll(Arrays.asList((Object[]) value));
		}
		else if (value != null)
		{
			list.add(value);
		}
	}
	public Iterable<Object> getValue()
	{
		// One value gives a one-element list and null gives an empty list, so callers can iterate
		// without a null check. An array value gives one element per array element, matching marks().
		if (value instanceof Object[])
		{
			return Arrays.asList((Object[]) value);
		}
		return (value != null) ? Arrays.asList(value) : Collections.emptyList();
	}

	protected String marks()
	{
		// An array value renders one placeholder per element; three elements give "(?,?,?)".
		if (!Objects.isNull(value) && value instanceof Object[])
		{
			final Object[] values = (Object[]) value;
			return "(" + Joiner.on(",").join(IntStream.range(0, values.length).boxed().map(i -> "?").collect(Collectors.toList())) + ")";
		}
		return "?";
	}

}
