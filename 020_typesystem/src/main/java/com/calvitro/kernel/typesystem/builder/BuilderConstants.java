/*
 * Maps simple type names to Java classes in several lookup tables, all filled once by the static
 * initializer when the class loads. Every key comes from getSimpleName, so lookups use names such
 * as "String", "int" or "byte[]" rather than qualified names. ATOMIC_TYPE_MAPPING is the union of
 * the primitive and non-primitive tables. The maps are public, plain HashMaps, so any caller can
 * change their contents after loading.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.api.HybrisId;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * All the constants being used.
 */
public final class BuilderConstants {

    public static final int DEFAULT_ARRAY_LENGTH = 255;
    /**
     * Created at its declaration, whereas the other maps are assigned in the static block. Either
     * way, all of them are filled before any code outside this class can read them.
     */
    public static final Map<String, Class<?>> ARRAY_TYPE_MAPPING = new HashMap<String, Class<?>>();
    public static final Map<String, Class<?>> NON_PRIMITIVE_ATOMIC_TYPE_MAPPING;
    public static final Map<String, Class<?>> PRIMITIVE_ATOMIC_TYPE_MAPPING;
    public static final Map<String, Class<?>> ATOMIC_TYPE_MAPPING;
    public static final Map<String, Class<? extends Collection<Object>>> COLLECTION_TYPE_MAPPING;
    public static final Map<String, Class<Map<Object, Object>>> MAP_TYPE_MAPPING;

    private BuilderConstants() {
        // Only throws when assertions are enabled. Its role is to mark the class as never
        // instantiated.
        assert false;
    }

    static {
        ARRAY_TYPE_MAPPING.put(String.class.getSimpleName(), String.class);
        // getSimpleName of an array class keeps the brackets, so these keys are "byte[]" and
        // "char[]".
        ARRAY_TYPE_MAPPING.put(byte[].class.getSimpleName(), byte[].class);
        ARRAY_TYPE_MAPPING.put(char[].class.getSimpleName(), char[].class);

        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING = new HashMap<String, Class<?>>();
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Boolean.class.getSimpleName(), Boolean.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Long.class.getSimpleName(), Long.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Integer.class.getSimpleName(), Integer.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Float.class.getSimpleName(), Float.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Double.class.getSimpleName(), Double.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Short.class.getSimpleName(), Short.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Byte.class.getSimpleName(), Byte.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Character.class.getSimpleName(), Character.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(String.class.getSimpleName(), String.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Object.class.getSimpleName(), Object.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Number.class.getSimpleName(), Number.class);
        // Map and Collection are listed as atomic here and also appear as keys in the collection
        // and map tables, so one name can be found in more than one table.
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Map.class.getSimpleName(), Map.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Collection.class.getSimpleName(), Collection.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Class.class.getSimpleName(), Class.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(BigInteger.class.getSimpleName(), BigInteger.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(BigDecimal.class.getSimpleName(), BigDecimal.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(HybrisId.class.getSimpleName(), HybrisId.class);
        NON_PRIMITIVE_ATOMIC_TYPE_MAPPING.put(Date.class.getSimpleName(), Date.class);

        PRIMITIVE_ATOMIC_TYPE_MAPPING = new HashMap<String, Class<?>>();
        // Primitive simple names are lower-case ("boolean", "int", "char"), so they never clash
        // with the wrapper keys ("Boolean", "Integer", "Character").
        PRIMITIVE_ATOMIC_TYPE_MAPPING.put(boolean.class.getSimpleName(), boolean.class);
        PRIMITIVE_ATOMIC_TYPE_MAPPING.put(long.class.getSimpleName(), long.class);
        PRIMITIVE_ATOMIC_TYPE_MAPPING.put(int.class.getSimpleName(), int.class);
        PRIMITIVE_ATOMIC_TYPE_MAPPING.put(float.class.getSimpleName(), float.class);
        PRIMITIVE_ATOMIC_TYPE_MAPPING.put(double.class.getSimpleName(), double.class);
        PRIMITIVE_ATOMIC_TYPE_MAPPING.put(short.class.getSimpleName(), short.class);
        PRIMITIVE_ATOMIC_TYPE_MAPPING.put(byte.class.getSimpleName(), byte.class);
        PRIMITIVE_ATOMIC_TYPE_MAPPING.put(char.class.getSimpleName(), char.class);

        ATOMIC_TYPE_MAPPING = new HashMap<String, Class<?>>();
        // Because the primitive and non-primitive key sets are disjoint, the second putAll
        // overwrites nothing, and the union holds every entry of both tables.
        ATOMIC_TYPE_MAPPING.putAll(NON_PRIMITIVE_ATOMIC_TYPE_MAPPING);
        ATOMIC_TYPE_MAPPING.putAll(PRIMITIVE_ATOMIC_TYPE_MAPPING);

        COLLECTION_TYPE_MAPPING = new HashMap<String, Class<? extends Collection<Object>>>();
        // The raw Class cast is needed because Collection.class has type Class<Collection>, which
        // does not match Class<? extends Collection<Object>>. The cast is unchecked.
        COLLECTION_TYPE_MAPPING.put(Collection.class.getSimpleName(), (Class) Collection.class);
        COLLECTION_TYPE_MAPPING.put(List.class.getSimpleName(), (Class) List.class);
        COLLECTION_TYPE_MAPPING.put(Set.class.getSimpleName(), (Class) Set.class);

        MAP_TYPE_MAPPING = new HashMap<String, Class<Map<Object, Object>>>();
        // SortedMap also gets its own key, so a map type can be named as either "Map" or
        // "SortedMap".
        MAP_TYPE_MAPPING.put(Map.class.getSimpleName(), (Class) Map.class);
        MAP_TYPE_MAPPING.put(SortedMap.class.getSimpleName(), (Class) SortedMap.class);
    }
}
