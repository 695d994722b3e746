/*
 * Adapts DdlUtils to HANA: it sets the identifier length limit, the native type mappings and the
 * default sizes on the platform info, and installs a nested SqlBuilder. That builder writes CREATE
 * COLUMN TABLE or CREATE ROW TABLE and can skip non-unique indexes. The constructor is private, so
 * instances come only from build, which turns nullable flags into booleans. Table and column names
 * are taken from the builder, so the names the platform reports match those in the generated DDL.
 */
package com.calvitro.kernel.engine.jdbc.ddl.hana;

import java.io.IOException;
import java.sql.Types;
import java.util.Map;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformInfo;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.platform.PlatformImplBase;
import org.apache.ddlutils.platform.SqlBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DdlUtils platform for HANA, which DdlUtils does not know. Tables are created as column or
 * row tables; optionally only unique indexes are created.
 */
public class HybrisHanaPlatform extends PlatformImplBase implements HybrisPlatform
{

	/** Database name of this platform, as the kernel compares it. */
	public static final String DATABASENAME = "sap";

	/**
	 * Static so that the nested builder can log the indexes it skips.
	 */
	private static final Logger log = LoggerFactory.getLogger(HybrisHanaPlatform.class);

	/**
	 * This one instance is both the registered SQL builder and the source of table and column
	 * names.
	 */
	private final HanaBuilder hanaBuilder;

	private HybrisHanaPlatform(final boolean columnBased, final boolean onlyUniqueIndexes)
	{
		// The builder reads these settings through getPlatformInfo when it writes DDL, so they
		// shape every statement it produces.
		final PlatformInfo info = getPlatformInfo();

		info.setMaxIdentifierLength(127);
		// Identity columns are allowed only in primary keys, and explicit values for identity
		// columns are not allowed.
		info.setNonPKIdentityColumnsSupported(false);
		info.setIdentityOverrideAllowed(false);

		// Texts are stored as unicode; NVARCHAR and NCLOB are registered with the TypeMap by
		// HybrisPlatformFactory for this platform.
		info.addNativeTypeMapping(Types.CHAR, "NVARCHAR", Types.NVARCHAR);
		// Each mapping names the native type written for a JDBC type and the JDBC type reported
		// for it; CHAR and VARCHAR both become NVARCHAR.
		info.addNativeTypeMapping(Types.VARCHAR, "NVARCHAR", Types.NVARCHAR);
		info.addNativeTypeMapping(Types.LONGVARCHAR, "NCLOB", Types.NCLOB);
		info.addNativeTypeMapping(Types.CLOB, "NCLOB", Types.NCLOB);
		info.addNativeTypeMapping(Types.BIT, "BOOLEAN", Types.BOOLEAN);
		info.addNativeTypeMapping(Types.FLOAT, "DOUBLE", Types.DOUBLE);
		info.addNativeTypeMapping(Types.NUMERIC, "DECIMAL", Types.DECIMAL);
		info.addNativeTypeMapping(Types.BINARY, "VARBINARY", Types.VARBINARY);
		// LONGVARBINARY, JAVA_OBJECT and OTHER all map to BLOB.
		info.addNativeTypeMapping(Types.LONGVARBINARY, "BLOB", Types.BLOB);
		info.addNativeTypeMapping(Types.JAVA_OBJECT, "BLOB", Types.BLOB);
		info.addNativeTypeMapping(Types.OTHER, "BLOB", Types.BLOB);

		// Used when a column of these types has no size, e.g. a VARCHAR column without a size is
		// written as NVARCHAR(254).
		info.setDefaultSize(Types.CHAR, 254);
		info.setDefaultSize(Types.VARCHAR, 254);
		info.setDefaultSize(Types.BINARY, 254);
		info.setDefaultSize(Types.VARBINARY, 254);

		// The builder must exist before setSqlBuilder registers it for the DDL that
		// PlatformImplBase generates.
		hanaBuilder = new HanaBuilder(this, columnBased, onlyUniqueIndexes);
		setSqlBuilder(hanaBuilder);
	}

	/**
	 * Creates the platform; a null flag counts as false.
	 *
	 * @param globalColumnBased
	 *           create column tables instead of row tables
	 * @param createOnlyUniqueIndexes
	 *           skip the creation of non-unique indexes
	 */
	public static HybrisHanaPlatform build(final Boolean globalColumnBased, final Boolean createOnlyUniqueIndexes)
	{
		// The raw flags are logged, so a null flag shows as null even though it is treated as
		// false.
		log.info("Creating HANA platform, column based: {}, only unique indexes: {}", globalColumnBased,
				createOnlyUniqueIndexes);
		// Boolean.TRUE.equals maps both null and FALSE to false: build(null, true) creates row
		// tables and only unique indexes.
		return new HybrisHanaPlatform(Boolean.TRUE.equals(globalColumnBased), Boolean.TRUE.equals(createOnlyUniqueIndexes));
	}

	@Override
	public String getName()
	{
		// Returns "sap", the value the kernel compares against, not the word HANA.
		return DATABASENAME;
	}

	@Override
	public String getTableName(final Table table)
	{
		return hanaBuilder.getTableName(table);
	}

	@Override
	public String getColumnName(final Column column)
	{
		return hanaBuilder.getColumnName(column);
	}

	/**
	 * SQL builder writing CREATE COLUMN TABLE or CREATE ROW TABLE.
	 */
	private static class HanaBuilder extends SqlBuilder
	{

		private final boolean columnBased;

		private final boolean onlyUniqueIndexes;

		HanaBuilder(final Platform platform, final boolean columnBased, final boolean onlyUniqueIndexes)
		{
			super(platform);
			this.columnBased = columnBased;
			this.onlyUniqueIndexes = onlyUniqueIndexes;
		}

		@Override
		public String getColumnName(final Column column)
		{
			// Column names are shortened to the platform's maximum column name length.
			return shortenName(column.getName(), getMaxColumnNameLength());
		}

		@Override
		protected void writeTableCreationStmt(final Database database, final Table table, final Map parameters)
				throws IOException
		{
			// Only this prefix differs from the usual table creation; after it come the columns,
			// then the primary keys, foreign keys and indexes, each embedded only when the
			// platform info allows it.
			print(columnBased ? "CREATE COLUMN TABLE " : "CREATE ROW TABLE ");
			printlnIdentifier(getTableName(table));
			println("(");

			writeColumns(table);

			if (getPlatformInfo().isPrimaryKeyEmbedded())
			{
				writeEmbeddedPrimaryKeysStmt(table);
			}
			if (getPlatformInfo().isForeignKeysEmbedded())
			{
				writeEmbeddedForeignKeysStmt(database, table);
			}
			if (getPlatformInfo().isIndicesEmbedded())
			{
				writeEmbeddedIndicesStmt(table);
			}
			println();
			print(")");
		}

		@Override
		protected void writeExternalIndexCreateStmt(final Table table, final Index index) throws IOException
		{
			// With the flag off, every index goes to the base builder; with it on, unique indexes
			// still do, while non-unique ones are only logged at debug level.
			if (onlyUniqueIndexes && !index.isUnique())
			{
				log.debug("Skipping non-unique index {} of table {}", index.getName(), table.getName());
				return;
			}
			super.writeExternalIndexCreateStmt(table, index);
		}
	}
}
