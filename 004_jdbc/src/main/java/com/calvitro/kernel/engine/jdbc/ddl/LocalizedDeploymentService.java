package com.calvitro.kernel.engine.jdbc.ddl;

/**
 * Names for the localized key-value table and its columns, kept in one place so column names and
 * JDBC placeholders stay aligned.
 */
public class LocalizedDeploymentService {

	private static final String LOCALIZED_KEYVALUE_TABLE_NAME = "loc_props";
	private static final String PK_COLUMN_NAME = "hybrisId";

	/**
	 * Order is fixed: each getter reads a fixed index and placeholders bind in this order, so
	 * reordering changes both.
	 */
	private static final String[] COLUMNS = {
			PK_COLUMN_NAME, "typecode", "tenant", "attributeName", "loc_language", "loc_country", "loc_variant",
			"binaryValue", "stringValue" };

	private final String columnList;
	private final String jdbcValuesPlaceholders;

	public LocalizedDeploymentService() {
		final StringBuilder columnNameListBuilder = new StringBuilder();
		final StringBuilder columnValuesJdbcParamBuilder = new StringBuilder();

		// initialize lists
		columnNameListBuilder.append(COLUMNS[0]);
		// The first entry is written without a comma so the loop can prefix each later one;
		// COLUMNS must not be empty. Nine columns give "?,?,?,?,?,?,?,?,?".
		columnValuesJdbcParamBuilder.append("?");

		for (int i = 1; i < COLUMNS.length; i++) {
			columnNameListBuilder.append(",").append(COLUMNS[i]);
			columnValuesJdbcParamBuilder.append(",?");
		}
		this.columnList = columnNameListBuilder.toString();
		this.jdbcValuesPlaceholders = columnValuesJdbcParamBuilder.toString();
	}

	/**
	 * comma separated list of column names
	 */
	public String getColumnNameList() {
		return columnList;
	}

	/**
	 * column name of the id column (primary key)
	 */
	public String getIdColumnName() {
		return COLUMNS[0];
	}

	/**
	 * column name of the type code column
	 */
	public String getTypeCodeColumnName() {
		return COLUMNS[1];
	}

	/**
	 * column name of tenant column
	 */
	public String getTenantColumnName() {
		return COLUMNS[2];
	}

	/**
	 * column name of the attribute name column
	 */
	public String getAttributeNameColumnName() {
		return COLUMNS[3];
	}

	/**
	 * column name of the language column
	 */
	public String getLocaleLanguageColumnName() {
		return COLUMNS[4];
	}

	/**
	 * column name of the country column
	 */
	public String getLocaleCountryColumnName() {
		return COLUMNS[5];
	}

	/**
	 * column name of the variant column
	 */
	public String getLocaleVariantColumnName() {
		return COLUMNS[6];
	}

	/**
	 * column name of the binary value column
	 */
	public String getBinaryValueColumnName() {
		return COLUMNS[7];
	}

	/**
	 * column of the string value column
	 */
	public String getStringValueColumnName() {
		return COLUMNS[8];
	}

	/**
	 * list of default parameters - as needed by jdbc statements. Must match with the {@link #getColumnNameList()}.
	 * 
	 * @return a comma separated list of placeholders for statements
	 */
	public String getColumnValuesJdbcParamList() {
		return jdbcValuesPlaceholders;
	}

	/**
	 * name of the localized key-value table
	 */
	public String getLocalizedKeyValueTableName() {
		return LOCALIZED_KEYVALUE_TABLE_NAME;
	}

}
