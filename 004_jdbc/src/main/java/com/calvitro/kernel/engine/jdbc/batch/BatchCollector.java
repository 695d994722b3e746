/*
 * Declares a collector of SQL updates, each given as a parameter array or a statement setter with
 * an optional check of its affected-row count; implementations may run updates at once or defer
 * them until batchUpdate.
 */
package com.calvitro.kernel.engine.jdbc.batch;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;

public interface BatchCollector {

    void addUpdate(String sql, Object... params);

    void addUpdate(String sql, ResultCheck resultCheck, Object... params);

    void addUpdate(String sql, PreparedStatementSetter setter);

    void addUpdate(String sql, ResultCheck resultCheck, PreparedStatementSetter setter);

    void batchUpdate(JdbcTemplate jdbcTemplate);

    interface ResultCheck {
        /**
         * Result check after the DB executed the statement
         */
        void checkResult(int result);
    }
}
