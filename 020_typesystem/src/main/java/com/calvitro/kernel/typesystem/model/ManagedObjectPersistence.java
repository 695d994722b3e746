package com.calvitro.kernel.typesystem.model;

import com.google.common.base.Objects;

import java.util.Collections;
import java.util.List;

/**
 * Persistence settings of a managed object type: the deployment (table) name and the indexes. A type that is only
 * stored as part of another ("partOfOnly") has no name.
 */
public class ManagedObjectPersistence {
	private final boolean partOfOnly;
	private final boolean cacheable;
	private String name;
	private List<Index> indexes = Collections.emptyList();

	/**
	 * Creates the persistence of a partOfOnly type.
	 */
	public ManagedObjectPersistence(final boolean cacheable) {
		this.partOfOnly = true;
		this.cacheable = cacheable;
	}

	public ManagedObjectPersistence(final String name, final boolean cacheable) {
		this.partOfOnly = false;
		this.name = name;
		this.cacheable = cacheable;
	}

	/**
	 * @return the deployment name, possibly inherited from a supertype; null if none
	 */
	public String getName() {
		return name;
	}

	public boolean isPartOfOnly() {
		return partOfOnly;
	}

	/**
	 * @return the indexes of the type, including those of its supertypes
	 */
	public List<Index> getIndexes() {
		return indexes;
	}

	public void updateReferences(final String name, final List<Index> indexes) {
		this.name = name;
		this.indexes = indexes;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name, partOfOnly, cacheable, indexes);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final ManagedObjectPersistence other = (ManagedObjectPersistence) obj;
		return Objects.equal(name, other.name) && partOfOnly == other.partOfOnly && cacheable == other.cacheable
				&& Objects.equal(indexes, other.indexes);
	}

	@Override
	public String toString() {
		return "ManagedObjectPersistence [name=" + name + ", partOfOnly=" + partOfOnly + ", cacheable=" + cacheable + "]";
	}
}
