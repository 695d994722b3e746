package com.calvitro.kernel.engine.jdbc.ddl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.sql.Types;

import org.springframework.util.ReflectionUtils;

public class PropertyDeploymentService {
	public static final String SCHEMALESS_ATTRS = "schemaless_attrs";

	/**
	 * Getters read by position, so reordering changes what they return and the bind order.
	 */
	public static final String[] COLUMNS = {
			"hybrisId", "attributeName", "loc_language", "loc_country", "loc_variant", "binaryValue", "stringValue" };

	private final String columnList = Joiner.on(",").join(COLUMNS);
	/**
	 * One "?" per column; seven columns give "?,?,?,?,?,?,?".
	 */
	private final String columnValuesJdbcParamList = Joiner.on(",")
			.join(Lists.charactersOf(Strings.repeat("?", COLUMNS.length)));
	private final int stringValueTypeSize;
	private int stringValueType;

	/**
	 * Expects "NAME:size", e.g. "VARCHAR:255" gives Types.VARCHAR and 255. If NAME is not an int
	 * field of java.sql.Types, findField returns null and a NullPointerException follows. A
	 * missing or non-numeric size also makes construction fail.
	 */
	public PropertyDeploymentService(final String valueTypeSqlType) {
		try { // load the type from Types class using reflection
			this.stringValueType = ReflectionUtils.findField(Types.class, valueTypeSqlType.split(":")[0],
					int.class).getInt(null);
		} catch (final IllegalAccessException e) {
			// Throws the exception wrapped in a RuntimeException, so construction fails.
			Throwables.propagate(e);
		}

		this.stringValueTypeSize = Integer.valueOf(valueTypeSqlType.split(":")[1]);

	}

	/**
	 * name of the property table
	 */
	public String getTableName() {
		return SCHEMALESS_ATTRS;
	}

	/**
	 * column name of the id column (primary key)
	 */
	public String getIdColumnName() {
		return COLUMNS[0];
	}

	/**
	 * column name of the attribute name column
	 */
	public String getAttributeNameColumnName() {
		return COLUMNS[1];
	}

	/**
	 * column name of the version column
	 */
	public String getYVersionColumnName() {
		// Not in COLUMNS, so it is absent from both the column list and the placeholder list.
		return "yversion";
	}

	/**
	 * column name of the language column
	 */
	public String getLocaleLanguageColumnName() {
		return COLUMNS[2];
	}

	/**
	 * column name of the country column
	 */
	public String getLocaleCountryColumnName() {
		return COLUMNS[3];
	}

	/**
	 * column name of the variant column
	 */
	public String getLocaleVariantColumnName() {
		return COLUMNS[4];
	}

	/**
	 * column name of the binary value column
	 */
	public String getBinaryValueColumnName() {
		return COLUMNS[5];
	}

	/**
	 * column of the string value column
	 */
	public String getStringValueColumnName() {
		return COLUMNS[6];
	}

	/**
	 * comma separated list of column names
	 */
	public String getColumnNameList() {
		return columnList;
	}

	/**
	 * list of default parameters - as needed by jdbc statements. Must match with the {@link #getColumnNameList()}
	 *
	 * @return a comma separated list of placeholders for statements
	 */
	public String getColumnValuesJdbcParamList() {
		return columnValuesJdbcParamList;
	}

	/**
	 * @return the SQL type for stringValue column
	 */
	public int getStringValueType() {
		return this.stringValueType;
	}

	/**
	 * @return the SQL column size for stringValue column
	 */
	public int getStringValueSize() {
		return this.stringValueTypeSize;
	}
}
