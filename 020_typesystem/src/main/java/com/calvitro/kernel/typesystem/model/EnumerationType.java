/*
 * Models an enumeration type whose values are either registered once through updateReferences or,
 * when none were registered, read on each call from the enum constants of the class named in its
 * code-generation info. Registered values sit in a LinkedHashMap keyed by value code, so they keep
 * their declaration order. getClazz, getFullClassName and the reflective branch of getValues all
 * read codeGenerationInfo, which only updateReferences sets. Instances of the type are backed by
 * String.
 */
package com.calvitro.kernel.typesystem.model;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class EnumerationType extends AbstractTypeSystemType {
	private final Map<String, EnumerationValue> values;
	/**
	 * One-shot guard: getAndSet flips it atomically, so a second updateReferences call throws even
	 * if two threads race.
	 */
	private final AtomicBoolean initialized = new AtomicBoolean(false);
	private CodeGeneration codeGenerationInfo;

	public EnumerationType(String extensionName, String code, String description) {
		super(extensionName, code, description);
		values = new LinkedHashMap<>();

	}
	
	/**
	 * @return The enum values of the EnumerationType
	 */
	public Collection<EnumerationValue> getValues() {
		// An empty registered collection also lands in the reflective branch, because only map
		// emptiness is checked.
		if (!values.isEmpty())
			return Collections.unmodifiableCollection(values.values());
		else {
			Collection<EnumerationValue> result = new ArrayList<>();
			Class<?> c;
			try {
				// A class name that cannot be loaded is reported as TypeSystemValidationException
				// ENU_NO_CLS with type code, extension and class name.
				c = Class.forName(codeGenerationInfo.getClassName());
			} catch (final ClassNotFoundException ex) {
				throw new TypeSystemValidationException(ex, TypeSystemValidationException.CODE.ENU_NO_CLS, getTypeCode(), getExtensionName(),
						codeGenerationInfo.getClassName());
			}
			// Each constant becomes a new EnumerationValue whose code is the constant's name().
			// These values are not stored in the map, so every call rebuilds them.
			for (Object enumConstant : c.getEnumConstants()) {
				EnumerationValue value = new EnumerationValue(getExtensionName(), Enum.class.cast(enumConstant).name(), "Constant from external class: " + c.getName());
				value.updateReferences(this);
				result.add(value);
			}
			return result;
		}
	}
	
	/**
	 * @param valueCode the code of the enum value
	 * @return The EnumerationValue for a given code of the EnumerationType if existing, null otherwise.
	 */
	public EnumerationValue getValue(String valueCode) {
		// Only searches values registered through updateReferences; constants read reflectively by
		// getValues are never found here and yield null.
		return values.get(valueCode);
	}

	public CodeGeneration getCodeGenerationInfo() {
		return codeGenerationInfo;
	}

	@Override
    public Class<?> getBackingClazz() {
		return String.class;
	}

	@Override
	public String toString() {
		return getTypeCode() + values;
	}

	/**
	 * Runs once per instance; a second call throws IllegalStateException before touching any
	 * state.
	 */
	public void updateReferences(Collection<EnumerationValue> values, CodeGeneration codeGeneration) {
		if (initialized.getAndSet(true))
			throw new IllegalStateException("Object can not be modified anymore");
		for (final EnumerationValue attribute : values) {
			// A duplicate code replaces the earlier value but keeps the earlier insertion position
			// in the LinkedHashMap.
			this.values.put(attribute.getCode(), attribute);
		}
		this.codeGenerationInfo = codeGeneration;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same three fields as equals, so equal types hash alike; with null code and name
		// and an empty map the result is 31*(31*(31*1+0)+0)+0 = 29791.
		result = prime * result + ((getTypeCode() == null) ? 0 : getTypeCode().hashCode());
		result = prime * result + ((getExtensionName() == null) ? 0 : getExtensionName().hashCode());
		result = prime * result + ((values == null) ? 0 : values.hashCode());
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
		final EnumerationType other = (EnumerationType) obj;
		if (getTypeCode() == null) {
			if (other.getTypeCode() != null) {
				return false;
			}
		} else if (!getTypeCode().equals(other.getTypeCode())) {
			return false;
		}
		if (getExtensionName() == null) {
			if (other.getExtensionName() != null) {
				return false;
			}
		} else if (!getExtensionName().equals(other.getExtensionName())) {
			return false;
		}
		if (values == null) {
			if (other.values != null) {
				return false;
			}
		} else if (!values.equals(other.values)) {
			return false;
		}
		return true;
	}

	@Override
    public Class<?> getClazz() {
		// Delegates to the code-generation info set by updateReferences.
		return getCodeGenerationInfo().getClazz();
	}

	@Override
    public String getFullClassName() {
		return getCodeGenerationInfo().getClassName();
	}
}
