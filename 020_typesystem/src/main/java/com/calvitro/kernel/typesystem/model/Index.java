package com.calvitro.kernel.typesystem.model;

import java.util.List;

/**
 * An index of a managed object type over one or more attributes. Indexes are identified by their name: equal names
 * mean the same index (a subtype stored in the table of its supertype carries the supertype's indexes too).
 */
public class Index implements Comparable<Index> {
	private final String name;
	private final boolean unique;
	private final List<IndexAttribute> attributes;
	private final String enclosingTypeCode;

	public Index(final String name, final boolean unique, final List<IndexAttribute> attributes, final String enclosingTypeCode) {
		this.name = name;
		this.unique = unique;
		this.attributes = attributes;
		this.enclosingTypeCode = enclosingTypeCode;
	}

	public String getName() {
		return name;
	}

	public boolean isUnique() {
		return unique;
	}

	/**
	 * @return true if an attribute of this index is sorted {@link IndexAttribute.SortOrder#GEO2D}
	 */
	public boolean isGeo2d() {
		for (final IndexAttribute attribute : attributes) {
			if (attribute.getSortOrder() == IndexAttribute.SortOrder.GEO2D) {
				return true;
			}
		}
		return false;
	}

	public List<IndexAttribute> getAttributes() {
		return attributes;
	}

	@Override
	public int compareTo(final Index other) {
		return name.compareTo(other.name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final Index other = (Index) obj;
		return name == null ? other.name == null : name.equals(other.name);
	}

	@Override
	public String toString() {
		return "Index [name=" + name + ", unique=" + unique + ", attributes=" + attributes + ", type=" + enclosingTypeCode + "]";
	}
}
