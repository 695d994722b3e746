package com.calvitro.kernel.persistence.serialization.impl;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Builds an {@link com.calvitro.kernel.persistence.EntityRecord} from the json object flexjson has
 * read (a map with typeCode, hybrisId and valuesMap), through an {@link EntityRecordTransformer}.
 */
public class JsonObjectFactory implements ObjectFactory {

    private final EntityRecordTransformer entityRecordTransformer;

    public JsonObjectFactory(final EntityRecordTransformer entityRecordTransformer) {
        this.entityRecordTransformer = entityRecordTransformer;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object instantiate(final ObjectBinder context, final Object value, final Type targetType, final Class targetClass) {
        return entityRecordTransformer.transform((Map<String, Object>) value);
    }
}
