/*
 * Maps a single result-set column to a HybrisId by reading it as text; the column is 1 by default
 * or the one given to the constructor.
 */
package com.calvitro.kernel.engine.jdbc.rowmapper;

import com.calvitro.kernel.api.HybrisId;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class RowMapper4HybrisId implements RowMapper<HybrisId>
{
	private int columnNumber = 1;

	public RowMapper4HybrisId()
	{
	}

	public RowMapper4HybrisId(final int columnNumber)
	{
		this.columnNumber = columnNumber;
	}

	@Override
	public HybrisId mapRow(final ResultSet rs, final int rowNum) throws SQLException
	{
		return HybrisId.valueOf(rs.getString(columnNumber));
	}
}
