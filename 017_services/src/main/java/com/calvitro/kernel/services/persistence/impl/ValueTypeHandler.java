/*
 * Caches value-type attributes of one holder and treats a value object as empty, storing it as
 * null, when every public no-argument getter declared by its own class returns null. The cache
 * marks a known null with ObjectUtils.NULL so it differs from an attribute never read. Reads fill
 * the cache from the holder, and addChanges reports the cached entries the base class sees as
 * changed.
 */
package com.calvitro.kernel.services.persistence.impl;

import static org.reflections.ReflectionUtils.withModifier;
import static org.reflections.ReflectionUtils.withParametersCount;
import static org.reflections.ReflectionUtils.withPrefix;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.reflections.ReflectionUtils;

public class ValueTypeHandler extends AbstractCachedAttributeHandler
{

    /**
     * Matches public zero-argument methods named get… or is…, the accessor shape isEmpty inspects.
     */
    private static final Predicate<? super Method> METHODS_PREDICATES = Predicates.and(
            Predicates.or(withPrefix("get"), withPrefix("is")),
            withModifier(Modifier.PUBLIC),
            withParametersCount(0));

    public Object getAttribute(final Attribute descriptor, final AttributesHolder attributesHolder)
    {
        if (descriptor.isValueType())
        {
            return getValueTypeAttribute(descriptor, attributesHolder);
        }
        return null;
    }

    private Object getValueTypeAttribute(final Attribute descriptor, final AttributesHolder attributesHolder)
    {
        Object valueTypeObject = null;
        final Object value = getFromCache(descriptor);

        if (value == null)
        {
            // Without an id and without a value in the holder nothing is read or cached, so null
            // is returned on every call.
            if (attributesHolder.getId() != null || attributesHolder.contains(descriptor.getName()))
            {
                valueTypeObject = attributesHolder.getAttribute(descriptor);
                if (valueTypeObject != null)
                {
                    // An empty value object is cached as null, so later reads hit the null marker
                    // and skip the holder.
                    valueTypeObject = isEmpty(valueTypeObject) ? null : valueTypeObject;
                }
                updateCache(descriptor, valueTypeObject);
            }
        }
        else
        {
            // Converts the null marker back to null for callers.
            valueTypeObject = value == ObjectUtils.NULL ? null : value;
        }

        return valueTypeObject;
    }

    @Override
    public void setAttribute(final Attribute descriptor, final Object value)
    {
        // Empty objects are normalized to null before the base class records them.
        final Object vtObject = isEmpty(value) ? null : value;
        super.setAttribute(descriptor, vtObject);

    }

    public void addChanges(final Map<String, Object> changesAcc)
    {

        for (final Entry<Attribute, Object> entry : getCache().entrySet())
        {
            if (isChanged(entry.getKey().getName(), entry.getValue()))
            {
                // The null marker is converted so the change map carries a real null.
                changesAcc.put(entry.getKey().getName(), entry.getValue() == ObjectUtils.NULL ? null : entry.getValue());
            }
        }
    }

    public boolean isEmpty(final Object valueTypeObject)
    {
        if (valueTypeObject == null)
        {
            return true;
        }

        // getAllMethods includes inherited methods; the declaring-class check below limits the
        // test to the object's own class, which also keeps Object.getClass out.
        final Set<Method> methods = ReflectionUtils.getAllMethods(valueTypeObject.getClass(), METHODS_PREDICATES);
        for (final Method method : methods)
        {
            try
            {
                // do not invoke methods on base class e.g. HasEnglishPartOfEntity
                if (!valueTypeObject.getClass().equals(method.getDeclaringClass()))
                {
                    continue;
                }

                // One non-null getter result makes the object non-empty; an object with no getters
                // of its own counts as empty.
                if (method.invoke(valueTypeObject) != null)
                {
                    return false;
                }
            }
            catch (final Exception ex)
            {
                // Reflection failures, including exceptions thrown inside a getter, surface as
                // IllegalStateException.
                throw new IllegalStateException("Error reading ValueType object", ex);
            }
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getFromCache(final Attribute descriptor)
    {
        final Object val = getCache().get(descriptor);
        // A cached null becomes ObjectUtils.NULL and a missing key stays plain null, so callers
        // can tell the two apart.
        return val == null && getCache().containsKey(descriptor) ? ObjectUtils.NULL : val;
    }

    @Override
    public void reset()
    {
        // Only recorded changes are cleared; cached values stay in place.
        getChanges().clear();
    }

}
