/*
 * Holds the paging window shared by the database-specific LIMIT builders and caches the rewritten
 * SQL with its bind values. The constructors only record start, count and the untouched SQL. A
 * subclass must call init() once its own fields are set; init() runs buildStatementValues and then
 * buildModifiedQuery and stores both results for the getters.
 */
package com.calvitro.kernel.engine.jdbc.limit;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.persistence.criteria.QueryProperties;

import java.util.List;

public abstract class AbstractLimitStatementBuilder implements LimitStatementBuilder {

    /**
     * Null until init() runs, like modifiedStatement.
     */
    private List<Object> modifiedStatementValues; //NOSONAR

    private String modifiedStatement; //NOSONAR

    private final int start; //NOSONAR

    private final int count; //NOSONAR

    private final String originalSql; //NOSONAR

    /**
     * Stays 0 unless the three-argument constructor supplies a value; this class only stores and
     * returns it.
     */
    private int mapRowOffset; //NOSONAR

    public AbstractLimitStatementBuilder(final String selectStr, final Pageable pageInfo) {
        Preconditions.checkArgument(pageInfo != null, "Paging information has to be provided!");
        final int originalStart = pageInfo.getPageNumber();
        Preconditions.checkArgument(originalStart >= 0, "start parameter cannot be lower than 0");
        // Converts the zero-based page number to a row offset, e.g. page 3 of size 25 gives start
        // 75 and count 25.
        this.start = pageInfo.getPageNumber() * pageInfo.getPageSize();
        this.count = pageInfo.getPageSize();
        this.originalSql = selectStr;
        this.mapRowOffset = 0;
    }

    @Override
    public void init() {
        this.modifiedStatementValues = buildStatementValues();
        this.modifiedStatement = buildModifiedQuery(originalSql);
    }

    public AbstractLimitStatementBuilder(final String selectStr, final QueryProperties pageInfo) {
        Preconditions.checkArgument(pageInfo != null, "Paging information has to be provided!");
        // The offset is used as given and max is not checked; the shown subclasses read a negative
        // max as no upper bound.
        Preconditions.checkArgument(pageInfo.getOffset() >= 0, "start parameter cannot be lower than 0");
        this.start = pageInfo.getOffset();
        this.count = pageInfo.getMax();
        this.originalSql = selectStr;
        this.mapRowOffset = 0;
    }

    public AbstractLimitStatementBuilder(final String selectString, final QueryProperties pageInfo, final int mapRowOffset) {
        // Delegates to the two-argument constructor, then replaces the zero offset it set.
        this(selectString, pageInfo);
        this.mapRowOffset = mapRowOffset;
    }

    /**
     * Builds the values of the modified SQL statement.
     * 
     * @return values
     */
    protected abstract List<Object> buildStatementValues();

    /**
     * Returns the modified SQL query.
     * 
     * @param selectStr
     *            original SELECT String
     * @return modified SQL query
     */
    protected abstract String buildModifiedQuery(String selectStr);

    @Override
    public List<Object> getModifiedStatementValues() {
        return modifiedStatementValues;
    }

    @Override
    public String getModifiedStatement() {
        return modifiedStatement;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getMapRowOffset() {
        return mapRowOffset;
    }
}
