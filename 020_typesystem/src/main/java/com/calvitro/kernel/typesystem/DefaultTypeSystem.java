/*
 * Keeps the registry of type definitions, filled once by updateReferences from four collections
 * and then read through typed getters. Each category has its own map keyed by type code, so one
 * code may appear in several categories, and getTypeForCode settles that by a fixed search order.
 * The typed getters throw TypeCodeNotFoundException on an unknown code, while getTypeForCode
 * returns null. updateReferences must run before any lookup, because the maps stay null until
 * then.
 */
package com.calvitro.kernel.typesystem;

import com.calvitro.kernel.api.exceptions.TypeCodeNotFoundException;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.AtomicType;
import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typesystem holding all known managed object/enumeration/value type references
 */
public class DefaultTypeSystem implements TypeSystem {

  protected static final Logger LOG = LoggerFactory.getLogger(DefaultTypeSystem.class);
  /**
   * All four maps are null until updateReferences runs, and a non-null enumerations map marks the
   * registry as already filled.
   */
  private Map<String, EnumerationType> enumerations;
  private Map<String, ValueType> valueTypes;
  private Map<String, ManagedObjectType> managedObjects;
  private Map<String, AtomicType> atomicTypes;

  public DefaultTypeSystem() {
    LOG.info("Creating Type System");
  }

  /**
   * Fills the four maps in one call and may run only once, since a second call fails on the
   * enumerations check. Entries are keyed by getTypeCode, so when two entries share a code the
   * later one replaces the earlier. LinkedHashMap keeps the input order for the collections the
   * getters return.
   */
  public void updateReferences(Collection<EnumerationType> enumerations, Collection<ValueType> valueTypes, Collection<ManagedObjectType> managedObjects, Collection<AtomicType> atomicTypes) {
    if (this.enumerations != null) {
      throw new IllegalStateException("Object can not be changed anymore");
    }
    this.enumerations = new LinkedHashMap<>();
    for (EnumerationType enumerationType : enumerations) {
      this.enumerations.put(enumerationType.getTypeCode(), enumerationType);
    }

    this.valueTypes = new LinkedHashMap<>();
    for (ValueType valueType : valueTypes) {
      this.valueTypes.put(valueType.getTypeCode(), valueType);
    }

    this.managedObjects = new LinkedHashMap<>();
    for (ManagedObjectType moType : managedObjects) {
      this.managedObjects.put(moType.getTypeCode(), moType);
    }

    this.atomicTypes = new LinkedHashMap<>();
    for (AtomicType atomicType : atomicTypes) {
      this.atomicTypes.put(atomicType.getTypeCode(), atomicType);
    }
  }


  @Override
  public ManagedObjectType getManagedObjectType(String code) {
    ManagedObjectType result = managedObjects.get(code);
    if (result == null) {
      throw new TypeCodeNotFoundException("Unknown typeCode " + code);
    }

    return result;
  }

  @Override
  public ManagedObjectType getManagedObjectType(Class<?> modelClass) {
    if(modelClass == null) {
      throw new IllegalArgumentException("modelClass cannot be null");
    }
    String name = modelClass.getSimpleName();
    // A simple name starting with '$' is replaced by the value of a public static _TYPECODE field
    // on that class. If that field is absent, not public or not a String, the exception is
    // swallowed and the simple name is looked up as it is.
    if(name.charAt(0) == '$'){
      try {
        Field field = modelClass.getField("_TYPECODE");
        name = (String) field.get(null);
      }catch (Exception e){
        // ignore, keep the simple class name
      }
    }
    return getManagedObjectType(name);
  }

  @Override
  public Collection<ManagedObjectType> getManagedObjectTypes() {
    // The unmodifiable wrapper is a view over the map values, not a copy, and it iterates in
    // registration order.
    return Collections.unmodifiableCollection(managedObjects.values());
  }

  @Override
  public EnumerationType getEnumerationType(String code) {
    EnumerationType result = enumerations.get(code);
    if (result == null) {
      throw new TypeCodeNotFoundException("Unknown typeCode " + code);
    }

    return result;
  }

  @Override
  public Collection<EnumerationType> getEnumerationTypes() {
    return Collections.unmodifiableCollection(enumerations.values());
  }

  @Override
  public ValueType getValueType(String code) {
    ValueType result = valueTypes.get(code);
    if (result == null) {
      throw new TypeCodeNotFoundException("Unknown typeCode " + code);
    }

    return result;
  }

  @Override
  public Collection<ValueType> getValueTypes() {
    return Collections.unmodifiableCollection(valueTypes.values());
  }

  @Override
  public Set<String> getManagedObjectTypeCodes() {
    return Collections.unmodifiableSet(managedObjects.keySet());
  }

  @Override
  public com.calvitro.kernel.typesystem.model.AbstractTypeSystemType getTypeForCode(String code) {
    // The search runs through managed objects, then value types, then enumerations, then atomic
    // types. A code registered as both a value type and an enumeration therefore yields the value
    // type, and an unknown code gives null instead of an exception.
    AbstractTypeSystemType result = managedObjects.get(code);

    if (result == null) {
      result = valueTypes.get(code);
    }

    if (result == null) {
      result = enumerations.get(code);
    }

    if (result == null) {
      result = atomicTypes.get(code);
    }

    return result;
  }

}
