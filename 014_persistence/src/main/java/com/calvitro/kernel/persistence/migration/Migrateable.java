package com.calvitro.kernel.persistence.migration;

import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;

import java.util.List;

public interface Migrateable {
	/**
	 * Upgrade schema to new version using given new type system.
	 *
	 * @param newTypeSystem
	 *           The new version type system which the system schema should be updated to.
	 * @param list
	 *           The list of type changes between new type system and the current system schema type system.
	 * @return The list of type differences between system scheme and type system after migrate schema.
	 */
	List<TypeSystemChange> extendSchema(final TypeSystem newTypeSystem, final List<TypeSystemChange> list);

	/**
	 * Rollback schema to old version using given old type system.
	 *
	 * @param yetOldTypeSystem
	 *           The old version type system which the system schema should be updated to.
	 * @param list
	 *           The list of type changes between old type system and the current system schema type system.
	 * @return The list of type differences between system scheme and type system after rollback schema.
	 */
	List<TypeSystemChange> shrinkSchema(final TypeSystem yetOldTypeSystem, final List<TypeSystemChange> list);

	/**
	 * Script of commands that will be run by {@link #extendSchema(TypeSystem, List)}.
	 */
	String getExtendSchemaScript(final TypeSystem newTypeSystem, final List<TypeSystemChange> list);

	/**
	 * Script of commands that will be run by {@link #shrinkSchema(TypeSystem, List)}.
	 */
	String getShrinkSchemaScript(final TypeSystem oldTypeSystem, final List<TypeSystemChange> list);
}
