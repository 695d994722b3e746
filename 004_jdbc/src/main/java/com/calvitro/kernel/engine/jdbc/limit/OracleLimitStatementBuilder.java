package com.calvitro.kernel.engine.jdbc.limit;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.persistence.criteria.QueryProperties;

import java.util.ArrayList;
import java.util.List;

public class OracleLimitStatementBuilder extends AbstractLimitStatementBuilder {

	public OracleLimitStatementBuilder(final String selectStr, final Pageable pageInfo) {
		super(selectStr, pageInfo);
		init();
	}

	public OracleLimitStatementBuilder(final String selectString, final QueryProperties pageInfo,
			final int mapRowOffset)
	{
		super(selectString, pageInfo, mapRowOffset);
		init();
	}

	@Override
	protected List<Object> buildStatementValues() {
		final List<Object> result = new ArrayList<>();
		// maxRowNumber == count + start; a negative count means no limit.
		final int maxRownum = getCount() < 0 ? Integer.MAX_VALUE : getStart() + getCount();
		// Upper bound first (inclusive), then the exclusive lower bound: start 20 and count 10
		// select row numbers 21 to 30.
		result.add(Integer.valueOf(maxRownum));
		result.add(Integer.valueOf(getStart()));
		return result;
	}

	@Override
	protected String buildModifiedQuery(final String selectStr) {
		Preconditions.checkArgument(selectStr != null, "SQL query is null!");

		// Oracle before 12c does not support LIMIT/OFFSET: ROWNUM is numbered over the ordered
		// inner query. The row number is the last result column, so the original columns keep
		// their positions.
		return new StringBuilder("SELECT * FROM (SELECT inner_query.*, ROWNUM AS limit_rownum FROM (")
				.append(selectStr).append(") inner_query WHERE ROWNUM <= ?) WHERE limit_rownum > ?")
				.toString();
	}
}
