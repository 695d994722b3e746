/*
 * Appends a LIMIT ? OFFSET ? clause to the SQL and supplies the two matching bind values. Each
 * constructor calls init() right after super, so both are ready when construction returns.
 */
package com.calvitro.kernel.engine.jdbc.limit;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.persistence.criteria.QueryProperties;

import java.util.ArrayList;
import java.util.List;

public class DefaultLimitStatementBuilder extends AbstractLimitStatementBuilder {

	public DefaultLimitStatementBuilder(final String selectStr, final Pageable pageInfo) {
		super(selectStr, pageInfo);
		init();
	}

	public DefaultLimitStatementBuilder(final String selectString, final QueryProperties pageInfo,
			final int mapRowOffset)
	{
		super(selectString, pageInfo, mapRowOffset);
		init();
	}

	@Override
	protected List<Object> buildStatementValues() {
		final List<Object> result = new ArrayList<>();
		// A negative count becomes Integer.MAX_VALUE, which leaves the result effectively
		// unlimited.
		final int maxRownum = getCount() < 0 ? Integer.MAX_VALUE : getCount();
		// Count comes first to match the LIMIT placeholder, then start for OFFSET: page 2 of size
		// 10 binds 10 and then 20.
		result.add(Integer.valueOf(maxRownum));
		result.add(Integer.valueOf(getStart()));
		return result;
	}

	@Override
	protected String buildModifiedQuery(final String selectStr) {
		Preconditions.checkArgument(selectStr != null, "SQL query is null!");

		final StringBuilder sb = new StringBuilder(selectStr);
		return sb.append(" LIMIT ? OFFSET ?").toString();
	}
}
