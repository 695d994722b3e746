/*
 * Models a value type whose named attributes and code-generation info are filled in after
 * construction, through updateReferences. The class and class name come from that code-generation
 * info, so updateReferences must run before getClazz or getFullClassName. Two instances are equal
 * when their type code and extension name match, whatever their attributes hold.
 */
package com.calvitro.kernel.typesystem.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ValueType extends AbstractTypeSystemType {

	private CodeGeneration codeGenerationInfo;

	private final Map<String, ClassAttribute> attributes = new LinkedHashMap<>();

	private final boolean deprecated;

	public ValueType(final String extensionName, final String code, final String description,
			final boolean deprecated) {
		super(extensionName, code, description);
		this.deprecated = deprecated;
	}

	/**
	 * Each attribute is stored under its name, so a later one with the same name replaces the
	 * earlier entry but keeps its original position. Earlier entries are never cleared, and the
	 * code-generation info is overwritten on each call.
	 */
	public void updateReferences(final Collection<ClassAttribute> attributesToUpdate,
			final CodeGeneration codeGeneration) {
		for (final ClassAttribute att : attributesToUpdate) {
			this.attributes.put(att.getName(), att);
		}
		codeGenerationInfo = codeGeneration;
	}

	public CodeGeneration getCodeGenerationInfo() {
		return codeGenerationInfo;
	}

	/**
	 * Copies the values into a new list, so later updateReferences calls do not show through the
	 * returned view.
	 */
	public Collection<ClassAttribute> getAttributes() {
		final List<ClassAttribute> result = new ArrayList<>(attributes.values());
		return Collections.unmodifiableCollection(result);

	}

	public ClassAttribute getAttribute(final String attributeName) {
		return attributes.get(attributeName);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getTypeCode() == null) ? 0 : getTypeCode().hashCode());
		result = prime * result + ((getExtensionName() == null) ? 0 : getExtensionName().hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ValueType other = (ValueType) obj;
		if (getTypeCode() == null) {
			if (other.getTypeCode() != null) {
				return false;
			}
		}
		else if (!getTypeCode().equals(other.getTypeCode())) {
			return false;
		}
		if (getExtensionName() == null) {
			if (other.getExtensionName() != null) {
				return false;
			}
		}
		else if (!getExtensionName().equals(other.getExtensionName())) {
			return false;
		}
		return true;
	}

	/**
	 * Requires a prior updateReferences call; until then the code-generation info is null.
	 */
	@Override
	public Class<?> getClazz() {
		return getCodeGenerationInfo().getClazz();
	}

	@Override
	public String getFullClassName() {
		return getCodeGenerationInfo().getClassName();
	}

	public boolean isDeprecated() {
		return deprecated;
	}
}
