/*
 * Runs every update at once through the JdbcTemplate given at construction and hands its
 * affected-row count to the result check when one is given, so batchUpdate has nothing left to run
 * and ignores its argument.
 */
package com.calvitro.kernel.engine.jdbc.batch;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;

public class SimpleBatchCollector implements BatchCollector {

    private final JdbcTemplate jdbcTemplate;

    public SimpleBatchCollector(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void addUpdate(final String sql, final Object... params) {
        addUpdate(sql, null, params);
    }

    @Override
    public void addUpdate(final String sql, final ResultCheck resultCheck, final Object... params) {
        // A failing update throws from addUpdate itself, not from batchUpdate, and the params
        // array becomes the statement arguments.
        int result = jdbcTemplate.update(sql, params);
        if (resultCheck != null) {
            resultCheck.checkResult(result);
        }
    }

    @Override
    public void addUpdate(final String sql, final PreparedStatementSetter setter) {
        addUpdate(sql, null, setter);
    }

    @Override
    public void addUpdate(final String sql, final ResultCheck resultCheck, final PreparedStatementSetter setter) {
        int result = jdbcTemplate.update(sql, setter);
        if (resultCheck != null) {
            resultCheck.checkResult(result);
        }
    }

    @Override
    public void batchUpdate(final JdbcTemplate jdbcTemplate) {
        // updates are executed immediately
    }

}
