/*
 * Runs Oracle update groups that carry result checks itself, before the inherited batch run.
 * preProcess removes such groups from the list and runs each one either one statement at a time or
 * through a ConnectionCallback. That callback uses the driver's own batching, configured by
 * reflection on the native OraclePreparedStatement. Groups without result checks are left for
 * DefaultBatchCollector.batchUpdate. On the native path every executeUpdate queues a row, and the
 * driver sends them once batchSize rows wait, after which the reported count is compared with the
 * rows sent.
 */
package com.calvitro.kernel.engine.jdbc.batch;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.persistence.StaleStateException;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.nativejdbc.NativeJdbcExtractor;
import org.springframework.util.ReflectionUtils;

public class OracleBatchCollector extends DefaultBatchCollector {

    private static final Logger LOG = LoggerFactory.getLogger(OracleBatchCollector.class);
    /**
     * Loaded by name at run time, so the driver only has to be on the runtime classpath.
     */
    public static final String ORACLE_STATEMENT_CLASS = "oracle.jdbc.OraclePreparedStatement";

    private final JdbcTemplate jdbcTemplate;
    private final NativeJdbcExtractor jdbcExtractor;
    /**
     * Rows per native batch; 1 or less makes every checked group run one statement at a time.
     */
    private final int batchSize;

    public OracleBatchCollector(final JdbcTemplate jdbcTemplate, final NativeJdbcExtractor jdbcExtractor,
            final int batchSize) {
        // A missing template or extractor fails here with IllegalArgumentException.
        Preconditions.checkArgument(jdbcTemplate != null);
        Preconditions.checkArgument(jdbcExtractor != null);
        this.jdbcTemplate = jdbcTemplate;
        this.jdbcExtractor = jdbcExtractor;
        this.batchSize = batchSize;
    }

    @Override
    protected List<Map.Entry<String, BatchGroup>> preProcess(final List<Map.Entry<String, BatchGroup>> statements) {

        Iterator<Map.Entry<String, BatchGroup>> it = statements.iterator();

        while (it.hasNext()) {
            Map.Entry<String, BatchGroup> entry = it.next();

            BatchGroup batchGroup = entry.getValue();

            // Only groups with result checks are taken here, so they execute before every
            // unchecked group, even ones added earlier.
            if (batchGroup.isCheckResult()) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("JDBC SQL Batch Update: {}\nbatchGroup: {} ", entry.getKey(), batchGroup);
                }
                // Removing through the iterator drops the group from the caller's own list, so the
                // inherited batchUpdate does not run it again.
                it.remove();
                // With one entry, or batchSize of 1 or less, each entry runs as its own update and
                // its ResultCheck receives that update's count.
                if (batchGroup.getInfos().size() == 1 || batchSize <= 1) {
                    updateSingle(entry, batchGroup);
                } else {
                    // Entries' ResultChecks are not called on this path; sendBatch instead
                    // compares row counts and throws StaleStateException on a mismatch.
                    updateBatch(entry.getKey(), batchGroup);
                }
            }
        }
        return statements;
    }

    private void updateSingle(final Map.Entry<String, BatchGroup> entry, final BatchGroup batchGroup) {
        for (BatchInfo info : batchGroup.getInfos()) {
            int result;
            if (info.hasSetter()) {
                result = jdbcTemplate.update(entry.getKey(), info.getSetter());
            } else {
                result = jdbcTemplate.update(entry.getKey(), info.getParams());
            }
            // Every entry here has a check, since the group passed isCheckResult.
            info.checkResult(result);
        }
    }

    private void updateBatch(final String sql, final BatchGroup batchGroup) {
        jdbcTemplate.execute(new BatchConnectionCallback(sql, batchGroup, jdbcExtractor, batchSize));
    }

    /**
     * Carries one group's SQL, entries, extractor and batch size into the connection JdbcTemplate
     * supplies.
     */
    private static final class BatchConnectionCallback implements ConnectionCallback<Void> {

        private final int batchSize;
        private final String sql;
        private final BatchGroup batchGroup;
        private final NativeJdbcExtractor jdbcExtractor;

        public BatchConnectionCallback(final String sql, final BatchGroup batchGroup,
                @SuppressWarnings("hiding") final NativeJdbcExtractor jdbcExtractor,
                final int batchSize) {
            this.batchGroup = batchGroup;
            this.jdbcExtractor = jdbcExtractor;
            this.batchSize = batchSize;
            this.sql = sql;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public Void doInConnection(final Connection con) throws SQLException {
            PreparedStatement ps = createPreparedStatement(con);
            try {
                int updates = 0;
                // updates counts rows queued since the last send, and sendBatch resets it to 0
                // after each send.
                for (Iterator<BatchInfo> it = batchGroup.getInfos().iterator(); it.hasNext();) {
                    BatchInfo info = it.next();

                    setParameter(ps, info);

                    updates++;
                    // The last entry is flagged so that a partial final batch is flushed.
                    updates = sendBatch(ps, updates, !it.hasNext());
                }
            } finally {
                cleanup(ps);
            }
            return null;
        }

        private Class<?> getOracleStatementClass() throws SQLException {
            try {
                return Class.forName(ORACLE_STATEMENT_CLASS);
            } catch (ClassNotFoundException e) {
                throw new SQLException("ojdbc driver library not found on the classpath.", e);
            }
        }

        private PreparedStatement createPreparedStatement(final Connection con) throws SQLException {
            Connection nativeCon = con;
            // Some extractors need the native connection before a statement it prepares can be
            // unwrapped to the driver's class.
            if (jdbcExtractor.isNativeConnectionNecessaryForNativePreparedStatements()) {
                nativeCon = jdbcExtractor.getNativeConnection(con);
            }

            PreparedStatement ps = nativeCon.prepareStatement(sql);
            // Stays false if any step below throws, so the finally block closes the statement
            // instead of leaving it open.
            boolean created = false;
            try {
                PreparedStatement nativePs = jdbcExtractor.getNativePreparedStatement(ps);
                // Fails with IllegalArgumentException unless the unwrapped statement is an Oracle
                // statement, which the reflective calls below need.
                Preconditions.checkArgument(getOracleStatementClass().isAssignableFrom(nativePs.getClass()));

                // setExecuteBatch makes the driver hold rows until batchSize are queued, and
                // reading the value back confirms the driver took it.
                executeMethod(nativePs, "setExecuteBatch", batchSize);
                Integer bsr = (Integer) executeMethod(nativePs, "getExecuteBatch");
                Preconditions.checkArgument(batchSize == bsr, "Invalid batchsize, set to %s instead of %s",
                        Integer.valueOf(batchSize), bsr);
                created = true;
                return nativePs;
            } finally {
                if (!created) {
                    JdbcUtils.closeStatement(ps);
                }
            }
        }

        private Object executeMethod(final PreparedStatement nativePs, final String methodName) throws SQLException {
            // Looks the method up by name on the Oracle statement class on every call.
            Method method = ReflectionUtils.findMethod(getOracleStatementClass(), methodName);
            return ReflectionUtils.invokeMethod(method, nativePs);
        }

        private Object executeMethod(final PreparedStatement nativePs, final String methodName, final int arg)
                throws SQLException {
            Method method = ReflectionUtils.findMethod(getOracleStatementClass(), methodName, new Class[] { int.class });
            return ReflectionUtils.invokeMethod(method, nativePs, Integer.valueOf(arg));
        }

        private void setParameter(final PreparedStatement ps, final BatchInfo info) throws SQLException {
            if (info.hasSetter()) {
                info.getSetter().setValues(ps);
            } else {
                // JDBC parameter indexes start at 1; a SqlParameterValue brings its own SQL type,
                // and any other value is bound as TYPE_UNKNOWN.
                int i = 1;
                for (Object param : info.getParams()) {
                    if (param instanceof SqlParameterValue) {
                        SqlParameterValue paramValue = (SqlParameterValue) param;
                        StatementCreatorUtils.setParameterValue(ps, i++, paramValue, paramValue.getValue());
                    } else {
                        StatementCreatorUtils.setParameterValue(ps, i++, SqlTypeValue.TYPE_UNKNOWN, param);
                    }
                }
            }
        }

        /**
         * With batchSize 3 and 7 entries, updates 1 and 2 return unchanged; at 3 executeUpdate's
         * count must equal 3 and updates resets to 0, and again at 6; the 7th entry has updates 1
         * and is last, so sendBatch flushes one row whose count must be 1.
         */
        private int sendBatch(final PreparedStatement ps, final int updates, final boolean lastUpdate)
                throws SQLException {
            int result = updates;
            int updatedRows = ps.executeUpdate();
            // A last entry that fills the batch exactly has already been sent by executeUpdate, so
            // sendBatch is called only for a partial final batch.
            if (lastUpdate && updates < batchSize) {
                updatedRows = ((Integer) executeMethod(ps, "sendBatch")).intValue();
            }
            if (updates == batchSize || lastUpdate) {
                // A count lower or higher than the rows sent is reported as a changed entity
                // version.
                if (updatedRows != updates) {
                    throw new StaleStateException("Optimistic locking failure: entity version has changed (updated "
                            + updatedRows + " instead of " + updates + ")");
                }
                result = 0;
            }
            return result;
        }

        private void cleanup(final PreparedStatement ps) {
            try {
                // Drops any rows still queued, for example after an exception mid-batch; a failure
                // is only logged so that the statement still gets closed.
                ps.clearBatch();
            } catch (SQLException e) {
                LOG.warn("Could not clear batch", e);
            }
            JdbcUtils.closeStatement(ps);
        }
    }
}
