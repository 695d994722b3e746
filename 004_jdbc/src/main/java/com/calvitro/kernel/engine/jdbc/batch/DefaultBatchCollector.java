/*
 * Queues updates in memory, grouped by SQL text, and runs them on batchUpdate through JdbcTemplate
 * batch calls. Each addUpdate wraps its parameters or setter in a BatchInfo and appends it to the
 * group chosen by getBatchGroup, and BatchGroup makes a group's entries share one binding style
 * and one result-check choice. batchUpdate passes the list through preProcess, runs setter groups
 * via the shared batchAdapter and parameter groups with deadlock retries, then hands each row
 * count back to the entries' checks.
 */
package com.calvitro.kernel.engine.jdbc.batch;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;

/**
 * Groups consecutive updates with the same SQL text and runs each group as one JDBC batch. The
 * batchAdapter is reused for every group, so batchUpdate calls on one instance must not overlap.
 */
public class DefaultBatchCollector implements BatchCollector {

    private static final Logger log = LoggerFactory.getLogger(DefaultBatchCollector.class);

    /**
     * Points at the group being run; batchUpdate retargets it at each setter-only group before
     * passing it to JdbcTemplate.
     */
    private final BatchGroupPreparedStatementSetter batchAdapter = new BatchGroupPreparedStatementSetter();

    /**
     * Exclusive upper bound of the random sleep between deadlock retries; RandomUtils.nextInt
     * rejects zero or negative bounds, so it must be positive once a retry sleeps.
     */
    private int maxRandomDelayMs = 10;
    /**
     * Counts total attempts, not extra retries: with 3, the third deadlock is rethrown, and with 0
     * or 1 the first deadlock is rethrown.
     */
    private int deadlockRetries = 3;

    /**
     * Groups run in the order they were added. An update joins the last group only if it has the
     * same SQL, else it opens a new group, so updates run in the order they were added.
     */
    private List<Map.Entry<String, BatchGroup>> batchStatements = new ArrayList<Map.Entry<String, BatchGroup>>();

    @Override
    public void addUpdate(final String sql, final PreparedStatementSetter setter) {
        addUpdate(sql, null, setter);
    }

    @Override
    public void addUpdate(final String sql, final ResultCheck resultCheck, final PreparedStatementSetter setter) {
        log.debug("sql batch registered {} > {}", sql, setter);
        // Null SQL or setter fails with IllegalArgumentException before anything is queued.
        Preconditions.checkArgument(sql != null);
        Preconditions.checkArgument(setter != null);

        // Throws IllegalArgumentException if the last group has the same SQL but holds params
        // entries or the other result-check choice.
        getBatchGroup(sql).addBatchInfo(new BatchInfo(setter, resultCheck));
    }

    @Override
    public void addUpdate(final String sql, final Object... params) {
        addUpdate(sql, null, params);
    }

    @Override
    public void addUpdate(final String sql, final ResultCheck resultCheck, final Object... params) {
        log.trace("sql batch registered {} > {}", sql, params);
        // The params array itself is stored, so each of its elements is bound as one statement
        // parameter.
        Preconditions.checkArgument(sql != null);
        Preconditions.checkArgument(params != null);

        getBatchGroup(sql).addBatchInfo(new BatchInfo(params, resultCheck));
    }

    private BatchGroup getBatchGroup(final String sql) {
        // Only the last group is compared, so calls with SQL A, A, B, A build the groups [A×2],
        // [B], [A×1].
        Map.Entry<String, BatchGroup> last = batchStatements.isEmpty() ? null : batchStatements.get(batchStatements.size() - 1);
        if (last == null || !last.getKey().equals(sql)) {
            last = new AbstractMap.SimpleEntry<String, BatchGroup>(sql, new BatchGroup());
            batchStatements.add(last);
        }
        return last.getValue();
    }

    @Override
    public void batchUpdate(final JdbcTemplate jdbcTemplate) {
        // The field takes the hook's result, so groups the hook already ran and removed are not
        // run a second time below.
        batchStatements = preProcess(batchStatements);
        if (log.isDebugEnabled()) {
            log.debug("Executing batch update with {} entries", Integer.valueOf(batchStatements.size()));
        }
        for (Map.Entry<String, BatchGroup> entry : batchStatements) {
            final BatchGroup batchGroup = entry.getValue();
            // Both branches replace this or throw; the initial value only makes the variable
            // definitely assigned for the compiler.
            int[] result = new int[0];
            // Setter groups bind row i through the i-th entry's setter and are not retried on
            // deadlock.
            if (batchGroup.isSetterOnly()) {
                result = jdbcTemplate.batchUpdate(entry.getKey(), batchAdapter.setBatchGroup(batchGroup));
            } else {
                int attemptsDeadlock = 0;
                boolean done = false;
                do 
                {
                    try {
                        // Each params array becomes one batch row, and a retry resends the whole
                        // group.
                        result = jdbcTemplate.batchUpdate(entry.getKey(), batchGroup.getParams());
                        done = true;
                    } catch (DeadlockLoserDataAccessException e) { 
                        // The counter is incremented inside the log arguments, so the first
                        // deadlock logs attempt 0 and leaves attemptsDeadlock at 1 for the check
                        // below.
                        log.warn("attempt:{} deadlock on batch update:{}, sql:{}", new Object[] {attemptsDeadlock++, e.getMessage(), entry.getKey()}); 
                        if (attemptsDeadlock >= deadlockRetries) {
                            throw e;
                        }
                        try {
                            // Sleeps 0 to maxRandomDelayMs − 1 ms, e.g. 0 to 9 with the default of
                            // 10, before retrying the same group.
                            Thread.sleep(RandomUtils.nextInt(maxRandomDelayMs));
                        } catch (InterruptedException e1) { Thread.currentThread().interrupt(); Throwables.propagate(e1); } 
                    }
                } while (!done);
            }

            log.trace("sql batch update:{}, batchGroup:{}, result:{}", new Object[] { entry.getKey(), batchGroup, result });

            // Counts are matched to entries by position, and a group without result checks skips
            // this step.
            batchGroup.checkResult(result);

        }
    }

    /**
     * Hook to run or drop groups before the generic batch run. By default the list is returned
     * unchanged.
     */
    protected List<Map.Entry<String, BatchGroup>> preProcess(final List<Map.Entry<String, BatchGroup>> statements) {
        return statements;
    }

    public void setMaxRandomDelayMs(int maxRandomDelayMs) {
        this.maxRandomDelayMs = maxRandomDelayMs;
    }

    public void setDeadlockRetries(int deadlockRetries) {
        this.deadlockRetries = deadlockRetries;
    }

    /**
     * All entries of one group must agree on setter versus params and on having a result check. Both
     * flags stay null until the first entry.
     */
    protected static class BatchGroup {
        private final List<BatchInfo> infos = new ArrayList<DefaultBatchCollector.BatchInfo>();
        private Boolean checkResult;
        private Boolean setterOnly;

        public List<BatchInfo> getInfos() {
            return infos;
        }

        public int getSize() {
            return infos.size();
        }

        /**
         * Walks infos and result together by index; a result array shorter than infos ends in
         * ArrayIndexOutOfBoundsException.
         */
        public void checkResult(final int[] result) {
            if (isCheckResult()) {
                int i = 0;
                for (BatchInfo info : infos) {
                    info.checkResult(result[i++]);
                }
            }
        }

        /**
         * Builds a new list in entry order on each call; setter entries would add null, so
         * batchUpdate calls this only for groups that are not setter-only.
         */
        public List<Object[]> getParams() {
            List<Object[]> result = new ArrayList<Object[]>();
            for (BatchInfo info : infos) {
                result.add(info.getParams());
            }
            return result;
        }

        /**
         * False while the group is empty, so an empty group counts as a params group.
         */
        public boolean isSetterOnly() {
            return Boolean.TRUE.equals(setterOnly);
        }

        public boolean isCheckResult() {
            return Boolean.TRUE.equals(checkResult);
        }

        /**
         * Both flags are checked before the entry is added, so a rejected entry leaves the group
         * unchanged.
         */
        public void addBatchInfo(final BatchInfo info) {
            this.setterOnly = checkBoolean(setterOnly, info.hasSetter());
            this.checkResult = checkBoolean(checkResult, info.hasResultCheck());
            infos.add(info);
        }

        /**
         * Accepts when nothing is recorded yet or the recorded flag equals input, and returns
         * input as the new recorded value; recorded TRUE with input false throws
         * IllegalArgumentException.
         */
        private Boolean checkBoolean(final Boolean value, final boolean input) {
            Preconditions.checkArgument(value == null || value.booleanValue() == input,
                    "Inconsistent usage of sql for batch");
            return input;
        }

        @Override
        public String toString() {
            return infos.toString();
        }
    }

    /**
     * One queued update: each constructor sets either params or setter and leaves the other null,
     * and resultCheck may be null.
     */
    protected static class BatchInfo implements ResultCheck {
        private final Object[] params;
        private final PreparedStatementSetter setter;
        private final ResultCheck resultCheck;

        public BatchInfo(final Object[] params, final ResultCheck resultCheck) {
            this.params = params;
            this.resultCheck = resultCheck;
            setter = null;
        }

        public BatchInfo(final PreparedStatementSetter setter, final ResultCheck resultCheck) {
            this.setter = setter;
            this.resultCheck = resultCheck;
            params = null;
        }

        public Object[] getParams() {
            return params;
        }

        public boolean hasSetter() {
            return setter != null;
        }

        public PreparedStatementSetter getSetter() {
            return setter;
        }

        public boolean hasResultCheck() {
            return resultCheck != null;
        }

        /**
         * Lets the group forward a row count without testing each entry for a check itself.
         */
        @Override
        public void checkResult(final int result) {
            if (hasResultCheck()) {
                resultCheck.checkResult(result);
            }
        }

        @Override
        public String toString() {
            return hasSetter() ? getSetter().toString() : Arrays.toString(params);
        }
    }

    /**
     * Adapts a setter-only group to Spring's indexed batch interface: the batch size is the group
     * size, and row i is bound by the i-th entry's setter.
     */
    private class BatchGroupPreparedStatementSetter implements BatchPreparedStatementSetter {

        private BatchGroup batchGroup;

        public BatchGroupPreparedStatementSetter setBatchGroup(final BatchGroup batchGroup) {
            this.batchGroup = batchGroup;
            return this;
        }

        @Override
        public void setValues(final PreparedStatement ps, final int i) throws SQLException {
            // Requires a setter entry at index i, because getSetter returns null for a params
            // entry.
            batchGroup.getInfos().get(i).getSetter().setValues(ps);
        }

        @Override
        public int getBatchSize() {
            return batchGroup.getSize();
        }
    }
}
