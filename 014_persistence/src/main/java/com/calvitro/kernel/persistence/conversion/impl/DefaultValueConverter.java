/*
 * Converts raw stored values into the Java form that an attribute or type system type expects.
 * Both public entry points dispatch on the descriptor's kind. References become HybrisId
 * instances, atomic values go through the Spring ConversionService unless they already fit, and
 * enums become strings. Value types are rebuilt from a string map by the ValueTypeCreator, while
 * collections and maps, on the attribute path only, get their id elements converted. Failures
 * surface as IllegalArgumentException. The conversion service, tenant context service and value
 * type creator must be set before use, and the string form of ids is read through the overridable
 * deserializeHybrisId.
 */
package com.calvitro.kernel.persistence.conversion.impl;

import com.google.common.base.Preconditions;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.persistence.ValueTypeCreator;
import com.calvitro.kernel.persistence.conversion.ValueConverter;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.AtomicType;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;
import com.calvitro.kernel.utils.CollectionFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;

/**
 * Converts raw values of an {@link Attribute} or a type system type to their target types.
 */
public class DefaultValueConverter implements ValueConverter
{
    /**
     * Used only for atomic conversions where the value is not already of the requested class.
     */
    private ConversionService conversionService;
    /**
     * Supplies the tenant for ids read in map form; subclasses reach it through
     * getTenantContextService.
     */
    private TenantContextService tenantContextService;
    /**
     * Builds value type instances from their type code and converted member map.
     */
    private ValueTypeCreator valueTypeCreator;

    @Required
    public void setValueTypeCreator(final ValueTypeCreator valueTypeCreator)
    {
        this.valueTypeCreator = valueTypeCreator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object convertRawValueToTarget(final Attribute descriptor, final Object value)
    {
        try
        {
            return internalConvert(descriptor, value);
        }
        catch (final IllegalArgumentException e)
        {
            // Rethrown unchanged so messages raised by the dispatch (unsupported kind, unknown
            // value type member, unconvertible id) are not wrapped twice; any other exception,
            // such as a ClassCastException from the unchecked casts, becomes an
            // IllegalArgumentException naming the value and attribute.
            throw e;
        }
        catch (final Exception e)
        {
            throw new IllegalArgumentException("Unable to convert " + value + (descriptor == null ? "" : " for " + descriptor), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object convertRawValueToTarget(final AbstractTypeSystemType type, final Object value)
    {
        try
        {
            return internalConvert(type, value);
        }
        catch (final IllegalArgumentException e)
        {
            // Same rule as the attribute variant: argument errors pass through, everything else is
            // wrapped with the type and value.
            throw e;
        }
        catch (final Exception e)
        {
            throw new IllegalArgumentException("Unable to convert value " + type + ": " + value, e);
        }
    }

    /**
     * A null value returns null before the attribute is looked at, and a null attribute returns
     * the value unchanged. The kind checks run in a fixed order, so an any-foreign-key attribute
     * is treated as an id before any other kind is considered.
     */
    private Object internalConvert(final Attribute attribute, final Object value)
    {
        if (value == null)
        {
            return null;
        }
        if (attribute == null)
        {
            return value;
        }

        // If attribute is anyForeignKey, handle it just as a hybrisid field
        if (attribute.isAnyForeignKey())
        {
            return handleHybrisId(value);
        }
        else
        {
            if (attribute.isAtomicType() || attribute.isProperty())
            {
                return convertToAtomicType(attribute.getClazz(), value);
            }
            else if (attribute.isEnum())
            {
                // An enum is kept in its string form; a value that already is a string comes back
                // as the same string.
                return value.toString();
            }
            else if (attribute.isValueType())
            {

                // just cast it. When the attribute is a valueType the value has already been deserialized
                // by the serialization mechanism
                final Map<String, String> sourceMap = (Map<String, String>) value;
                // Each member is converted to its attribute's class; a value that is not a map
                // fails the cast and surfaces as an IllegalArgumentException.
                return handleValueType((ValueType) attribute.getReferencedType(), sourceMap);
            }
            else if (attribute.isCollection())
            {
                return handleCollection((CollectionAttribute) attribute, value);
            }
            else if (attribute.isMap())
            {
                return handleMap((MapAttribute) attribute, value);
            }
            else
            {
                // Reached by attributes that none of the kinds above accept.
                throw new IllegalArgumentException("Unsupported " + attribute.getFullClassName() + " : " + value);
            }
        }

    }

    /**
     * Same null handling as the attribute variant, but without collection or map branches, so such
     * types end in the unsupported branch.
     */
    private Object internalConvert(final AbstractTypeSystemType type, final Object value)
    {
        if (value == null)
        {
            return null;
        }
        if (type == null)
        {
            return value;
        }

        // Types backed by HybrisId are treated as references before any other kind check.
        if (type.getBackingClazz().equals(HybrisId.class))
        {
            return handleHybrisId(value);
        }
        else
        {
            if (type instanceof AtomicType)
            {
                return convertToAtomicType(type.getClazz(), value);
            }
            else if (type instanceof EnumerationType)
            {
                return value.toString();
            }
            else if (type instanceof ValueType)
            {

                // just cast it. When the attribute is a valueType the value has already been deserialized
                // by the serialization mechanism
                final Map<String, String> sourceMap = (Map<String, String>) value;
                return handleValueType((ValueType) type, sourceMap);
            }
            else
            {
                throw new IllegalArgumentException("Unsupported " + type + " : " + value);
            }
        }

    }

    /**
     * Keys and values are converted independently, each only when its reference is backed by
     * HybrisId; otherwise the same map instance comes back. Example: with an id-backed value
     * reference, {"x" -> a persisted managed object} becomes a new HashMap {"x" -> that object's
     * id}, which does not keep the source map's order.
     */
    private Object handleMap(final MapAttribute descriptor, final Object value)
    {
        Object result = value;

        final boolean convertKey = descriptor.getKeyReference().getBackingClazz().equals(HybrisId.class);
        final boolean convertValue = descriptor.getValueReference().getBackingClazz().equals(HybrisId.class);

        if (convertKey || convertValue)
        {
            final Map<Object, Object> convertedMap = new HashMap<>();
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                final Object key = convertKey ? handleHybrisId(entry.getKey()) : entry.getKey();
                final Object val = convertValue ? handleHybrisId(entry.getValue()) : entry.getValue();
                convertedMap.put(key, val);
            }

            result = convertedMap;
        }

        return result;
    }

    private Object handleCollection(final CollectionAttribute descriptor, final Object value)
    {
        // The result's kind follows descriptor.isSet(). A string value is split on bare commas
        // without trimming, so "a, b" gives "a" and " b"; a value that is neither a string nor a
        // collection fails the cast.
        final Collection<Object> ret = CollectionFactory.createCollection(descriptor.isSet());
        // a string value is split into its comma-separated elements
        final Collection<?> val = value instanceof String ? Arrays.asList(((String) value).split(",")) : (Collection<?>) value;

        // For string elements each item goes through String.valueOf, so 5 becomes "5" and a null
        // item becomes "null"; id elements go through handleHybrisId; other items are copied
        // unchanged.
        final boolean isString = descriptor.getElementType().getBackingClazz().equals(String.class);
        final boolean isHybrisId = descriptor.getElementType().getBackingClazz().equals(HybrisId.class);

        for (final Object object : val)
        {
            if (isHybrisId)
            {
                ret.add(handleHybrisId(object));
            }
            else if (isString)
            {
                ret.add(String.valueOf(object));
            }
            else
            {
                ret.add(object);
            }
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object convertToAtomicType(final Class<?> type, final Object value)
    {
        // Null is an error only for primitive targets, which cannot hold it.
        if (value == null)
        {
            if (type.isPrimitive())
            {
                throw new IllegalStateException("Primitive should have value, null value instead");
            }

            return null;
        }

        // Returned as is when it already is an instance of the target, e.g. an Integer for Number;
        // a boxed Integer requested as int.class is not assignable here and goes to the conversion
        // service.
        if (isAssignable(value.getClass(), type))
        {
            return value;
        }

        if (conversionService.canConvert(value.getClass(), type))
        {
            // For array values the target descriptor is the value's own array class rather than
            // the requested type.
            final Class<?> targetType = value.getClass().isArray() ? value.getClass() : type;
            return conversionService.convert(value, TypeDescriptor.valueOf(value.getClass()), TypeDescriptor.valueOf(targetType));
        }
        else
        {
            throw new IllegalArgumentException("Unsupported atomic type conversion from " + value.getClass() + " to " + type);
        }

    }


    /**
     * Each source key must name an attribute of the value type, or Preconditions raises an
     * IllegalArgumentException naming the type code and member. Each value is converted only by
     * convertToAtomicType to its attribute's class, and the creator then builds the instance. A
     * null member for a primitive attribute raises an IllegalStateException, which the public
     * entry points wrap.
     */
    private Object handleValueType(final ValueType valueType, final Map<String, String> sourceMap)
    {
        final Map<String, Object> targetMap = new HashMap<>();

        for (final Map.Entry<String, String> entry : sourceMap.entrySet())
        {
            final Attribute valueTypeAttribute = valueType.getAttribute(entry.getKey());

            Preconditions.checkArgument(valueTypeAttribute != null, "ValueType member does not exist: %s.%s",
                    valueType.getTypeCode(), entry.getKey());

            // TODO: check that deep conversion is not needed in here
            final Object value = convertToAtomicType(valueTypeAttribute.getClazz(), entry.getValue());
            targetMap.put(entry.getKey(), value);
        }

        return valueTypeCreator.constructValueType(valueType.getTypeCode(), targetMap);
    }

    /**
     * Accepts an id, a map, a serialized string or a managed object, checked in that order. The
     * map form needs "typeCode" and "key" entries and always takes the tenant from the current
     * tenant context. Its key is read via toString, so a missing key throws, and the public entry
     * points turn that into an IllegalArgumentException.
     */
    private Object handleHybrisId(final Object value)
    {
        if (value instanceof HybrisId)
        {
            return value;
        }
        else if (value instanceof Map)
        {
            // Used when loading from db, value is a map and it is converted here to a HybrisId.
            final Map<String, Object> map = (Map<String, Object>) value;
            return new HybrisId(tenantContextService.getCurrentTenant(), (String) map.get("typeCode"), map.get("key").toString());
        }
        else if (value instanceof String)
        {
            // Used when loading from db, the value is a string and it is converted here to a HybrisId.
            return deserializeHybrisId((String) value);
        }
        else if (value instanceof ManagedObject)
        {
            final HybrisId id = ((ManagedObject) value).getId();
            // A managed object without an id cannot be referenced, so it is rejected instead of
            // yielding a null id.
            if (id == null)
            {
                throw new IllegalArgumentException("Unable to convert ManagedObject " + value + " as it is not persistent.");
            }
            else
            {
                return ((ManagedObject) value).getId();
            }
        }
        else
        {
            throw new IllegalArgumentException("Unable to convert value " + value + " to a hybrisId");
        }
    }

    /**
     * Hook for reading the string form of ids. The default ignores the tenant context, while the
     * subclass in this package passes the current tenant.
     */
    protected HybrisId deserializeHybrisId(final String serializedHybrisId)
    {
        return HybrisId.valueOf(serializedHybrisId);
    }

    /**
     * Null on either side counts as not assignable; otherwise Class.isAssignableFrom decides, so
     * subclasses and implemented interfaces match.
     */
    private boolean isAssignable(final Class<?> clazz, final Class<?> javaClass)
    {
        if (clazz == null || javaClass == null)
        {
            return false;
        }
        return javaClass.isAssignableFrom(clazz);
    }

    @Required
    public void setConversionService(final ConversionService conversionService)
    {
        this.conversionService = conversionService;
    }

    @Required
    public void setTenantContextService(final TenantContextService tenantContextService)
    {
        this.tenantContextService = tenantContextService;
    }

    /**
     * Lets subclasses resolve the current tenant.
     */
    protected TenantContextService getTenantContextService()
    {
        return tenantContextService;
    }
}
