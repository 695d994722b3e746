/*
 * Builds, once the bean's properties are set, a lookup from type code to each type's attribute
 * default values, converted through the injected ConversionService. Both setters must run before
 * afterPropertiesSet, which walks the managed object types and then the value types and fills the
 * shared map. After that, getDefaultValues only reads from the map.
 */
package com.calvitro.kernel.persistence;

import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.convert.ConversionService;

/**
 * Default values service, holding the converted default attribute values per type code
 */
public class DefaultValuesService implements InitializingBean {

    /**
     * Maps each type code to an unmodifiable map from attribute name to converted default; each
     * type gets an entry, empty when none of its attributes has a default.
     */
    private final Map<String, Map<String, Object>> defaultValues = new HashMap<>();
    private TypeSystem typeSystem;
    private ConversionService conversionService;

    /**
     * Setter for typeSystem
     * @param typeSystem typeSystem
     */
    @Required
    public void setTypeSystem(final TypeSystem typeSystem) {
        this.typeSystem = typeSystem;
    }

    /**
     * Setter for ConversionService
     * @param conversionService ConversionService
     */
    @Required
    public void setConversionService(final ConversionService conversionService) {
        this.conversionService = conversionService;
    }

    @Override
    public void afterPropertiesSet() {
        for (final ManagedObjectType type : typeSystem.getManagedObjectTypes()) {
            final Map<String, Object> values = new HashMap<>();
            for (final Attribute attribute : type.getAttributes()) {
                if (attribute.getDefaultValue() != null) {
                    // Enum attributes keep their default as a String; any other attribute's
                    // default is converted to that attribute's own class.
                    final Object defaultValue = conversionService.convert(attribute.getDefaultValue(), attribute.isEnum() ? String.class : attribute.getClazz());
                    values.put(attribute.getName(), defaultValue);
                }
            }
            defaultValues.put(type.getTypeCode(), Collections.unmodifiableMap(values));
        }
        for (final ValueType type : typeSystem.getValueTypes()) {
            final Map<String, Object> values = new HashMap<>();
            for (final Attribute attribute : type.getAttributes()) {
                if (attribute.getDefaultValue() != null) {
                    // Value-type attributes are converted straight to their class, with no enum
                    // special case.
                    final Object defaultValue = conversionService.convert(attribute.getDefaultValue(), attribute.getClazz());
                    values.put(attribute.getName(), defaultValue);
                }
            }
            defaultValues.put(type.getTypeCode(), Collections.unmodifiableMap(values));
        }
    }

    /**
     * Provides the default values for the given type
     * @param typeCode type
     * @return default values per attribute
     */
    public Map<String, Object> getDefaultValues(final String typeCode) {
        // Returns null for a type code that was never registered, and for every code if called
        // before afterPropertiesSet.
        return defaultValues.get(typeCode);
    }
}
