/*
 * Chooses the BatchCollector a caller gets. It returns an immediate collector when batching is
 * disabled, an Oracle collector when the database name begins with "Oracle", and otherwise a
 * grouping collector with deadlock retry settings taken from properties. Setters are wired first,
 * then afterPropertiesSet decides the database kind, so createBatchCollector must only be called
 * after initialization.
 */
package com.calvitro.kernel.engine.jdbc.batch;

import com.calvitro.kernel.engine.jdbc.ddl.DdlGenerator;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.nativejdbc.NativeJdbcExtractor;
import org.springframework.jdbc.support.nativejdbc.OracleJdbc4NativeJdbcExtractor;

public class BatchCollectorFactory implements InitializingBean {

    private DdlGenerator ddlGenerator;
    private JdbcTemplate jdbcTemplate;
    private NativeJdbcExtractor jdbcExtractor;
    private int oracleBatchSize;
    private boolean batchDisabled;

    private boolean oracleDb;
    
    @Value("${kernel.persistence.deadlock.retries:3}")
    private int deadlockRetries = 3;
    @Value("${kernel.persistence.deadlock.maxRandomDelayMs:10}")
    private int maxRandomDelayMs = 10;

    /**
     * Returns a new collector on every call, and the disabled flag wins over the Oracle check. The
     * Oracle branch passes the extractor on, and a null extractor there fails the
     * OracleBatchCollector precondition with IllegalArgumentException.
     */
    public BatchCollector createBatchCollector() {
        if (batchDisabled) {
            return new SimpleBatchCollector(jdbcTemplate);
        } else if (oracleDb) {
            return new OracleBatchCollector(jdbcTemplate, jdbcExtractor, oracleBatchSize);
        }
        DefaultBatchCollector coll = new DefaultBatchCollector();
        coll.setDeadlockRetries(deadlockRetries);
        coll.setMaxRandomDelayMs(maxRandomDelayMs);
        return coll;
    }

    @Override
    public void afterPropertiesSet() {
        // For Oracle this replaces any extractor injected through setNativeJdbcExtractor. For
        // other databases oracleDb stays false, and the extractor is not used by
        // createBatchCollector.
        this.oracleDb = ddlGenerator.getDatabaseName().startsWith("Oracle");
        if (this.oracleDb) {
            this.jdbcExtractor = new OracleJdbc4NativeJdbcExtractor();
        }
    }

    public void setDdlGenerator(DdlGenerator ddlGenerator) {
        this.ddlGenerator = ddlGenerator;
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void setNativeJdbcExtractor(NativeJdbcExtractor jdbcExtractor) {
        this.jdbcExtractor = jdbcExtractor;
    }

    public void setOracleBatchSize(int oracleBatchSize) {
        this.oracleBatchSize = oracleBatchSize;
    }

    public void setBatchDisabled(boolean batchDisabled) {
        this.batchDisabled = batchDisabled;
    }
}
