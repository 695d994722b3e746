/*
 * Rewrites a query for SQL Server paging. It cuts off the trailing ORDER BY and wraps the query
 * when it contains distinct. It then puts a ROW_NUMBER() column after the first select and turns
 * the result into a WITH query filtered on that number between two placeholders.
 */
package com.calvitro.kernel.engine.jdbc.limit;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.persistence.criteria.QueryProperties;

import java.util.ArrayList;
import java.util.List;

public class MSSqlServerLimitStatementBuilder extends AbstractLimitStatementBuilder {

	private final String INNER_SELECT_ALIAS = "temp";

	private final String selectQuery;

	public MSSqlServerLimitStatementBuilder(final String selectStr, final Pageable pageInfo) {
		super(selectStr, pageInfo);
		// Set before init(), since buildModifiedQuery reads selectQuery; the Pageable path selects
		// only id, the other path selects everything.
		selectQuery = "id";
		init();
	}

	public MSSqlServerLimitStatementBuilder(final String selectString, final QueryProperties pageInfo,
			final int mapRowOffset)
	{
		super(selectString, pageInfo, mapRowOffset);
		selectQuery = "*";
		init();
	}

	@Override
	protected List<Object> buildStatementValues() {
		final List<Object> result = new ArrayList<>();
		// maxRowNumber == count + start
		final int maxRownum = getCount() < 0 ? Integer.MAX_VALUE : getStart() + getCount();
		result.add(Integer.valueOf(getStart()));
		// Row numbers start at 1, so start 20 and count 10 bind 20 and 30 and pick rows 21 to 30.
		result.add(Integer.valueOf(maxRownum));
		return result;
	}

	@Override
	protected String buildModifiedQuery(final String selectStr) {
		Preconditions.checkArgument(selectStr != null, "SQL query is null!");

		// SQL Server does not support the LIMIT keyword. use solution with
		// "WITH" and the function "ROW_NUMBER()"
		final StringBuilder sb = new StringBuilder(selectStr.toLowerCase());
		CharSequence orderby = cutEndOrderBy(sb);

		if (sb.toString().contains("distinct")) {
			insertForDistinct(sb);
			// 'order by' have to be adjusted for table prefix of the inner
			// statement
			orderby = adjustOrderBy(orderby);
		}

		insertRowNumberFunction(sb, orderby);

		sb.insert(0, "WITH query AS (").append(") SELECT " + selectQuery + " FROM query ");

		// additional where clause for pagination
		sb.append("WHERE __hybris_limit_query__ > ? AND __hybris_limit_query__ <= ?");
		return sb.toString();
	}

	private CharSequence adjustOrderBy(final CharSequence orderby) {
		final String orderClause = orderby.toString();
		final String tableNamesFollowedByDot = "[\"']?[a-zA-Z]+[a-zA-Z$0-9]*[\"']?\\.";
		// For example, order by p.name becomes order by temp.name, so the ordering refers to the
		// alias of the wrapping select.
		return orderClause.replaceAll(tableNamesFollowedByDot, INNER_SELECT_ALIAS + ".");
	}

	private void insertForDistinct(final StringBuilder sb) {
		// After this, the first select is the outer one, so the row number is computed over the
		// already distinct rows.
		sb.insert(0, "select * from ( ").append(") as ").append(INNER_SELECT_ALIAS);
	}

	private CharSequence cutEndOrderBy(final StringBuilder sb) {
		// Everything from the first order by to the end is taken as the clause; an index of 0
		// counts as not found.
		final int orderByIndex = sb.indexOf("order by");
		// ROW_NUMBER function always requires ORDER BY statement
		final CharSequence orderby = orderByIndex > 0 ? sb.subSequence(orderByIndex, sb.length()) : "ORDER BY id";
		if (orderByIndex > 0) {
			sb.delete(orderByIndex, orderByIndex + orderby.length());
		}
		return orderby;
	}

	private void insertRowNumberFunction(final StringBuilder sql, final CharSequence orderby) {
		final int selectEndIndex = sql.indexOf("select") + "select".length();
		sql.insert(selectEndIndex, new StringBuilder().append(" ROW_NUMBER() OVER (").append(orderby)
				.append(") as __hybris_limit_query__,").toString());
	}
}
