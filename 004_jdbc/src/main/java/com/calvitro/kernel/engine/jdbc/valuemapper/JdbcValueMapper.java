/*
 * Picks a ValueReaderWriter by Java class and delegates each read or write to it. The
 * class-to-handler table is built once per instance during field initialization and wrapped
 * read-only, and setValue and readValue share it unchanged. Lookup is by exact class, with a
 * fallback to the blob handler for any other Serializable class. A class matching neither is
 * rejected with IllegalArgumentException.
 */
package com.calvitro.kernel.engine.jdbc.valuemapper;

import com.calvitro.kernel.api.HybrisId;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * JDBC implementation for default {@link ValueMapper}
 */
public class JdbcValueMapper implements ValueMapper
{
	/**
	 * Filled by createJdbcValueMappings during field initialization, before any constructor body
	 * runs. That method is final, so subclasses cannot change the table.
	 */
	private final Map<Class<?>, ValueReaderWriter<?>> jdbcValueMappings = Collections.unmodifiableMap(createJdbcValueMappings());

	@SuppressWarnings("unchecked")
	private <T> ValueReaderWriter<T> getValueReaderWriter(final Class<T> javaClass) throws IllegalArgumentException
	{
		if (javaClass == null)
		{
			throw new IllegalArgumentException("the javaClass argument is null");
		}
		ValueReaderWriter<T> readerWriter = (ValueReaderWriter<T>)jdbcValueMappings.get(javaClass);
		//try to support subclasses of serializable as well
		if (readerWriter == null && Serializable.class.isAssignableFrom(javaClass))
		{
			readerWriter = (ValueReaderWriter<T>)jdbcValueMappings.get(Serializable.class);
		}
		if (readerWriter == null)
		{
			// Reached only for classes that are neither mapped nor Serializable.
			throw new IllegalArgumentException("not even a default ValueReader found for " + javaClass + " (mapping is "
					+ jdbcValueMappings + ")");
		}
		return readerWriter;
	}


	/**
	 * Creates the mappings from java classes to their reader/writers.
	 * 
	 * @return jdbcValueMappings
	 */
	protected final Map<Class<?>, ValueReaderWriter<?>> createJdbcValueMappings()
	{
		final Map<Class<?>, ValueReaderWriter<?>> mapping = new HashMap<>();
		mapping.put(String.class, new StringReaderWriter());
		mapping.put(HybrisId.class, new StringReaderWriter());
		mapping.put(Class.class, new ClassReaderWriter());
		mapping.put(Integer.class, new IntegerReaderWriter());
		mapping.put(Byte.class, new ByteReaderWriter());
		mapping.put(Short.class, new ShortReaderWriter());
		mapping.put(Character.class, new CharacterReaderWriter());
		mapping.put(Double.class, new DoubleReaderWriter());
		mapping.put(Number.class, new NumberReaderWriter());
		mapping.put(BigDecimal.class, new BigDecimalReaderWriter());
		mapping.put(BigInteger.class, new BigIntegerReaderWriter());
		mapping.put(Boolean.class, new BooleanReaderWriter());
		mapping.put(Long.class, new LongReaderWriter());
		mapping.put(Float.class, new FloatReaderWriter());
		mapping.put(Date.class, new DateReaderWriter());
		mapping.put(Serializable.class, new BlobReaderWriter());
		mapping.put(Map.class, new BlobReaderWriter());
		// Object reuses the same BlobReaderWriter instance registered for Serializable. Map has
		// its own blob handler, which matches only the exact Map key.
		mapping.put(Object.class, mapping.get(Serializable.class));//NOSONAR
		return mapping;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueMapper#setValue(PreparedStatement, int, Class, Object)
	 */
	@Override
	public <T> void setValue(final PreparedStatement stmt, final int index, final Class<T> attributeClass, final T columnValue)
			throws IllegalArgumentException, SQLException
	{
		getValueReaderWriter(attributeClass).setValue(stmt, index, columnValue);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueMapper#readValue(ResultSet, int, Class)
	 */
	@Override
	public <T> T readValue(final ResultSet resultSet, final int idx, final Class<T> javaClass)
			throws IllegalArgumentException, SQLException
	{
		return getValueReaderWriter(javaClass).getValue(resultSet, idx);
	}
}
