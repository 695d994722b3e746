/*
 * Turns a type system's deployment data into DdlUtils table models, then emits or runs create,
 * drop and alter SQL through the configured Platform. The create and drop paths build a fresh
 * model with createDatabaseModel. The update path compares that model with the live schema, after
 * aligning names, column order and reported types so that only real differences reach
 * alterDatabase. The expand and shrink paths read the live schema twice, edit one copy for each
 * TypeSystemChange and compare the pair. Every path writes through the platform's shared
 * SqlBuilder, and the id column class and size set by the setters shape each id, srcid, destid and
 * foreign key column built afterwards.
 */
package com.calvitro.kernel.engine.jdbc.ddl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.exceptions.ServiceException;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.engine.jdbc.config.PropertiesStorageStrategyConfiguration;
import com.calvitro.kernel.engine.jdbc.config.PropertiesStorageStrategyConfigurationBuilder;
import com.calvitro.kernel.engine.jdbc.config.PropertyStorageStrategy;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.comparator.AddAttributeChange;
import com.calvitro.kernel.typesystem.comparator.AddTypeChange;
import com.calvitro.kernel.typesystem.comparator.RemoveAttributeChange;
import com.calvitro.kernel.typesystem.comparator.RemoveTypeChange;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.AttributePersistence;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.IndexAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeMap;
import org.apache.ddlutils.model.UniqueIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DdlGenerator
{
	/**
	 * Passed to readModelFromDatabase and set as the name of every model built here, so the read
	 * and built models carry the same name.
	 */
	public static final String DATABASE_MODEL_NAME = "HYBRIS_MODEL";
	/**
	 * Platform names for which determineSchemaName asks the connection for its user name when no
	 * schema name is configured.
	 */
	private static final Set<String> SCHEMA_AWARE_DATABASES = ImmutableSet.of("MsSql", "Oracle", "sap");
	/**
	 * A source VARCHAR column whose size string equals this value counts as matching a CLOB target
	 * column in fixClobColumns.
	 */
	private static final String HSQL_CLOB_SIZE = "16777216";
	private static final Logger LOG = LoggerFactory.getLogger(DdlGenerator.class);
	/**
	 * Prefix for the primary key unique indexes of collection, relation and map tables.
	 */
	private static final String PK_PREFIX = "PK";
	/**
	 * Prefix for generated unique index names in addIndexes, while non-unique ones get "IDX".
	 */
	private static final String UQ_PREFIX = "UQ";
	/**
	 * Size used for tenant, typecode, attribute name and locale columns across the generated
	 * tables.
	 */
	private static final int QUALIFIER_SIZE = 128;
	private final DeploymentService deploymentService;
	private final LocalizedDeploymentService localizedDeploymentService;
	private final PropertyDeploymentService propertyDeploymentService;
	private final Platform platform;
	/**
	 * Mapped through getSqlTypeCodeForClass for every id, srcid and destid column and for foreign
	 * keys; HybrisId maps to VARCHAR.
	 */
	private Class idColumnClass = HybrisId.class;
	/**
	 * Cached schema read from the connection by determineSchemaName; it is assigned nowhere else,
	 * so it stays empty until that lookup runs.
	 */
	private String schema;
	/**
	 * Configured schema: the literal text "null" means no schema, and an empty value makes
	 * determineSchemaName fall back to the connection user name.
	 */
	private final String schemaName;
	/**
	 * Per-table storage strategy: tables whose strategy is BLOB get an extra schemaless_attrs
	 * column in createTableModel.
	 */
	private final PropertiesStorageStrategyConfiguration propStorageConfiguration;
	// This property is use for column of type Id, and to track back reference in collection tables
	private int idColumnSize = 128;

	public DdlGenerator(Platform platform, String delimitedIdentifierMode, DeploymentService deploymentService,
			LocalizedDeploymentService localizedDeploymentService, PropertyDeploymentService propertyDeploymentService,
			String schemaName, PropertiesStorageStrategyConfigurationBuilder propConfigurationBuilder)
	{
		this.platform = platform;
		// An empty value or "AUTO" keeps the platform's own delimited identifier setting; any
		// other text turns delimiting on only when Boolean.valueOf reads it as true (case
		// ignored), so "yes" turns it off.
		if (StringUtils.isNotEmpty(delimitedIdentifierMode) && !"AUTO".equals(delimitedIdentifierMode))
		{
			this.platform
					.setDelimitedIdentifierModeOn(BooleanUtils.isTrue(Boolean.valueOf(delimitedIdentifierMode)));
		}
		this.deploymentService = deploymentService;
		this.localizedDeploymentService = localizedDeploymentService;
		this.propertyDeploymentService = propertyDeploymentService;
		this.schemaName = schemaName;
		propStorageConfiguration = propConfigurationBuilder.getConfiguration();
	}

	/**
	 * Builds the wanted model for the given type codes and returns the alter SQL that would move
	 * the live schema to it, without running it; each fix step below edits one or both models in
	 * place before the comparison.
	 */
	public String getUpdateDdl(final Set<String> typeCodes)
	{
		final String user = this.determineSchemaName();
		final Database target = this.createDatabaseModel(typeCodes);
		// The live schema is read from the schema chosen by determineSchemaName, which may be null
		// to read without a schema filter.
		final Database source = platform.readModelFromDatabase(DATABASE_MODEL_NAME, null, user, null);
		// Target names take the source's spelling first, since the later steps look tables and
		// columns up by name and a case-only difference would otherwise read as a drop and a
		// create.
		this.compareAndMakeNamesSameInDatabases(target, source);
		// Tables in the database that the target does not define are taken out of the source
		// model, so the comparison never produces drops for them.
		this.removeUnknownTablesFromCurrentDatabase(source, target);
		// Target columns and indexes are reordered to match the source, so a difference in order
		// alone does not show up in the comparison.
		this.sortColumns(source, target);
		// Only the target gets null sizes replaced; the source keeps what the database reported.
		this.fixNullSize(target);
		this.fixBlobColumns(source);
		this.fixClobColumns(source, target);
		this.fixNegativeScale(source);
		this.fixTypeForBigDecimal(source, target);
		// alterDatabase writes into whatever writer the shared SqlBuilder holds, so the buffer
		// must be set right before the call; it stays set after this method returns.
		final StringWriter buffer = new StringWriter();
		this.platform.getSqlBuilder().setWriter(buffer);
		try
		{
			// A null parameter set is passed, so DdlUtils uses its default table creation
			// parameters.
			this.platform.getSqlBuilder().alterDatabase(source, target, null);
			return buffer.toString();
		}
		catch (final IOException e)
		{
			// The IOException can only come from writing into the StringWriter; it is rethrown
			// unchecked as a SystemException.
			throw new SystemException(e);
		}
	}

	/**
	 * For each target table, column, index and index column whose lowercased key is in the source
	 * map, the name is replaced by the source's spelling; target items with no match keep their
	 * names. The table key is taken before the table is renamed, so column and index keys use the
	 * same lowercased table name as in createStringMapFromDatabase.
	 */
	protected void compareAndMakeNamesSameInDatabases(Database target, final Database source)
	{
		final Map<String, String> sourceDBMap = createStringMapFromDatabase(source);
		for (final Table table : target.getTables())
		{
			final String lowerCaseTableName = table.getName().toLowerCase();
			if (sourceDBMap.containsKey(lowerCaseTableName))
			{
				table.setName(sourceDBMap.get(lowerCaseTableName));
			}
			for (final Column column : table.getColumns())
			{
				// A column key is the lowercased table name followed directly by the lowercased
				// column name, e.g. table Items and column Code give "itemscode".
				final String columnKey = lowerCaseTableName + column.getName().toLowerCase();
				if (sourceDBMap.containsKey(columnKey))
				{
					column.setName(sourceDBMap.get(columnKey));
				}
			}
			for (final Index index : table.getIndices())
			{
				final String indexKey = lowerCaseTableName + index.getName().toLowerCase();
				if (sourceDBMap.containsKey(indexKey))
				{
					index.setName(sourceDBMap.get(indexKey));
				}
				for (final IndexColumn column : index.getColumns())
				{
					// Index columns get the "indexcolumn" infix between table and column, e.g.
					// "itemsindexcolumncode", so they are kept apart from plain column keys.
					final String key = lowerCaseTableName + "indexcolumn" + column.getName().toLowerCase();
					if (sourceDBMap.containsKey(key))
					{
						column.setName(sourceDBMap.get(key));
					}
				}
			}
		}
	}

	/**
	 * Maps each lowercased key to the exact name the database reported; keys are built the same
	 * way as in compareAndMakeNamesSameInDatabases, and a later entry with the same key replaces
	 * an earlier one.
	 */
	protected Map<String, String> createStringMapFromDatabase(Database source)
	{
		final Map<String, String> sourceDatabaseMap = new HashMap<>();
		for (final Table table : source.getTables())
		{
			final String lowerCaseTableName = table.getName().toLowerCase();
			sourceDatabaseMap.put(lowerCaseTableName, table.getName());
			for (final Column column : table.getColumns())
			{
				final String columnKey = lowerCaseTableName + column.getName().toLowerCase();
				sourceDatabaseMap.put(columnKey, column.getName());
			}
			for (final Index index : table.getIndices())
			{
				final String indexKey = lowerCaseTableName + index.getName().toLowerCase();
				sourceDatabaseMap.put(indexKey, index.getName());
				for (final IndexColumn indexColumn : index.getColumns())
				{
					final String indexColumnKey = lowerCaseTableName + "indexcolumn" + indexColumn.getName().toLowerCase();
					sourceDatabaseMap.put(indexColumnKey, indexColumn.getName());
				}
			}
		}
		return sourceDatabaseMap;
	}

	/**
	 * Rebuilds each target table that also exists in the source, matching by name while ignoring
	 * case. Columns and indexes found in the source are re-added in the source's order. Target
	 * columns and indexes missing from the source are appended after them in HashMap order. Tables
	 * that exist only in the target are left as they are.
	 */
	private void sortColumns(final Database current, final Database target)
	{
		final Map<String, Table> currentTables = new HashMap<>();
		for (final Table currentTable : current.getTables())
		{
			currentTables.put(currentTable.getName().toLowerCase(), currentTable);
		}
		for (final Table targetTable : target.getTables())
		{
			final Table currentTable = currentTables.get(targetTable.getName().toLowerCase());
			if (currentTable != null)
			{
				final Map<String, Column> targetColumns = new HashMap<>();
				final Map<String, Index> targetIndexes = new HashMap<>();
				int i;
				Column c;
				// Columns are pulled out from the last to the first, so removing index i never
				// shifts a position still to be visited; the indexes below are removed the same
				// way.
				for (i = targetTable.getColumnCount() - 1; i >= 0; --i)
				{
					c = targetTable.getColumn(i);
					targetColumns.put(c.getName().toLowerCase(), c);
					targetTable.removeColumn(i);
				}
				for (i = targetTable.getIndexCount() - 1; i >= 0; --i)
				{
					final Index index = targetTable.getIndex(i);
					targetIndexes.put(index.getName().toLowerCase(), index);
					targetTable.removeIndex(i);
				}
				for (i = 0; i < currentTable.getColumnCount(); ++i)
				{
					// Looks the source column's name up without regard to case; source columns
					// that the target lacks are skipped, so they do not return to the target.
					c = targetColumns.get(currentTable.getColumn(i).getName().toLowerCase());
					if (c != null)
					{
						targetTable.addColumn(c);
						// Removing the matched column leaves only target-only columns in the map
						// for the loop that appends them.
						targetColumns.remove(c.getName().toLowerCase());
					}
				}
				for (i = 0; i < currentTable.getIndexCount(); ++i)
				{
					final Index currentIndex = currentTable.getIndex(i);
					Index targetIndex = targetIndexes.get(currentIndex.getName().toLowerCase());
					if (targetIndex != null)
					{
						targetTable.addIndex(targetIndex);
						targetIndexes.remove(targetIndex.getName().toLowerCase());
					}
				}
				for (final Column remainingColumn : targetColumns.values())
				{
					targetTable.addColumn(remainingColumn);
				}
				for (final Index remainingIndex : targetIndexes.values())
				{
					targetTable.addIndex(remainingIndex);
				}
			}
		}
	}

	/**
	 * Runs the alter SQL from getUpdateDdl at once; the true flag tells DdlUtils to continue with
	 * the remaining statements when one fails.
	 */
	public void updateTables(final Set<String> typeCodes)
	{
		final String sql = getUpdateDdl(typeCodes);
		this.platform.evaluateBatch(sql, true);
	}

	/**
	 * Applies the given add changes to a copy of the live model and returns only those that
	 * changed it. When executeNow is set, the alter SQL between the untouched and edited copies is
	 * also run with continue-on-error. The result list is returned in both cases.
	 */
	public List<TypeSystemChange> extendSchemaSQL(final TypeSystem typeSystem, final List<TypeSystemChange> changes,
			final boolean executeNow)
	{
		final List<TypeSystemChange> results = new ArrayList<>();
		final String user = this.determineSchemaName();
		// Two separate reads give two independent models: this one stays as the database is, while
		// the next is edited and then compared to it.
		final Database currentDatabase = platform.readModelFromDatabase(DATABASE_MODEL_NAME, null, user, null);
		final Database desiredDatabase = platform.readModelFromDatabase(DATABASE_MODEL_NAME, null, user, null);
		this.calculateExpandSchemaChanges(typeSystem, changes, results, desiredDatabase);
		if (executeNow)
		{
			try
			{
				final StringWriter sql = new StringWriter();
				this.platform.getSqlBuilder().setWriter(sql);
				this.platform.getSqlBuilder().alterDatabase(currentDatabase, desiredDatabase, null);
				this.platform.evaluateBatch(sql.toString(), true);
			}
			catch (final IOException e)
			{
				throw new SystemException(e);
			}
		}
		return results;
	}

	/**
	 * Computes the same expand changes as extendSchemaSQL and returns the alter SQL without
	 * running it; the list of applied changes is dropped.
	 */
	public String getExtendSchemaSQL(final TypeSystem typeSystem, final List<TypeSystemChange> changes)
	{
		final List<TypeSystemChange> results = new ArrayList<>();
		final String user = this.determineSchemaName();
		final Database currentDatabase = platform.readModelFromDatabase(DATABASE_MODEL_NAME, null, user, null);
		final Database desiredDatabase = platform.readModelFromDatabase(DATABASE_MODEL_NAME, null, user, null);
		this.calculateExpandSchemaChanges(typeSystem, changes, results, desiredDatabase);
		final StringWriter sql = new StringWriter();
		platform.getSqlBuilder().setWriter(sql);
		try
		{
			platform.getSqlBuilder().alterDatabase(currentDatabase, desiredDatabase, null);
		}
		catch (final IOException e)
		{
			throw new SystemException(e);
		}
		return sql.toString();
	}

	/**
	 * Walks the changes in order, editing desiredDatabase for each add attribute or add type
	 * change and recording it in results only when the model really changed; every other kind of
	 * change is only logged.
	 */
	private void calculateExpandSchemaChanges(final TypeSystem typeSystem, final List<TypeSystemChange> changes,
			final List<TypeSystemChange> results, final Database desiredDatabase)
	{
		for (final TypeSystemChange change : changes)
		{
			if (change instanceof AddAttributeChange)
			{
				final AddAttributeChange addChange = (AddAttributeChange) change;
				// The attribute is taken from the new type system, where the added attribute is
				// defined; a missing type or attribute is not checked here.
				final Attribute attribute = typeSystem.getManagedObjectType(addChange.getTypeCode())
						.getAttribute(addChange.getAttributeName());
				// A mandatory attribute with neither a default value nor generation makes the
				// whole call throw before any SQL is produced or run, even if earlier changes were
				// already applied to the model.
				if (attribute.getModifierInfo().isMandatory() && attribute.getDefaultValue() == null
						&& !attribute.getModifierInfo().isGenerated())
				{
					throw new ServiceException(
							"Mandatory attribute does not have default value. Existing data might be lost. Cannot proceed expand schema process. Please add default value for mandatory attribute: "
									+ attribute.getName());
				}
				if (processAddAttributeChange(desiredDatabase, attribute))
				{
					results.add(change);
				}
			}
			else if (change instanceof AddTypeChange)
			{
				final AddTypeChange addChange = (AddTypeChange) change;
				final ManagedObjectType type = typeSystem.getManagedObjectType(addChange.getTypeCode());
				if (processAddTypeChange(desiredDatabase, type))
				{
					results.add(change);
				}
			}
			else
			{
				LOG.warn("Unsupported Type System change:" + change.getDescription());
			}
		}
	}

	/**
	 * Applies remove changes to a copy of the live model and returns those that changed it,
	 * running the alter SQL with continue-on-error when executeNow is set. Types and attributes
	 * are resolved in previousTypeSystem, where the removed members are still defined.
	 */
	public List<TypeSystemChange> shrinkSchemaSQL(final TypeSystem previousTypeSystem, final List<TypeSystemChange> changes,
			final boolean executeNow)
	{
		final List<TypeSystemChange> results = new ArrayList<>();
		final String user = this.determineSchemaName();
		final Database currentDatabase = platform.readModelFromDatabase(DATABASE_MODEL_NAME, null, user, null);
		final Database desiredDatabase = platform.readModelFromDatabase(DATABASE_MODEL_NAME, null, user, null);
		calculateShrinkSchemaChanges(previousTypeSystem, changes, results, desiredDatabase);
		if (executeNow)
		{
			try
			{
				final StringWriter sql = new StringWriter();
				this.platform.getSqlBuilder().setWriter(sql);
				this.platform.getSqlBuilder().alterDatabase(currentDatabase, desiredDatabase, null);
				this.platform.evaluateBatch(sql.toString(), true);
			}
			catch (final IOException e)
			{
				throw new SystemException(e);
			}
		}
		return results;
	}

	/**
	 * Mirrors calculateExpandSchemaChanges for removals: only RemoveAttributeChange and
	 * RemoveTypeChange edit the model, any other change is logged, and a change is recorded only
	 * when its process method returns true.
	 */
	private void calculateShrinkSchemaChanges(final TypeSystem previousTypeSystem, final List<TypeSystemChange> changes,
			final List<TypeSystemChange> results, final Database desiredDatabase)
	{
		for (final TypeSystemChange change : changes)
		{
			if (change instanceof RemoveAttributeChange)
			{
				final RemoveAttributeChange modifyChange = (RemoveAttributeChange) change;
				final Attribute attribute = previousTypeSystem.getManagedObjectType(modifyChange.getTypeCode())
						.getAttribute(modifyChange.getAttributeName());
				if (processRemoveAttribute(desiredDatabase, attribute))
				{
					results.add(change);
				}
			}
			else if (change instanceof RemoveTypeChange)
			{
				final RemoveTypeChange removeTypeChange = (RemoveTypeChange) change;
				final ManagedObjectType type = previousTypeSystem.getManagedObjectType(removeTypeChange.getTypeCode());
				if (processRemoveTypeChange(desiredDatabase, type))
				{
					results.add(change);
				}
			}
			else
			{
				LOG.warn("Unsupported Type System change:" + change.getDescription());
			}
		}
	}

	/**
	 * Returns the shrink alter SQL without running it. The desired model is made by merging the
	 * read model into an empty Database rather than by a second read.
	 */
	public String getShrinkSchemaSQL(final TypeSystem previous, final List<TypeSystemChange> changes)
	{
		final List<TypeSystemChange> results = new ArrayList<>();
		final String user = this.determineSchemaName();
		final Database currentDatabase = platform.readModelFromDatabase(DATABASE_MODEL_NAME, null, user, null);
		final Database desiredDatabase = new Database();
		desiredDatabase.mergeWith(currentDatabase);
		calculateShrinkSchemaChanges(previous, changes, results, desiredDatabase);
		final StringWriter sql = new StringWriter();
		this.platform.getSqlBuilder().setWriter(sql);
		try
		{
			this.platform.getSqlBuilder().alterDatabase(currentDatabase, desiredDatabase, null);

		}
		catch (final IOException e)
		{

			throw new SystemException(e);
		}
		return sql.toString();
	}

	private boolean processRemoveTypeChange(final Database currentDatabase, final ManagedObjectType type)
	{
		// The table name comes from the type's persistence info, while processAddTypeChange names
		// tables through deploymentService.
		final String tableName = type.getPersistenceInfo().getName();
		// if there is no table for this type, nothing can be done
		return removeTable(currentDatabase, tableName);
	}

	/**
	 * method used to process all remove attribute changes for type system
	 *
	 * @param currentDatabase the database model we will reuse for all alters
	 * @param attribute       the attribute we need to remove within the model
	 */
	public boolean processRemoveAttribute(final Database currentDatabase, final Attribute attribute)
	{
		// For a plain attribute this is the column to drop; for a collection or map attribute the
		// same name is used as the table name to drop.
		final String columnToRemoveName = deploymentService.getColumnName(attribute);
		if (!attribute.isCollection() && !attribute.isMap())
		{
			// The enclosing type's table is found ignoring case, but the column below must match
			// its exact case.
			final Table table = this.getTable(currentDatabase,
					deploymentService.getTableName(attribute.getEnclosingType().getTypeCode()));
			for (final Column column : table.getColumns())
			{
				if (column.getName().equals(columnToRemoveName))
				{
					// remove the column
					table.removeColumn(column);
					// remove the first index whose name contains the column name
					for (final Index index : table.getIndices())
					{
						if (index.getName().contains(columnToRemoveName))
						{
							table.removeIndex(index);
							break;
						}
					}
					// Returns true after the first column with the exact name is removed, whether
					// or not an index was also removed.
					return true;
				}
			}
		}
		else
		{
			// for 1:m collections it is modifying the other side of the relation
			if (attribute.getRelationEnd() != null
					&& attribute.getRelationEnd().getRelationType().equals(Attribute.RelationType.one2many))
			{
				return false;
			}
			else
			{
				// Returns false when no table has that name, so the change is left out of the
				// results.
				return removeTable(currentDatabase, columnToRemoveName);
			}
		}
		// Reached when the table has no column with exactly this name, so nothing was removed.
		return false;
	}

	/**
	 * method used to process all add attribute changes for type system
	 *
	 * @param currentDatabase the database model we will reuse for all alters
	 * @param attribute       the attribute we need to add within the model
	 */
	private boolean processAddAttributeChange(final Database currentDatabase, final Attribute attribute)
	{
		// new column on an existing table
		if (!attribute.isCollection() && !attribute.isMap())
		{
			// Returns false when the column already exists, compared case-sensitively. Otherwise
			// the column is added with the same rules as at table creation. A value-type attribute
			// adds those of its member columns not yet in the table, and returns false when none is
			// missing.
			final String newColumnName = deploymentService
					.getColumnName(attribute.getEnclosingType().getTypeCode(), attribute.getName());
			final Table table = this.getTable(currentDatabase,
					deploymentService.getTableName(attribute.getEnclosingType().getTypeCode()));
			if (attribute.isValueType())
			{
				// A scratch builder carrying the table's name collects the member columns, so they
				// can be checked one by one before any is added to the real table.
				final TableBuilder members = new TableBuilder(table.getName(), this.platform);
				createColumnsForValueTypeAttribute(attribute, members);
				boolean added = false;
				for (final Column column : members.getTable().getColumns())
				{
					// The second argument asks for a case-sensitive match, so a member column that
					// differs only in case is added again.
					if (table.findColumn(column.getName(), true) == null)
					{
						table.addColumn(column);
						added = true;
					}
				}
				return added;
			}
			for (final Column column : table.getColumns())
			{
				// column already exists, do not process it
				if (column.getName().equals(newColumnName))
				{
					return false;
				}
			}
			// Adds the column with the same type, size, key and default rules used when a whole
			// table is built.
			this.createColumnForAttribute(table, attribute);
			return true;
		}
		else
		{
			// Collection and map attributes get their own table instead of a column; the result is
			// false when such a table already exists or a one-to-many collection needs none.
			return processCreateCollectionMapTableInternal(currentDatabase, attribute);
		}
	}

	/**
	 * Adds the table only when it is not null and the model has no table of that name; the
	 * returned flag tells the caller whether the model changed.
	 */
	private boolean addNewTable(final Database database, final Table table)
	{
		if (table != null)
		{
			// new table on an existing schema, does the table already exists?
			if (database.findTable((table.getName())) != null)
			{
				return false;
			}
			else
			{
				database.addTable(table);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only when a table of that name existed and was removed.
	 */
	private boolean removeTable(final Database database, final String tableName)
	{
		final Table table = database.findTable(tableName);
		if (table != null)
		{
			database.removeTable(table);
			return true;
		}
		return false;
	}

	/**
	 * Returns false when a table with the type's name already exists, ignoring case. Otherwise it
	 * builds every table the deployment map gives for this one type code, along with its
	 * collection and map tables and indexes, and returns true even when the map is empty.
	 */
	private boolean processAddTypeChange(final Database currentDatabase, final ManagedObjectType type)
	{
		final String tableName = deploymentService.getTableName(type.getTypeCode());
		for (final Table table : currentDatabase.getTables())
		{
			// table already exists, nothing to do
			if (table.getName().equalsIgnoreCase(tableName))
			{
				return false;
			}
		}
		for (final Entry<String, Map<String, Attribute>> entry : deploymentService
				.getDeploymentMap(Collections.singleton(type.getTypeCode())).entrySet())
		{
			final Table table = this.createTableModel(entry.getKey(), entry.getValue());
			for (final Attribute attribute : entry.getValue().values())
			{
				if (attribute.isCollection() || attribute.isMap())
				{
					// Collection and map tables are added to the model before the main table;
					// whether each one was new is not used.
					this.processCreateCollectionMapTableInternal(currentDatabase, attribute);
				}
			}
			this.addIndexes(table, deploymentService.getTableIndexes(entry.getKey()));
			currentDatabase.addTable(table);
		}
		return true;
	}

	/**
	 * Collections are checked before maps. A one-to-many collection creates nothing, any other
	 * collection gets a collection table (a relation table when it is a reference collection), and
	 * a map gets a map table. Both return false when the model already has that table name, and an
	 * attribute that is neither returns false.
	 */
	private boolean processCreateCollectionMapTableInternal(final Database currentDatabase, final Attribute attribute)
	{
		if (attribute.isCollection())
		{
			// for 1:m collections it is modifying the other side of the relation
			if (attribute.getRelationEnd() != null
					&& attribute.getRelationEnd().getRelationType().equals(Attribute.RelationType.one2many))
			{
				return false;
			}
			else
			{
				final Table table = this.createCollectionTableInternal(attribute, attribute.isAnyReferenceCollection());
				return addNewTable(currentDatabase, table);
			}
		}
		if (attribute.isMap())
		{
			final Table table = this.createMapTableInternal(attribute);
			return addNewTable(currentDatabase, table);
		}
		return false;
	}

	/**
	 * Compares upper-cased names, so "Items" matches "ITEMS"; returns null when no table matches.
	 */
	private Table getTable(final Database currentDatabase, final String persistenceName)
	{
		final Table[] tables = currentDatabase.getTables();
		for (final Table table : tables)
		{
			if (persistenceName.toUpperCase().equals(table.getName().toUpperCase()))
			{
				return table;
			}
		}
		return null;
	}

	/**
	 * Wraps the existing table in a builder so the new column lands in that table; the column name
	 * comes from deploymentService for the enclosing type code and attribute name.
	 */
	private Column createColumnForAttribute(final Table table, final Attribute attribute)
	{
		final TableBuilder tb = new TableBuilder(table, this.platform);
		final String colName = deploymentService
				.getColumnName(attribute.getEnclosingType().getTypeCode(), attribute.getName());
		return createColumnForAttribute(tb, attribute, colName);
	}

	/**
	 * The two true flags make DdlUtils drop existing tables before creating them and continue past
	 * failing statements.
	 */
	public String getCreateDdl(final Set<String> typeCodes)
	{
		final Database model = this.createDatabaseModel(typeCodes);
		return this.platform.getCreateTablesSql(model, true, true);
	}

	public void createTables(final Set<String> typeCodes)
	{
		final Database model = this.createDatabaseModel(typeCodes);
		if (LOG.isTraceEnabled())
		{
			// getCreateDdl builds the model a second time just for this log line, and only when
			// trace is on.
			LOG.trace("Creating schema: " + this.getCreateDdl(typeCodes));
		}
		// Tables are created without dropping existing ones first, continuing past failing
		// statements.
		this.platform.createTables(model, false, true);
	}

	public void dropAllTables(final Set<String> typeCodes)
	{
		final Database databaseModel = this.createDatabaseModel(typeCodes);
		if (LOG.isTraceEnabled())
		{
			final String s = " DROP SQL\n" + this.platform.getDropTablesSql(databaseModel, true);
			LOG.trace(s);
		}
		// Drops every table in the freshly built model, continuing past failing statements such as
		// ones for tables that do not exist.
		this.platform.dropTables(databaseModel, true);
	}

	public String getDatabaseName()
	{
		return this.platform.getName();
	}

	public String getDelimiterToken()
	{
		// Empty when delimited identifiers are off, so callers can wrap names in it without
		// checking the mode.
		return this.platform.isDelimitedIdentifierModeOn() ? this.platform.getPlatformInfo().getDelimiterToken() : "";
	}

	/**
	 * A configured schema name always wins, and the literal "null" means no schema. Otherwise
	 * schema-aware platforms read the connection user name once and cache it; other platforms get
	 * null, because schema is only ever filled here. An empty user name is not cached, so the next
	 * call asks again.
	 */
	public String determineSchemaName()
	{
		if (StringUtils.isNotEmpty(this.schemaName))
		{
			return "null".equals(this.schemaName) ? null : this.schemaName;
		}
		else
		{
			if (SCHEMA_AWARE_DATABASES.contains(this.platform.getName())
					&& StringUtils.isEmpty(this.schema))
			{
				try
				{
					// The connection is closed in the finally block whether or not the lookup
					// fails; when both fail, the close error is added as suppressed so the lookup
					// error is the one thrown.
					Connection conn = this.platform.getDataSource().getConnection();
					Throwable primaryError = null;

					try
					{
						this.schema = conn.getMetaData().getUserName();
					}
					catch (Throwable t)
					{
						primaryError = t;
						throw t;
					}
					finally
					{
						if (conn != null)
						{
							if (primaryError != null)
							{
								try
								{
									conn.close();
								}
								catch (Throwable closeError)
								{
									primaryError.addSuppressed(closeError);
								}
							}
							else
							{
								conn.close();
							}
						}
					}
				}
				catch (SQLException e)
				{
					// A SQLException from opening, reading or closing the connection is rethrown
					// unchecked.
					throw new SystemException(e);
				}
			}
			return StringUtils.isEmpty(this.schema) ? null : this.schema;
		}
	}

	/**
	 * Fixed tables like this one are added to every built model regardless of the type codes, so
	 * the update path never drops them.
	 */
	private Table createMetaDataTableModel()
	{
		final TableBuilder tb = new TableBuilder("hybris_meta_data", this.platform);
		tb.addColumn("version_id", Types.VARCHAR);
		tb.addColumn("domain_content", Types.BLOB);
		tb.addColumn("domain_name", Types.VARCHAR);
		tb.addColumn("domain_hash", Types.VARCHAR);
		return tb.getTable();
	}

	private Table createTypeCodesTableModel()
	{
		final TableBuilder tb = new TableBuilder("hybris_type_codes", this.platform);
		tb.addColumn("version_id", Types.VARCHAR);
		tb.addColumn("typecode", Types.VARCHAR);
		return tb.getTable();
	}

	private Table createSchemalessMetadataTableModel()
	{
		final TableBuilder tb = new TableBuilder("schemaless_metadata", this.platform);
		tb.addColumn("tenant", Types.VARCHAR);
		tb.addColumn("parent_type", Types.VARCHAR);
		tb.addColumn("attribute_name", Types.VARCHAR);
		tb.addColumn("attribute_type", Types.VARCHAR);
		return tb.getTable();
	}

	private Table createTenantsTableModel()
	{
		final TableBuilder tb = new TableBuilder("hybris_tenants", this.platform);
		tb.addColumn("tenant", Types.VARCHAR);
		return tb.getTable();
	}

	/**
	 * The sequences table is the one fixed table in this group with a primary key: its name column
	 * is required and sized 200.
	 */
	private Table createSequenceTableModel()
	{
		final TableBuilder tb = new TableBuilder("hybris_sequences", this.platform);
		final Column nameCol = tb.addColumn("name", Types.VARCHAR);
		nameCol.setPrimaryKey(true);
		nameCol.setRequired(true);
		nameCol.setSize("200");
		tb.addColumn("tenant", Types.VARCHAR);
		tb.addColumn("value", Types.NUMERIC);
		return tb.getTable();
	}

	private Table createEngineMetaDataTableModel()
	{
		final TableBuilder tb = new TableBuilder("hybris_engine_properties", this.platform);

		tb.addColumn("tenant", Types.VARCHAR);
		tb.addColumn("key", Types.VARCHAR);
		tb.addColumn("value", Types.VARCHAR);
		return tb.getTable();
	}

	/**
	 * Builds a new model on each call: entity tables with their indexes first, then collection,
	 * relation and map tables, then the fixed tables. Collection, relation and map tables throw
	 * IllegalStateException on a duplicate name, while entity and fixed tables are added without
	 * that check.
	 */
	private Database createDatabaseModel(final Set<String> typeCodes)
	{
		final Database database = new Database();
		database.setName(DATABASE_MODEL_NAME);
		for (final Entry<String, Map<String, Attribute>> entry : deploymentService.getDeploymentMap(typeCodes).entrySet())
		{
			final Table table = this.createTableModel(entry.getKey(), entry.getValue());
			LOG.trace(" Processing table : " + table.getName());
			this.addIndexes(table, deploymentService.getTableIndexes(entry.getKey()));
			database.addTable(table);
		}
		LOG.trace(" Tables processed");
		this.createCollectionTables(typeCodes, database);
		this.createRelationTables(typeCodes, database);
		this.createMapTables(typeCodes, database);
		database.addTable(this.createLocalizedTableModel());
		database.addTable(createTenantsTableModel());
		database.addTable(this.createMetaDataTableModel());
		database.addTable(this.createTypeCodesTableModel());
		database.addTable(this.createSchemalessMetadataTableModel()); // schemaless metadata table
		database.addTable(this.createSequenceTableModel());
		database.addTable(this.createPropertiesTableModel());
		database.addTable(this.createEngineMetaDataTableModel());
		return database;
	}

	/**
	 * Each map key is the column name for its attribute. Collection and map attributes are skipped
	 * because they get their own tables, and a value type attribute becomes one column per member.
	 * Every entity table also gets typecode and tenant columns, plus schemaless_attrs when its
	 * storage strategy is BLOB.
	 */
	private Table createTableModel(final String tableName, final Map<String, Attribute> map)
	{
		final TableBuilder tb = new TableBuilder(tableName, this.platform);
		for (final Entry<String, Attribute> entry : map.entrySet())
		{
			final Attribute attribute = entry.getValue();
			if (!attribute.isCollection() && !attribute.isMap())
			{
				if (attribute.isValueType())
				{
					createColumnsForValueTypeAttribute(attribute, tb);
				}
				else
				{
					this.createColumnForAttribute(tb, attribute, entry.getKey());
				}
			}
		}
		tb.addColumn("typecode", Types.VARCHAR, QUALIFIER_SIZE);
		tb.addColumn("tenant", Types.VARCHAR, QUALIFIER_SIZE);

		if (PropertyStorageStrategy.BLOB == propStorageConfiguration.getStrategyByTableName(tableName))
		{
			tb.addColumn("schemaless_attrs", Types.BLOB);
		}
		return tb.getTable();
	}

	/**
	 * The id attribute becomes the primary key, sized by idColumnSize and with its default
	 * cleared. A non-localized foreign key goes through addFkColumn with the same size, and
	 * anything else is a plain column. The column is required when the attribute is mandatory or
	 * it is the primary key.
	 */
	private Column createColumnForAttribute(final TableBuilder tb, final Attribute attribute, final String colName)
	{
		final int sqlTypeCode = this.getSqlTypeCode(attribute);
		final Column column;
		if (attribute.getName().equals(ManagedObject.ID.name()))
		{
			column = tb.addColumn(colName, sqlTypeCode, this.idColumnSize);
			column.setPrimaryKey(true);
			column.setDefaultValue(null);
		}
		else
		{
			if (attribute.isAnyForeignKey() && !attribute.getModifierInfo().isLocalized())
			{
				column = tb.addFkColumn(colName, sqlTypeCode, this.idColumnSize);
			}
			else
			{
				column = tb.addColumn(colName, sqlTypeCode);
			}
		}
		column.setDescription(attribute.getDescription());
		column.setRequired(attribute.getModifierInfo().isMandatory() || column.isPrimaryKey());
		// Length and precision set size and scale, e.g. length 10 and precision 2 give size 10
		// scale 2, and a missing precision gives scale 0.
		if (attribute.getLength() != null)
		{
			final Integer length = attribute.getLength();
			final Integer scale = attribute.getPersistenceInfo().getPrecision();
			column.setSizeAndScale(length, scale == null ? 0 : scale.intValue());
		}
		// A default is written only for mandatory attributes that have one; Boolean.parseBoolean
		// maps "TRUE" to "1" and any text other than true, such as "yes", to "0".
		if (attribute.getModifierInfo().isMandatory() && attribute.getDefaultValue() != null)
		{
			// A Boolean's INTEGER column takes its default as 1 or 0.
			final boolean booleanColumn = sqlTypeCode == Types.INTEGER && attribute.isAtomicType()
					&& Boolean.class == ClassUtils.primitiveToWrapper(attribute.getClazz());
			column.setDefaultValue(booleanColumn ? (Boolean.parseBoolean(attribute.getDefaultValue()) ? "1" : "0")
					: attribute.getDefaultValue());
		}
		return column;
	}

	/**
	 * Turns each type system index into a DdlUtils index on the table, skipping geo 2d indexes.
	 * Unique ones become UniqueIndex and the rest NonUniqueIndex. The index's own name is used
	 * when set; otherwise a name is built from the prefix and the joined column names.
	 */
	private void addIndexes(final Table table, final Collection<com.calvitro.kernel.typesystem.model.Index> tableIndexes)
	{
		for (final com.calvitro.kernel.typesystem.model.Index index : tableIndexes)
		{
			if (index.isGeo2d())
			{
				continue;
			}
			final Index def;

			if (index.isUnique())
			{
				def = new UniqueIndex();
			}
			else
			{
				def = new NonUniqueIndex();
			}

			final StringBuilder indexColumnsConcat = new StringBuilder();

			for (final IndexAttribute indexAttribute : index.getAttributes())
			{
				final String attributeName = indexAttribute.getAttributeName();
				final String colName;

				// A dotted name points at a value type member; only the part after the first dot
				// is used, so "address.city" gives the member column for "city".
				if (attributeName.contains("."))
				{
					// We have to create an index on a ValueType Property
					final String[] path = attributeName.split("\\.");
					colName = deploymentService
							.getValueTypeMemberColumnNameForEntity(indexAttribute.getAttribute(), path[1]);
				}
				else
				{
					colName = deploymentService.getColumnName(indexAttribute.getEnclosingTypeCode(), attributeName);
				}
				def.addColumn(new IndexColumn(colName));
				// Column names are joined with no separator, e.g. code and catalog give
				// "codecatalog" as the name part passed to getConstraintName.
				indexColumnsConcat.append(colName);
			}
			final String indexName;
			if (index.getName() != null)
			{
				indexName = index.getName();
			}
			else
			{
				indexName = this.platform.getSqlBuilder().getConstraintName(index.isUnique() ? UQ_PREFIX : "IDX", table,
						indexColumnsConcat.toString(), "");
			}
			def.setName(indexName);
			// The tenant column is added to unique indexes after the name is fixed, so uniqueness
			// holds per tenant and the tenant is never part of a generated name.
			if (index.isUnique())
			{
				def.addColumn(new IndexColumn(deploymentService.getTenantColumnName(null)));
			}
			LOG.trace("Adding index to " + table.getName() + " : " + def.getName());
			table.addIndex(def);
		}
	}

	/**
	 * Adds one map table per map attribute of the given types, throwing IllegalStateException when
	 * another table already has that name.
	 */
	private void createMapTables(final Set<String> typeCodes, final Database database)
	{
		for (final Attribute attribute : deploymentService.getMapAttributes(typeCodes))
		{
			final Table table = this.createMapTableInternal(attribute);
			if (database.findTable(table.getName()) != null)
			{
				throw new IllegalStateException("Map table " + table.getName()
						+ " is already defined. Add/change persistence tag for attribute "
						+ attribute.getEnclosingType().getTypeCode() + "." + attribute.getName());
			}
			database.addTable(table);
		}
	}

	/**
	 * Adds one collection table per collection attribute, built as a relation table when the
	 * attribute is a reference collection; a duplicate name throws IllegalStateException.
	 */
	private void createCollectionTables(final Set<String> typeCodes, final Database database)
	{
		for (final Attribute attribute : deploymentService.getCollectionAttributes(typeCodes))
		{
			final Table table = this
					.createCollectionTableInternal(attribute, attribute.isAnyReferenceCollection());
			if (database.findTable(table.getName()) != null)
			{
				throw new IllegalStateException("Collection table " + table.getName()
						+ " is already defined. Add/change persistence tag for attribute "
						+ attribute.getEnclosingType().getTypeCode() + "." + attribute.getName());
			}
			database.addTable(table);
		}
	}

	/**
	 * Many-to-many attributes always get relation tables with id-typed srcid and destid columns; a
	 * duplicate name throws IllegalStateException.
	 */
	private void createRelationTables(final Set<String> typeCodes, final Database database)
	{
		for (final Attribute attribute : deploymentService.getMany2ManyAttributes(typeCodes))
		{
			final Table table = this.createCollectionTableInternal(attribute, true);
			if (database.findTable(table.getName()) != null)
			{
				throw new IllegalStateException("Relation table " + table.getName()
						+ " is already defined. Add/change persistence tag for attribute "
						+ attribute.getEnclosingType().getTypeCode() + "." + attribute.getName());
			}
			database.addTable(table);
		}
	}

	/**
	 * Every collection table has tenant and a required srcid column of the id type and size, plus
	 * a non-unique index on srcid. The attribute must be a CollectionAttribute or the cast fails.
	 * Value type elements become member columns; any other element becomes a single destid column.
	 */
	private Table createCollectionTableInternal(final Attribute attribute, final boolean relation)
	{
		final String tableName = attribute.getPersistenceInfo().getName();
		final TableBuilder tb = new TableBuilder(tableName, this.platform);
		tb.addColumn("tenant", Types.VARCHAR, QUALIFIER_SIZE);
		final Column srcCol = tb
				.addColumn("srcid", this.getSqlTypeCodeForClass(this.idColumnClass), this.idColumnSize);
		srcCol.setRequired(true);
		final CollectionAttribute collectionAttribute = (CollectionAttribute) attribute;
		if (collectionAttribute.getElementType() instanceof ValueType)
		{
			createColumnsForValueTypeCollection(collectionAttribute, tb);
		}
		else
		{
			createColumnsForCollection(collectionAttribute, relation, srcCol, tb);
		}
		tb.createIndex(null, "srcid", srcCol);
		return tb.getTable();
	}

	/**
	 * Creates the destination column for a relation or a non value type collection.
	 */
	private void createColumnsForCollection(final CollectionAttribute attribute, final boolean relation, final Column srcCol,
			final TableBuilder tb)
	{
		// A relation stores id-typed destid values and a unique PK index on (srcid, destid), so
		// the same pair is stored once. A plain collection types destid from the element's backing
		// class and only indexes it.
		if (relation)
		{
			final Column dstCol = tb
					.addColumn("destid", this.getSqlTypeCodeForClass(this.idColumnClass), this.idColumnSize);
			dstCol.setSizeAndScale(this.idColumnSize, 0);
			tb.createUniqueIndex(PK_PREFIX, "", srcCol, dstCol);
			dstCol.setRequired(true);
		}
		else
		{
			final int sqlTypeCodeForClass = this.getSqlTypeCodeForClass(attribute.getElementType().getBackingClazz());
			final Column dstCol = tb.addColumn("destid", sqlTypeCodeForClass);
			tb.createIndex(null, "destid", dstCol);
		}
	}

	/**
	 * Every map table has tenant and a required srcid. A value type key becomes required member
	 * columns, and any other key becomes a required key column. A unique PK index covers srcid
	 * plus the key columns, e.g. a key type with two members gives an index over three columns.
	 * Value columns are never required.
	 */
	private Table createMapTableInternal(final Attribute attribute)
	{
		final String tableName = attribute.getPersistenceInfo().getName();
		final TableBuilder tb = new TableBuilder(tableName, this.platform);
		tb.addColumn("tenant", Types.VARCHAR, QUALIFIER_SIZE);
		final Column srcCol = tb
				.addColumn("srcid", this.getSqlTypeCodeForClass(this.idColumnClass), this.idColumnSize);
		srcCol.setRequired(true);
		final MapAttribute mapAttribute = (MapAttribute) attribute;
		if (mapAttribute.getKeyReference() instanceof ValueType)
		{
			final List<Column> keyColumns = createMapKeyColumns(attribute, (ValueType) mapAttribute.getKeyReference(), tb);
			final Column[] primaryKeyCols = new Column[keyColumns.size() + 1];
			primaryKeyCols[0] = srcCol;
			for (int i = 0; i < keyColumns.size(); i++)
			{
				primaryKeyCols[i + 1] = keyColumns.get(i);
				primaryKeyCols[i + 1].setRequired(true);
			}
			tb.createUniqueIndex(PK_PREFIX, "", primaryKeyCols);
		}
		else
		{
			final Column keyCol = tb.addColumn("key", this.getSqlTypeCodeForMap(mapAttribute, true));
			keyCol.setRequired(true);
			tb.createUniqueIndex(PK_PREFIX, "", srcCol, keyCol);
			// A key that references a managed object holds ids, so it gets the id size and its own
			// FK index.
			if (mapAttribute.getKeyReference() instanceof ManagedObjectType)
			{
				keyCol.setSizeAndScale(this.idColumnSize, 0);
				tb.createIndex("FK", "key", keyCol);
			}
		}
		if (mapAttribute.getValueReference() instanceof ValueType)
		{
			createMapValueColumns(attribute, (ValueType) mapAttribute.getValueReference(), tb);
		}
		else
		{
			final Column valCol = tb.addColumn("value", this.getSqlTypeCodeForMap(mapAttribute, false));
			// A value that references a managed object holds ids, so it gets the id size and an FK
			// index like the key above.
			if (mapAttribute.getValueReference() instanceof ManagedObjectType)
			{
				valCol.setSizeAndScale(this.idColumnSize, 0);
				tb.createIndex("FK", "value", valCol);
			}
		}
		return tb.getTable();
	}

	/**
	 * Creates and returns the columns for a value type map key
	 */
	private List<Column> createMapKeyColumns(final Attribute enclosingAttribute, final ValueType valueType,
			final TableBuilder tb)
	{
		final String typeCode = enclosingAttribute.getEnclosingType().getTypeCode();
		final String attributeName = enclosingAttribute.getName();
		// Key member columns are named per value type and member by deploymentService; the
		// returned columns feed the map's primary key index.
		final ColumnNamingForMemberStrategy columnNameStrategy = (valueTypeAttribute) -> deploymentService
				.getMapKeyColumnNameForValueType(valueType, valueTypeAttribute.getName());
		return createValueTypeColumns(valueType, columnNameStrategy, typeCode, attributeName, tb);
	}

	/**
	 * Creates the columns for a value type map value
	 */
	private void createMapValueColumns(final Attribute enclosingAttribute, final ValueType valueType,
			final TableBuilder tb)
	{
		final String typeCode = enclosingAttribute.getEnclosingType().getTypeCode();
		final String attributeName = enclosingAttribute.getName();
		final ColumnNamingForMemberStrategy columnNameStrategy = (valueTypeAttribute) -> deploymentService
				.getMapValueColumnNameForValueType(valueType, valueTypeAttribute.getName());
		createValueTypeColumns(valueType, columnNameStrategy, typeCode, attributeName, tb);
	}

	/**
	 * Creates the columns for a value type collection element
	 */
	private void createColumnsForValueTypeCollection(final CollectionAttribute enclosingAttribute, final TableBuilder tb)
	{
		final ValueType valueType = (ValueType) enclosingAttribute.getElementType();
		final String typeCode = enclosingAttribute.getEnclosingType().getTypeCode();
		final String attributeName = enclosingAttribute.getName();
		final ColumnNamingForMemberStrategy columnNameStrategy = (valueTypeAttribute) -> deploymentService
				.getValueTypeColumnNameForCollection(valueType, valueTypeAttribute.getName());
		createValueTypeColumns(valueType, columnNameStrategy, typeCode, attributeName, tb);
	}

	/**
	 * Creates the columns for a value type attribute of an entity
	 */
	private void createColumnsForValueTypeAttribute(final Attribute enclosingAttribute, final TableBuilder tb)
	{
		final String typeCode = enclosingAttribute.getEnclosingType().getTypeCode();
		final String attributeName = enclosingAttribute.getName();
		final ColumnNamingForMemberStrategy columnNameStrategy = (valueTypeAttribute) -> deploymentService
				.getValueTypeMemberColumnNameForEntity(enclosingAttribute, valueTypeAttribute.getName());
		createValueTypeColumns((ValueType) enclosingAttribute.getReferencedType(), columnNameStrategy, typeCode, attributeName,
				tb);
	}

	/**
	 * Adds one column per member in the order getAttributes returns them, typing each from its
	 * wrapper class, e.g. an int member becomes INTEGER. The columns are returned in that order
	 * and the naming is left to the caller's strategy.
	 */
	private List<Column> createValueTypeColumns(final ValueType valueType, final ColumnNamingForMemberStrategy columnNameStrategy,
			final String typeCode, final String attributeName, final TableBuilder tb)
	{
		final List<Column> result = new ArrayList<>();
		for (final Attribute valueTypeAttribute : valueType.getAttributes())
		{
			final Class<?> clazz = ClassUtils.primitiveToWrapper(valueTypeAttribute.getClazz());
			final int sqlTypeCode = this.getSqlTypeCodeForClass(clazz);
			final String colName = columnNameStrategy.getMemberColumnName(valueTypeAttribute);
			final Column column = tb.addColumn(colName, sqlTypeCode);
			column.setDescription(
					"Column for ValueType member:" + valueTypeAttribute.getName() + " of a: " + typeCode + "." + attributeName
							+ " attribute");
			result.add(column);
		}
		return result;
	}

	/**
	 * Lets the four value type callers share createValueTypeColumns while each names member
	 * columns through its own deploymentService method.
	 */
	private interface ColumnNamingForMemberStrategy
	{
		String getMemberColumnName(Attribute attribute);
	}

	/**
	 * All column names come from the localized deployment service; the id column is a foreign key
	 * sized like other ids, and string values are capped at 255.
	 */
	private Table createLocalizedTableModel()
	{
		final LocalizedDeploymentService lds = this.localizedDeploymentService;
		final TableBuilder tb = new TableBuilder(lds.getLocalizedKeyValueTableName(), this.platform);
		tb.addFkColumn(lds.getIdColumnName(), this.getSqlTypeCodeForClass(this.idColumnClass), this.idColumnSize);
		tb.addColumn(lds.getTypeCodeColumnName(), Types.VARCHAR, QUALIFIER_SIZE);
		tb.addColumn(lds.getTenantColumnName(), Types.VARCHAR, QUALIFIER_SIZE);
		tb.addColumn(lds.getAttributeNameColumnName(), Types.VARCHAR, QUALIFIER_SIZE);
		tb.addColumn(lds.getLocaleLanguageColumnName(), Types.VARCHAR, QUALIFIER_SIZE);
		tb.addColumn(lds.getLocaleCountryColumnName(), Types.VARCHAR, QUALIFIER_SIZE);
		tb.addColumn(lds.getLocaleVariantColumnName(), Types.VARCHAR, QUALIFIER_SIZE);
		tb.addColumn(lds.getBinaryValueColumnName(), Types.BLOB);
		tb.addColumn(lds.getStringValueColumnName(), Types.VARCHAR, 255);
		return tb.getTable();
	}

	/**
	 * The string value column's SQL type and size come from the property deployment service
	 * instead of being fixed here.
	 */
	private Table createPropertiesTableModel()
	{
		final TableBuilder tableBuilder = new TableBuilder(propertyDeploymentService.getTableName(), this.platform);
		final Column idColumn = tableBuilder
				.addFkColumn(propertyDeploymentService.getIdColumnName(), this.getSqlTypeCodeForClass(this.idColumnClass),
						this.idColumnSize);
		final Column attributeNameColumn = tableBuilder
				.addColumn(propertyDeploymentService.getAttributeNameColumnName(), Types.VARCHAR, QUALIFIER_SIZE);
		final Column languageColumn = tableBuilder
				.addColumn(propertyDeploymentService.getLocaleLanguageColumnName(), Types.VARCHAR, QUALIFIER_SIZE);
		tableBuilder.addColumn(propertyDeploymentService.getYVersionColumnName(), Types.INTEGER);
		tableBuilder.addColumn(propertyDeploymentService.getLocaleCountryColumnName(), Types.VARCHAR, QUALIFIER_SIZE);
		tableBuilder.addColumn(propertyDeploymentService.getLocaleVariantColumnName(), Types.VARCHAR, QUALIFIER_SIZE);
		tableBuilder.addColumn(propertyDeploymentService.getBinaryValueColumnName(), Types.BLOB);
		tableBuilder
				.addColumn(propertyDeploymentService.getStringValueColumnName(), propertyDeploymentService.getStringValueType(),
						propertyDeploymentService.getStringValueSize());

		// The index name part joins the three column names with underscores, e.g. "id_attr_lang",
		// and is passed with the "IDX" prefix.
		final String indexName = idColumn.getName() + "_" + attributeNameColumn.getName()
				+ "_" + languageColumn.getName();
		tableBuilder.createIndex("IDX", indexName, idColumn, attributeNameColumn, languageColumn);
		return tableBuilder.getTable();
	}

	/**
	 * Removes from the source model every table with no target table of the same name (case
	 * ignored); the loop walks the array returned by getTables, so removing during the walk skips
	 * nothing.
	 */
	private void removeUnknownTablesFromCurrentDatabase(final Database current, final Database target)
	{
		final Set<String> targetTables = new HashSet<>();
		for (final Table targetTable : target.getTables())
		{
			targetTables.add(targetTable.getName().toLowerCase());
		}
		for (final Table currentTable : current.getTables())
		{
			if (!targetTables.contains(currentTable.getName().toLowerCase()))
			{
				current.removeTable(currentTable);
			}
		}
	}

	/**
	 * Run on the source only: a negative scale read from the database becomes 0 so it can equal
	 * the 0 or precision-based scales the target uses.
	 */
	private void fixNegativeScale(final Database db)
	{
		for (final Table table : db.getTables())
		{
			for (final Column column : table.getColumns())
			{
				if (column.getScale() < 0)
				{
					column.setScale(0);
				}
			}
		}
	}

	/**
	 * Run on the target only: a null size becomes "0".
	 */
	private void fixNullSize(final Database db)
	{
		for (final Table table : db.getTables())
		{
			for (final Column column : table.getColumns())
			{
				if (column.getSize() == null)
				{
					column.setSize("0");
				}
			}
		}
	}

	/**
	 * Run on the source only: VARBINARY columns read from the database are treated as
	 * LONGVARBINARY.
	 */
	private void fixBlobColumns(final Database database)
	{
		for (final Table table : database.getTables())
		{
			for (final Column sourceCol : table.getColumns())
			{
				if (sourceCol.getTypeCode() == Types.VARBINARY)
				{
					sourceCol.setTypeCode(Types.LONGVARBINARY);
				}
			}
		}
	}

	/**
	 * For each target CLOB column that also exists in the source, a source VARCHAR with the
	 * HSQL_CLOB_SIZE size turns the target column into VARCHAR. The source size is then always set
	 * to "0", whatever its type.
	 */
	private void fixClobColumns(final Database source, final Database target)
	{
		for (final Table table : target.getTables())
		{
			for (final Column targetCol : table.getColumns())
			{
				if (targetCol.getTypeCode() == Types.CLOB)
				{
					final Table srcTable = source.findTable(table.getName());
					if (srcTable != null)
					{
						final Column srcCol = srcTable.findColumn(targetCol.getName());
						if (srcCol != null)
						{
							if (srcCol.getTypeCode() == Types.VARCHAR && srcCol.getSize().equals(HSQL_CLOB_SIZE))
							{
								targetCol.setTypeCode(Types.VARCHAR);
							}
							srcCol.setSize("0");
						}
					}
				}
			}
		}
	}

	/**
	 * When a source and a target numeric column of the same name share size and scale, the target
	 * takes the source's type code, e.g. a read NUMERIC(19,2) against a built DECIMAL(19,2) leaves
	 * the target NUMERIC, so no alter is produced for it.
	 */
	private void fixTypeForBigDecimal(final Database source, final Database target)
	{
		for (final Table table : source.getTables())
		{
			for (final Column srcCol : table.getColumns())
			{
				if (TypeMap.isNumericType(srcCol.getTypeCode()))
				{
					final Table targetTable = target.findTable(table.getName());
					if (targetTable != null)
					{
						final Column targetCol = targetTable.findColumn(srcCol.getName());
						if (targetCol != null
								&& TypeMap.isNumericType(targetCol.getTypeCode())
								&& srcCol.getSizeAsInt() == targetCol.getSizeAsInt()
								&& srcCol.getScale() == targetCol.getScale())
						{
							targetCol.setTypeCode(srcCol.getTypeCode());
						}
					}
				}
			}
		}
	}

	/**
	 * Returns sql type code for map attribute
	 */
	private int getSqlTypeCodeForMap(final MapAttribute attrDescriptor, final boolean isKey)
	{
		// isKey selects the key or value reference; its backing class is wrapped before mapping,
		// so a primitive maps like its wrapper. A non-map attribute throws
		// IllegalArgumentException.
		if (attrDescriptor.isMap())
		{
			final AbstractTypeSystemType type = isKey ? attrDescriptor.getKeyReference() : attrDescriptor.getValueReference();
			final Class<?> clazz = ClassUtils.primitiveToWrapper(type.getBackingClazz());
			return getSqlTypeCodeForClass(clazz);
		}
		else
		{
			throw new IllegalArgumentException("Only map type is allowed!");
		}
	}

	/**
	 * Checks run in order: foreign keys take the id column type, enums are VARCHAR, and atomic
	 * types map from their wrapped class. Any other attribute, including value types, throws
	 * IllegalArgumentException.
	 */
	private int getSqlTypeCode(final Attribute attrDescriptor)
	{
		if (attrDescriptor.isAnyForeignKey())
		{
			return this.getSqlTypeCodeForClass(this.idColumnClass);
		}
		else if (attrDescriptor.isEnum())
		{
			return Types.VARCHAR;
		}
		else if (attrDescriptor.isAtomicType())
		{
			final Class<?> clazz = ClassUtils.primitiveToWrapper(attrDescriptor.getClazz());
			int sqlTypeCode = this.getSqlTypeCodeForClass(clazz);
			// CLOB storage is allowed only for classes that map to VARCHAR; Preconditions throws
			// IllegalArgumentException for any other.
			if (AttributePersistence.LargeValueType.CLOB == attrDescriptor.getPersistenceInfo().getType())
			{
				Preconditions.checkArgument(sqlTypeCode == Types.VARCHAR, "Unsupported attribute type for CLOB %s",
						attrDescriptor.toString());
				sqlTypeCode = Types.CLOB;
			}
			// BLOB storage overrides whatever type the class mapped to.
			if (AttributePersistence.LargeValueType.BLOB == attrDescriptor.getPersistenceInfo().getType())
			{
				sqlTypeCode = Types.BLOB;
			}
			return sqlTypeCode;
		}
		else
		{
			throw new IllegalArgumentException("Unsupported attribute descriptor type " + attrDescriptor);
		}
	}

	/**
	 * The first matching check wins, so order matters: Integer, BigDecimal, Float and Double come
	 * before the general Number check, which turns Long into NUMERIC. Null maps to VARCHAR and
	 * Character maps to NUMERIC. The Object check matches every remaining non-primitive class as
	 * BLOB, so the last return is reached only by a primitive class passed without wrapping.
	 */
	private int getSqlTypeCodeForClass(final Class<?> clazz)
	{
		if (clazz == null)
		{
			return Types.VARCHAR;
		}
		else if (HybrisId.class.isAssignableFrom(clazz))
		{
			return Types.VARCHAR;
		}
		else if (clazz.isEnum())
		{
			return Types.VARCHAR;
		}
		else if (Integer.class.isAssignableFrom(clazz))
		{
			return Types.INTEGER;
		}
		else if (BigDecimal.class.isAssignableFrom(clazz))
		{
			return Types.DECIMAL;
		}
		else if (Float.class.isAssignableFrom(clazz))
		{
			return Types.FLOAT;
		}
		else if (Double.class.isAssignableFrom(clazz))
		{
			return Types.DOUBLE;
		}
		else if (Number.class.isAssignableFrom(clazz))
		{
			return Types.NUMERIC;
		}
		else if (Boolean.class.isAssignableFrom(clazz))
		{
			return Types.INTEGER;
		}
		else if (Date.class.isAssignableFrom(clazz))
		{
			return Types.TIMESTAMP;
		}
		else if (String.class.isAssignableFrom(clazz))
		{
			return Types.VARCHAR;
		}
		else if (Character.class.isAssignableFrom(clazz))
		{
			return Types.NUMERIC;
		}
		else if (Map.class.isAssignableFrom(clazz))
		{
			return Types.BLOB;
		}
		else if (Class.class.isAssignableFrom(clazz))
		{
			return Types.VARCHAR;
		}
		else if (byte[].class.isAssignableFrom(clazz))
		{
			return Types.BLOB;
		}
		else if (Object.class.isAssignableFrom(clazz))
		{
			return Types.BLOB;
		}
		return Types.VARCHAR;
	}

	/**
	 * The same Platform instance whose SqlBuilder writer the methods above replace on each call.
	 */
	public Platform getPlatform()
	{
		return platform;
	}

	/**
	 * Applies only to models built after the call, since each id, srcid and destid column reads
	 * this field as it is created.
	 */
	public void setIdColumnClass(final Class clazz)
	{
		this.idColumnClass = clazz;
	}

	/**
	 * Like the id class, this affects only columns built afterwards: id primary keys, foreign
	 * keys, srcid and destid.
	 */
	public void setIdColumnSize(final int size)
	{
		this.idColumnSize = size;
	}
}
