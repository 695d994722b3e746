/*
 * Reads one column of the given class per row and returns that element unchanged as the
 * constructed object.
 */
package com.calvitro.kernel.engine.jdbc.rowmapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SingleValueMapRowReader implements MapRowReader
{
	private final Class<?> clazz;

	public SingleValueMapRowReader(final Class<?> clazz)
	{
		this.clazz = clazz;
	}

	@Override
	public List<Class<?>> getColumnTypes()
	{
		// Copied into an ArrayList, so the returned list is mutable, unlike the singleton list.
		return new ArrayList<Class<?>>(Collections.singletonList(this.clazz));
	}

	@Override
	public Serializable constructObject(final Serializable[] elements)
	{
		// Only the first element is used; any others are ignored.
		return elements[0];
	}

}
