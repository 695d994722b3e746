/*
 * A column whose value is a List, expanding to one placeholder and one bind value per element, as
 * used for IN conditions.
 */
package com.calvitro.kernel.engine.jdbc.query;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

public class SqlColumnList extends SqlColumn
{
	public SqlColumnList(final String dbColumnName, final List value, final Class<?> clazz)
	{
		super(dbColumnName, value, clazz);
	}

	public SqlColumnList(final String dbColumnName, final List value)
	{
		super(dbColumnName, value);
	}

	public SqlColumnList(final String dbColumnName)
	{
		super(dbColumnName);
	}

	@Override
	void pushValue(final ImmutableList.Builder list)
	{
		list.addAll((Iterable) value);
	}

	@Override
	protected String marks()
	{
		// Needs a non-null List value; three elements give (?,?,?), in the same order pushValue
		// adds the bind values.
		return Joiner.on("").join("(", Joiner.on(",").join(Collections.nCopies(((List) value).size(), "?")), ")");
	}

	@Override
	public Iterable<Object> getValue()
	{
		return (Iterable<Object>) value;
	}
}
