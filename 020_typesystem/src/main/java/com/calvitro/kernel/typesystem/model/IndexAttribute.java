/*
 * Describes one attribute's entry in an index: its name, a sort order, and unique and indexed
 * flags copied from the attribute's modifier info. An entry is built either from a resolved
 * Attribute, or from a name and enclosing type code, with the Attribute linked later through a
 * single updateReference call. Equality and hashing use only the name and sort order.
 */
package com.calvitro.kernel.typesystem.model;

public class IndexAttribute {
	public enum SortOrder {
		ASC, DESC, GEO2D
	}

	private final String attributeName;
	private Attribute attribute;
	/**
	 * Every constructor skips null, so sortOrder stays ASC unless a non-null order is passed.
	 */
	private SortOrder sortOrder = SortOrder.ASC;
    private boolean unique;
    private boolean indexed;	
	private final String enclosingTypeCode;

    public IndexAttribute(Attribute attribute) {
		this(attribute, SortOrder.ASC);
	}

	/**
	 * Leaves attribute null and both flags false until updateReference links the Attribute.
	 */
	public IndexAttribute(String attributeName, SortOrder sortOrder, String enclosingTypeCode) {
		this.attributeName = attributeName;
		if (sortOrder != null)
			this.sortOrder = sortOrder;
		this.enclosingTypeCode = enclosingTypeCode;
	}
	
	public IndexAttribute(Attribute attribute, SortOrder sortOrder) {
		this.attributeName = attribute.getName();
		this.attribute = attribute;
		if (sortOrder != null)
			this.sortOrder = sortOrder;
		// The flags are copied once here, not read from the attribute on each call.
		unique = attribute.getModifierInfo().isUnique();
		indexed = attribute.getModifierInfo().isIndexed();
		enclosingTypeCode = attribute.getEnclosingType().getTypeCode();
	}
	
	/**
	 * Accepted only while no Attribute is linked, so entries built from an Attribute always throw
	 * here. Name and enclosing type code are left unchanged.
	 */
	public void updateReference(Attribute attribute) {
		if(this.attribute != null)
			throw new IllegalStateException("Object cannot be modified anymore");
		this.attribute = attribute;
		unique = attribute.getModifierInfo().isUnique();
		indexed = attribute.getModifierInfo().isIndexed();		
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}
	
	@Override
	public String toString() {
		return "IndexAttribute [" + "attribute=" + attributeName + (sortOrder != null? (", sortOrder=" + sortOrder) : "") + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only name and order, so two entries differing only in unique or indexed flags are
		// equal.
		result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
		result = prime * result + ((sortOrder == null) ? 0 : sortOrder.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final IndexAttribute other = (IndexAttribute) obj;
		if (attributeName == null) {
			if (other.attributeName != null) {
				return false;
			}
		} else if (!attributeName.equals(other.attributeName)) {
			return false;
		}
		if (sortOrder != other.sortOrder) {
			return false;
		}
		return true;
	}

	public boolean isUnique() {
		return unique;
	}

	public boolean isIndexed() {
		return indexed;
	}

	public String getEnclosingTypeCode() {
		return enclosingTypeCode;
	}
}
