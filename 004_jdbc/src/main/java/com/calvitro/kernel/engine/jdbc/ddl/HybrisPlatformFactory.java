package com.calvitro.kernel.engine.jdbc.ddl;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.engine.jdbc.ddl.hana.HybrisHanaPlatform;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

import org.apache.ddlutils.DatabaseOperationException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.JdbcTypeCategoryEnum;
import org.apache.ddlutils.model.TypeMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * Builds the ddlutils Platform for the data source: it opens one connection to read driver, URL
 * and product metadata, chooses a HANA platform when the JDBC URL or that metadata marks it as
 * such and otherwise lets ddlutils detect one, then adjusts type mappings by platform name and
 * turns on delimited identifiers. The two storage flags are field-injected by Spring, so
 * createPlatform must run after injection for them to reach the HANA platform.
 */
public class HybrisPlatformFactory {

    private static final Logger log = LoggerFactory.getLogger(HybrisPlatformFactory.class);
    private static final String URL_PREFIX = "jdbc:";
    /**
     * Matched against the start of the metadata string, so it hits only when the driver name is
     * exactly "HDB" and the reported URL begins with "jdbc:sap".
     */
    private static final String DB_INFO_PROFIX = "driver:HDB|url:" + URL_PREFIX;
    private final DataSource dataSource;
    private final String jdbcUrl;
    /**
     * Both flags default to false when the property is absent, but stay null until injection has
     * happened.
     */
    @Value("${hanadb.storage.columnbased:false}")
    private Boolean globalColumnBased;
    @Value("${hanadb.storage.optimized.indexes:false}")
    private Boolean createOnlyUniqueIndexes;
    private Platform platform;

    public HybrisPlatformFactory(final DataSource dataSource, final String jdbcUrl) {
        Preconditions.checkNotNull(dataSource, "dataSource cannot be null");
        Preconditions.checkNotNull(jdbcUrl, "jdbcUrl cannot be null");
        this.dataSource = dataSource;
        this.jdbcUrl = jdbcUrl;
    }

    /**
     * Each call builds a new platform and replaces the stored one.
     */
    public Platform createPlatform() {
        platform = createPlatformInternal();
        customizePlatform(platform);
        return platform;
    }

    private Platform createPlatformInternal() {
        // Null credentials make determineDatabaseType use the data source's default connection.
        final String databaseInfo = determineDatabaseType(dataSource, null, null);
        log.debug("Database connection info : " + databaseInfo);

        Platform platform;
        if (isHanaPlatform(databaseInfo)) {
            platform = createHanaPlatform();
        } else {
            platform = PlatformFactory.createNewPlatformInstance(dataSource);
        }

        return platform;
    }

    private String determineDatabaseType(final DataSource dataSource, final String username, final String password) {
        Connection connection = null;

        try {
            if (username != null) {
                connection = dataSource.getConnection(username, password);
            } else {
                connection = dataSource.getConnection();
            }

            final DatabaseMetaData metaData = connection.getMetaData();
            // Produces text such as "driver:X|url:Y|product:Z|ds_class:...|conn_class:...", which
            // isHanaPlatform inspects by prefix.
            return "driver:" + metaData.getDriverName() + "|url:" + metaData.getURL() + "|product:" + metaData.getDatabaseProductName() + "|ds_class:"
                    + dataSource.getClass() + "|conn_class:" + connection.getClass();
        } catch (final SQLException ex) {
            throw new DatabaseOperationException("Error while reading the database metadata: " + ex.getMessage(), ex);
        } finally {
            // The connection is always closed here; a failure on close is dropped so it cannot
            // hide the result or the wrapped metadata error.
            if (connection != null) {
                try {
                    connection.close();
                } catch (final SQLException ex) {
                    // Ignore it
                }
            }
        }
    }

    private void customizePlatform(final Platform platform) {
        // On MsSql both DOUBLE and FLOAT are written as FLOAT and read back as DOUBLE, and VARCHAR
        // is written as NVARCHAR after NVARCHAR is registered as a textual type.
        if (platform.getName().equals("MsSql")) {
            platform.getPlatformInfo().addNativeTypeMapping(Types.DOUBLE, "FLOAT", Types.DOUBLE);
            platform.getPlatformInfo().addNativeTypeMapping(Types.FLOAT, "FLOAT", Types.DOUBLE);
            ExpandableDdlTypeMap.registerJdbcType(Types.NVARCHAR, "NVARCHAR", JdbcTypeCategoryEnum.TEXTUAL);
            platform.getPlatformInfo().addNativeTypeMapping(Types.VARCHAR, "NVARCHAR", Types.NVARCHAR);
        }
        if (platform.getName().equals("Oracle")) {
            // On Oracle INTEGER columns are written as NUMBER and read back as DECIMAL.
            platform.getPlatformInfo().addNativeTypeMapping(Types.INTEGER, "NUMBER", Types.DECIMAL);
        }
        if (platform.getName().equals("sap")) {
            ExpandableDdlTypeMap.registerJdbcType(Types.NVARCHAR, "NVARCHAR", JdbcTypeCategoryEnum.TEXTUAL);
            ExpandableDdlTypeMap.registerJdbcType(Types.NULL, "NULL", JdbcTypeCategoryEnum.TEXTUAL);
            ExpandableDdlTypeMap.registerJdbcType(Types.NCLOB, "NCLOB", JdbcTypeCategoryEnum.BINARY);
        }
        // Set for every platform, so generated DDL quotes table and column names.
        platform.setDelimitedIdentifierModeOn(true);

    }

    private Platform createHanaPlatform() {
        HybrisHanaPlatform hanaPlatform;
        hanaPlatform = HybrisHanaPlatform.build(globalColumnBased, createOnlyUniqueIndexes);
        hanaPlatform.setDataSource(dataSource);
        return hanaPlatform;
    }

    private boolean isHanaPlatform(final String databaseInfo) {
        // Either signal is enough: the configured URL or the driver metadata.
        final boolean sapUrl = jdbcUrl != null && jdbcUrl.startsWith(URL_PREFIX + "sap");
        final boolean sapDbInfo = databaseInfo != null && databaseInfo.startsWith(DB_INFO_PROFIX + "sap");

        return sapDbInfo || sapUrl;
    }

    /**
     * Exposes the protected JDBC type registration of {@link TypeMap}.
     */
    private static class ExpandableDdlTypeMap extends TypeMap {

        /**
         * Registrations go into TypeMap's static state, so they hold for every platform created
         * afterwards in the same JVM.
         */
        public static void registerJdbcType(final int typeCode, final String typeName, final JdbcTypeCategoryEnum category) {
            TypeMap.registerJdbcType(typeCode, typeName, category);
        }
    }
}
