/*
 * Quartz JDBC delegate that returns null for a SQL NULL or zero-length blob column instead of
 * trying to deserialize it. Other values are read with getObject and cast to byte[]. They are then
 * either Java-deserialized or, for job data when properties are in use, handed back unparsed as a
 * byte stream.
 */
package com.calvitro.kernel.scheduler.delegate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;

/**
 * This class is used to deserialize NULL and empty blob values properly.
 */
public class HanaDbDelegate extends StdJDBCDelegate
{
	protected Object getObjectFromBlob(ResultSet rs, String colName) throws ClassNotFoundException, IOException,
			SQLException
	{
		Object object = rs.getObject(colName);
		if (isEmpty(object))
		{
			return null;
		}
		try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream((byte[]) object)))
		{
			return is.readObject();
		}
	}

	private boolean isEmpty(final Object object)
	{
        if (object == null)
        {
            return true;
        }
        if (object instanceof byte[] && ((byte[]) object).length < 1)
        {
            return true;
        }
        return false;
    }

	@Override
	protected Object getJobDataFromBlob(final ResultSet rs, final String colName) throws ClassNotFoundException, IOException,
			SQLException
	{
		// With canUseProperties the bytes are returned as a stream for the caller to parse.
		// Otherwise job data goes through the same deserialization as other blobs.
		if (canUseProperties())
		{
			final Object object = rs.getObject(colName);
			if (isEmpty(object))
			{
				return null;
			}
			else
			{
				return new ByteArrayInputStream((byte[]) object);
			}
		}
		return getObjectFromBlob(rs, colName);
	}
}
