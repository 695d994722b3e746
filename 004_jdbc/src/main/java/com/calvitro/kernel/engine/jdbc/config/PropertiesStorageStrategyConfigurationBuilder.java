package com.calvitro.kernel.engine.jdbc.config;

import com.google.common.collect.ImmutableMap;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Given excluded types,an {@link TypeSystem} 
 * and a default {@link PropertyStorageStrategy},
 * builds a {@link PropertiesStorageStrategyConfiguration}.
 * <p>
 * For a given type if it is excluded from default strategy or not,
 * the corresponding strategy is associated.
 * <p>
 * <b>Note:</b> in case an excluded type should use the default strategy
 * just do not declare it in the excluded types.
 * <p>
 * If no excluded types are defined (or parameter is null)
 * the resulting {@link PropertiesStorageStrategyConfiguration} only uses the default strategy;
 * otherwise, it will contain a map relating each type code and the excluding
 * strategy
 */
public class PropertiesStorageStrategyConfigurationBuilder {

	private PropertyStorageStrategy defaultStrategy;
	private String excludedTypeCodesList;
	private PropertiesStorageStrategyConfiguration configuration;

	/** Used to look up the managed object types and their hierarchy */
	private final TypeSystem typeSystem;

	private final Map<String, PropertyStorageStrategy> typePropertyStorageStrategyMap;
	private final Map<String, PropertyStorageStrategy> tableNamePropertyStorageStrategyMap;

	public PropertiesStorageStrategyConfigurationBuilder(
			final TypeSystem typeSystem,
			final PropertyStorageStrategy defaultStrategy,
			final String excludedTypeCodesList) {
		super();
		this.typeSystem = typeSystem;
		this.defaultStrategy = defaultStrategy;
		this.excludedTypeCodesList = excludedTypeCodesList;
		this.typePropertyStorageStrategyMap = new HashMap<>();
		this.tableNamePropertyStorageStrategyMap = new HashMap<>();
		// Building here means getConfiguration() is never null. Setter changes take effect only
		// after another build() call.
		build();
	}

	/** Build the configuration */
	public void build() {
		typePropertyStorageStrategyMap.clear();
		tableNamePropertyStorageStrategyMap.clear();
		// Expected format is "STRATEGY;code1,code2 code3". For example, "BLOB;A,B" maps A, B and
		// all their sub types to BLOB. A null or empty list, or one without a second ';' token,
		// leaves only the default strategy.
		if (StringUtils.isNotEmpty(excludedTypeCodesList)) {
			final String[] excludedTypeCodesTokens = excludedTypeCodesList
					.split(";");
			if (excludedTypeCodesTokens.length > 1) {
				// Enum valueOf throws IllegalArgumentException for an unknown strategy name.
				// Tokens after the second are ignored.
				final PropertyStorageStrategy excludingStrategy = PropertyStorageStrategy
						.valueOf(excludedTypeCodesTokens[0]);
				// Splits on a comma or a single whitespace character. With limit 100, the 100th
				// element holds the rest of the string unsplit.
				final String[] excludedTypeCodes = excludedTypeCodesTokens[1]
						.split("[,\\s]", 100);
				excludeFromDefaultStrategy(excludingStrategy, excludedTypeCodes);
			}
		}

		// Immutable copies keep a configuration already handed out fixed. build() clears the
		// working maps first, so entries from an earlier build do not stay.
		configuration = new PropertiesStorageStrategyConfiguration(defaultStrategy,
				ImmutableMap.copyOf(typePropertyStorageStrategyMap),
				ImmutableMap.copyOf(tableNamePropertyStorageStrategyMap));
	}

	public PropertiesStorageStrategyConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Sets the given strategy to the excluded
	 * (including inheritance) types/tables.
	 *
	 * @param excludingStrategy
	 *           strategy for given excluded types
	 * @param typeCodes
	 *           managed object type codes (for all included
	 *           hierarchy)
	 */
	private void excludeFromDefaultStrategy(
			final PropertyStorageStrategy excludingStrategy, final String... typeCodes) {
		if (ArrayUtils.isEmpty(typeCodes)) {
			return;
		}

		for (final String typeCode : typeCodes) {
			if (StringUtils.isEmpty(typeCode)) {
				continue;
			}
			this.setStrategyForType(excludingStrategy, typeCode);
		}
	}

	/**
	 * A root type without a table name is skipped itself, but its sub types are still mapped.
	 */
	private void setStrategyForType(
			final PropertyStorageStrategy excludingStrategy, final String typeCode) {
		final ManagedObjectType managedObjectType = this.typeSystem
				.getManagedObjectType(typeCode);
		setStrategyForTypeHierarchy(excludingStrategy, managedObjectType,
				StringUtils.isNotEmpty(managedObjectType.getPersistenceInfo().getName()));
	}

	private void setStrategyForTypeHierarchy(
			final PropertyStorageStrategy excludingStrategy,
			final ManagedObjectType managedObjectType, final boolean includeRoot) {
		if (includeRoot) {
			setStrategyIfConsistent(excludingStrategy, managedObjectType);
		}

		final Collection<ManagedObjectType> allSubTypes = managedObjectType.getAllSubTypes();
		for (final ManagedObjectType subManagedObjectType : allSubTypes) {
			setStrategyIfConsistent(excludingStrategy, subManagedObjectType);
		}
	}

	/**
	 * The first strategy set for a type wins, and setting the same one again is a no-op. A
	 * different strategy throws IllegalStateException, so overlapping hierarchies within a
	 * build must agree.
	 */
	private void setStrategyIfConsistent(
			final PropertyStorageStrategy excludingStrategy,
			final ManagedObjectType managedObjectType) {
		final String typeCode = managedObjectType.getTypeCode();
		final PropertyStorageStrategy strategyForType = this.typePropertyStorageStrategyMap
				.get(typeCode);
		if (strategyForType == null) {
			this.typePropertyStorageStrategyMap.put(typeCode, excludingStrategy);
			final String tableName = managedObjectType.getPersistenceInfo().getName();
			if (StringUtils.isNotEmpty(tableName)) {
				this.tableNamePropertyStorageStrategyMap.put(tableName, excludingStrategy);
			}
		} else {
			if (strategyForType != excludingStrategy) {
				throw new IllegalStateException(
						"The strategy [" + excludingStrategy + "] for typeCode [" + typeCode
								+ "] is different from the one already set [" + strategyForType + "]");
			}
		}
	}

	/**
	 * @param excludedTypeCodesList
	 *           the excluding strategy name followed by ';' and the excluded type codes
	 */
	public void setExcludedTypeCodesList(final String excludedTypeCodesList) {
		this.excludedTypeCodesList = excludedTypeCodesList;
	}

	/**
	 * @param defaultStrategy
	 *           default strategy
	 */
	public void setDefaultStrategy(final PropertyStorageStrategy defaultStrategy) {
		this.defaultStrategy = defaultStrategy;
	}


}
