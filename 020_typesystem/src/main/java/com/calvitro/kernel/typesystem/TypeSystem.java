package com.calvitro.kernel.typesystem;

import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.TypeSystemType;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.Collection;
import java.util.Set;

/**
 * Typesystem holding all known managed object/enumeration/value type references
 */
public interface TypeSystem {

  String TYPE_SYSTEM_METADATA_EXTENSION = "kernel-metadata";

  /**
   * DefaultTypeSystem throws TypeCodeNotFoundException for an unknown code instead of returning
   * null.
   */
  ManagedObjectType getManagedObjectType(String code);

  ManagedObjectType getManagedObjectType(Class<?> modelClass);

  /**
   * Gets an unmodifiable collection of all types in the type system
   */
  Collection<ManagedObjectType> getManagedObjectTypes();

  /**
   * Gets an unmodifiable set of all type codes in the type system
   */
  Set<String> getManagedObjectTypeCodes();

  ValueType getValueType(String code);

  Collection<ValueType> getValueTypes();

  EnumerationType getEnumerationType(String code);

  Collection<EnumerationType> getEnumerationTypes();

  /**
   * Also resolves atomic types, which have no dedicated getter. DefaultTypeSystem returns null for
   * an unknown code.
   */
  TypeSystemType getTypeForCode(String code);

}
