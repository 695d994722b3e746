package com.calvitro.kernel.engine.jdbc.rowmapper;

import java.io.Serializable;
import java.util.List;

/**
 * Constructs a java Serializable map key or value for {@link RowCallback4SingleMap} from its column values
 */
public interface MapRowReader
{
	/**
	 * Column types in read order; the list size fixes how many columns are consumed.
	 */
	public List<Class<?>> getColumnTypes();

	public Serializable constructObject(Serializable[] elements);
}
