/*
 * Stores arbitrary objects as Java-serialized bytes in a binary column. setValue serializes the
 * value into an in-memory byte array and binds it as a stream. getValue deserializes the column's
 * stream back into an object. A null value and SQL NULL map to each other.
 */
package com.calvitro.kernel.engine.jdbc.valuemapper;

import com.calvitro.kernel.api.exceptions.SystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC-specific handling for {@link java.io.Serializable} objects.
 */
public class BlobReaderWriter implements ValueReaderWriter<Object>
{
	private static final Logger LOG = LoggerFactory.getLogger(BlobReaderWriter.class);

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public Object getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		Object object = null;
		InputStream inputStream = null;
		try
		{
			inputStream = resultSet.getBinaryStream(idx);
			// An object is read only when the driver returned a stream and the column was not
			// NULL. Otherwise the method returns null.
			if (inputStream != null && !resultSet.wasNull()) //NOSONAR
			{
				object = new ObjectInputStream(inputStream).readObject();
			}
		}
		catch (IOException | ClassNotFoundException | SQLException e)
		{
			// Stream, class-lookup and driver failures all surface as one SQLException that
			// carries the column index and the cause.
			throw new SQLException("could not read serialize value [idx=" + idx + "]", e);
		}
		finally
		{
			// Runs on both success and failure, so the driver's stream is released in either case.
			IOUtils.closeQuietly(inputStream);
		}

		return object;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final Object value) throws SQLException
	{
		if (value == null)
		{
			stmt.setNull(fieldIndex, Types.BLOB);
		}
		else
		{
			try
			{
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				final ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(value);
				final byte[] data = bos.toByteArray();
				// The whole serialized form is buffered first so that its exact byte length can be
				// passed along with the stream.
				stmt.setBinaryStream(fieldIndex, new ByteArrayInputStream(data), data.length);
			}
			catch (final IOException e)
			{
				LOG.error("could not write serializable  value [fieldIndex=" + fieldIndex + ",value=" + value + "] : ", e);
				// An IOException, for instance when the value or an object it references is not
				// serializable, is logged and rethrown as SystemException.
				throw new SystemException(e);
			}
			catch (final SQLException e)
			{
				LOG.error("could not write serializable  value [fieldIndex=" + fieldIndex + ",value=" + value + "] : ", e);
				throw e;
			}
		}
	}
}
