package com.calvitro.kernel.typesystem.model;

import com.google.common.base.Objects;

/**
 * One value of an {@link EnumerationType}, identified by its code. The enclosing enumeration is bound later through
 * updateReferences.
 */
public class EnumerationValue {
	private final String extensionName;
	private final String code;
	private final String description;
	private EnumerationType enumerationType;

	public EnumerationValue(final String extensionName, final String code, final String description) {
		this.extensionName = extensionName;
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public void updateReferences(final EnumerationType enumerationType) {
		this.enumerationType = enumerationType;
	}

	/**
	 * The enclosing enumeration takes no part, since its own hash code is computed from its values.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(extensionName, code, description);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final EnumerationValue other = (EnumerationValue) obj;
		return Objects.equal(extensionName, other.extensionName) && Objects.equal(code, other.code)
				&& Objects.equal(description, other.description);
	}

	@Override
	public String toString() {
		return (enumerationType == null ? "" : enumerationType.getTypeCode() + ".") + code;
	}
}
