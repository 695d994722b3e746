/*
 * Backs a typed managed-object proxy with a GenericManagedObject by routing each proxied call in
 * invoke. PropertyAware methods go to invokePropertyMethod. Getters and setters, whose names are
 * mapped to attribute names through a shared static cache, read or write the generic object's
 * attributes, and read values are converted for primitive and enum return types. toString,
 * hashCode and equals are answered by this handler. Any other call goes to the one Spring bean
 * implementing the method's declaring type, after the proxy is injected into that bean. The
 * constructor resolves managedClass once from the TypeSystem by type code, and bean selection and
 * injection match against it.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calvitro.kernel.api.Injectable;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.services.persistence.GenericManagedObjectHandler;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.utils.ChangeListener;
import com.calvitro.kernel.utils.ChangePropagator;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;

@NotThreadSafe
public class DefaultGenericManagedObjectHandler implements InvocationHandler, Serializable, GenericManagedObjectHandler, ChangePropagator
{
	private static final long serialVersionUID = 4732577354385853349L;
	private static final Logger LOG = LoggerFactory.getLogger(DefaultGenericManagedObjectHandler.class);

	private final GenericManagedObject managed;
	private final Class<?> managedClass;
	// caches the property names derived from accessor method names
	private static final LoadingCache<String, String> propertyNameCache = CacheBuilder.newBuilder().build(new CacheLoader<String, String>()
	{
		@Override
		public String load(String key) throws Exception
		{
			return extractPropertyNameInternal(key);
		}
	});
	/**
	 * Transient, so the context is not written when the handler is serialized.
	 */
	private final transient ApplicationContext ctx;

	public DefaultGenericManagedObjectHandler(GenericManagedObject managed, ApplicationContext ctx)
	{
		this.managed = managed;
		this.ctx = ctx;
		// A TypeSystem bean must exist in the context, and the type code must resolve to a type.
		final TypeSystem typeSystem = ctx.getBean(TypeSystem.class);
		managedClass = typeSystem.getManagedObjectType(managed.getTypeCode()).getClazz();
	}

	@Override
	public GenericManagedObject getGenericManagedObject()
	{
		return managed;
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
	{
		// Checked before name parsing, because getProperty and setProperty would otherwise be read
		// as accessors of an attribute named "property".
		if (PropertyAware.class.equals(method.getDeclaringClass()))
		{
			return invokePropertyMethod(method, args);
		}

		final String propertyName = extractPropertyName(method);
		if (!propertyName.isEmpty())
		{
			// A "set" method called with no arguments skips this branch and falls through to the
			// bean lookup below.
			if (StringUtils.startsWith(method.getName(), "set") && args != null)
			{
				// setChangeListener also starts with "set", so without this check the listener
				// would be stored as an attribute named "changeListener".
				if (ChangePropagator.class.equals(method.getDeclaringClass()))
				{
					setChangeListener((ChangeListener) args[0]);
					return null;
				}
				else
				{
					return invokeSetAttribute(args, propertyName);
				}
			}
			else if (StringUtils.startsWithAny(method.getName(), "get", "is"))
			{
				// Otherwise this getter would read an attribute named "genericManagedObject".
				if ("getGenericManagedObject".equals(method.getName()))
				{
					return managed;
				}
				// A getter with any other argument shape, for example two arguments, falls through
				// to the bean lookup below.
				if (args == null || args.length == 0)
				{
					return tryConvert(method, managed.getAttribute(propertyName));
				}
				else if (args.length == 1 && args[0] instanceof Locale)
				{
					return tryConvert(method, managed.getAttribute(propertyName, (Locale) args[0]));
				}
			}
		}
		else if (ReflectionUtils.isToStringMethod(method))
		{
			return toString();
		}
		else if (ReflectionUtils.isHashCodeMethod(method))
		{
			return hashCode();
		}
		else if (ReflectionUtils.isEqualsMethod(method))
		{
			return equals(args[0]);
		}

		// look up the implementing bean
		final Object traitImplClass = findImplementingBean(method);
		// The injection happens before every call, so the bean's method sees the proxy of the
		// object currently being invoked.
		injectProxyToImplementation(traitImplClass, (ManagedObject) proxy);

		if (args == null || args.length == 0)
		{
			return method.invoke(traitImplClass);
		}
		else
		{
			return method.invoke(traitImplClass, args);
		}
	}

	/**
	 * Tries three ways in order and stops at the first that applies: Injectable.inject, then a
	 * declared one-argument "set" method whose parameter type equals managedClass exactly, then a
	 * declared field of exactly that type. Inherited members and subtypes are not matched. If
	 * nothing matches, the method returns without injecting.
	 */
	private void injectProxyToImplementation(final Object traitImplClass, final ManagedObject proxy)
	throws IllegalAccessException, InvocationTargetException
	{
		if (traitImplClass instanceof Injectable)
		{
			((Injectable) traitImplClass).inject(proxy);
			return;
		}
		Class<?> implClazz = traitImplClass.getClass();

		for (final Method setter : implClazz.getDeclaredMethods())
		{
			if (setter.getName().startsWith("set") && setter.getParameterTypes().length == 1
					&& setter.getParameterTypes()[0].equals(managedClass))
			{
				setter.invoke(traitImplClass, proxy);
				return;
			}
		}
		for (final Field field : implClazz.getDeclaredFields())
		{
			if (field.getType().equals(managedClass))
			{
				try
				{
					boolean storedAccess = field.isAccessible();
					// The field's previous accessibility is restored after the write.
					field.setAccessible(true);
					field.set(traitImplClass, proxy);
					field.setAccessible(storedAccess);
					return;
				}
				catch (IllegalAccessException ex)
				{
					throw new UnsupportedOperationException(
							String.format("Unable to access field %s in trait implementation %s", field.getName(),
									traitImplClass.getClass().getSimpleName()));
				}
			}
		}
	}

	/**
	 * With exactly one bean of the declaring type, that bean is used without a type check. With
	 * several, only beans whose own class directly declares Injectable parameterized with
	 * managedClass count, and exactly one must remain. For example, with beans declaring
	 * Injectable<Product> and Injectable<Order> and a Product proxy, the first is chosen.
	 */
	private Object findImplementingBean(final Method method)
	{
		final Map<String, ?> implementingBeans = ctx.getBeansOfType(method.getDeclaringClass());
		final List<Object> applicableBeans = new LinkedList<>();
		if (implementingBeans.size() < 1)
		{
			throw new UnsupportedOperationException(String.format("No implementation for method %s found!", method.getName()));
		}
		else if (implementingBeans.size() == 1)
		{
			return implementingBeans.values().iterator().next();
		}
		else
		{
			for (final Object bean : implementingBeans.values())
			{
				for (final Type genericInterface : bean.getClass().getGenericInterfaces())
				{
					if (genericInterface instanceof ParameterizedType)
					{
						ParameterizedType injectable = (ParameterizedType) genericInterface;
						injectable.getActualTypeArguments();
						if (injectable.getRawType().equals(Injectable.class) && injectable.getActualTypeArguments().length == 1
								&& injectable.getActualTypeArguments()[0].equals(managedClass))
						{
							applicableBeans.add(bean);
						}
					}
				}
			}
		}
		if (applicableBeans.size() > 1)
		{
			throw new UnsupportedOperationException(String.format("Ambiguous implementations for method %s found!", method.getName()));
		}
		else if (applicableBeans.size() == 1)
		{
			return applicableBeans.get(0);
		}

		throw new UnsupportedOperationException(
				String.format("No implementation for method %s found with type %s!", method.getName(), managedClass.getSimpleName()));
	}

	/**
	 * Casts the wrapped object to PropertyAware, so that object must implement it. A PropertyAware
	 * method not matched below returns null.
	 */
	private Object invokePropertyMethod(final Method method, final Object[] args)
	{
		Object result = null;
		final PropertyAware propertyAware = (PropertyAware) this.managed;

		if ("setProperty".equals(method.getName()))
		{
			final String attributeName = (String) args[0];
			final Object value = args[1];
			// With only a name and a value, the locale is null.
			final Locale locale = args.length == 2 ? null : (Locale) args[2];
			propertyAware.setProperty(attributeName, value, locale);
		}
		else if ("getProperty".equals(method.getName()))
		{
			final String attributeName = (String) args[0];
			final Locale locale = (args.length >= 2 && args[1] instanceof Locale) ? (Locale) args[1] : null;
			result = propertyAware.getProperty(attributeName, locale);
		}
		else if ("getAllProperties".equals(method.getName()) && method.getParameterTypes().length == 0)
		{
			result = propertyAware.getAllProperties();
		}
		else if ("getAllPropertyAttributeNames".equals(method.getName()) && method.getParameterTypes().length == 0)
		{
			result = propertyAware.getAllPropertyAttributeNames();
		}
		return result;
	}


	/**
	 * One argument sets a plain attribute. Two arguments with a Locale set a localized one. Any
	 * other shape is ignored. It returns null because setters return void.
	 */
	private Object invokeSetAttribute(final Object[] args, final String propertyName)
	{
		if (args.length == 1)
		{
			this.managed.setAttribute(propertyName, args[0]);
		}
		if (args.length == 2 && args[1] instanceof Locale)
		{
			this.managed.setAttribute(propertyName, args[0], (Locale) args[1]);
		}
		return null;
	}

	/**
	 * Lists every declared field of the runtime class, static ones included, by temporarily
	 * opening access. A field that still cannot be read keeps only its name.
	 */
	@Override
	public String toString()
	{
		final StringBuilder result = new StringBuilder();
		final String newLine = System.getProperty("line.separator");
		result.append(this.getClass().getName());
		result.append(" Object {");
		result.append(newLine);

		final Field[] fields = this.getClass().getDeclaredFields();

		for (final Field field : fields)
		{
			result.append("  ");
			try
			{
				result.append(field.getName());
				result.append(": ");
				if (field.isAccessible())
				{
					result.append(field.get(this));
				}
				else
				{
					field.setAccessible(true);
					result.append(field.get(this));
					field.setAccessible(false);
				}
			}
			catch (final IllegalAccessException ex)
			{
			}
			result.append(newLine);
		}
		result.append("}");

		return result.toString();

	}

	@Override
	public boolean equals(final Object obj)
	{
		// Two handlers are equal when they wrap equal generic objects.
		return obj == this || (obj instanceof GenericManagedObjectHandler && Objects.equal(managed, ((GenericManagedObjectHandler) obj).getGenericManagedObject()));
	}

	@Override
	public int hashCode()
	{
		return managed.hashCode();
	}


	/**
	 * ObjectUtils.NULL counts as null. A proxy that returns null for a primitive return type
	 * throws NullPointerException, so a missing value becomes zero or false. For example, an int
	 * getter on an absent attribute returns 0.
	 */
	private Object convertNullForPrimitive(final Method method, final Object value)
	{
		Object result = value == ObjectUtils.NULL ? null : value;
		if (result == null)
		{
			final Class<?> type = method.getReturnType();
			if (float.class.equals(type))
			{
				result = 0f;
			}
			else if (double.class.equals(type))
			{
				result = 0d;
			}
			else if (byte.class.equals(type))
			{
				result = (byte) 0;
			}
			else if (short.class.equals(type))
			{
				result = (short) 0;
			}
			else if (int.class.equals(type))
			{
				result = (int) 0;
			}
			else if (long.class.equals(type))
			{
				result = (long) 0;
			}
			else if (boolean.class.equals(type))
			{
				result = Boolean.FALSE;
			}
			else if (char.class.equals(type))
			{
				result = (char) 0;
			}
		}

		return result;
	}

	/**
	 *
	 * extracts propertyname and uses a cache for this
	 *
	 */
	protected String extractPropertyName(final Method method)
	{
		// The cache key is the method name alone, and the cache is unbounded and shared by all
		// handlers.
		return propertyNameCache.getUnchecked(method.getName());
	}


	/**
	 * "getName" gives "name", "isActive" gives "active", and "setURL" gives "uRL". A name with
	 * none of these prefixes gives "", which invoke treats as not an accessor.
	 */
	static String extractPropertyNameInternal(final String methodName)
	{
		final int startIndex;

		if (StringUtils.startsWithAny(methodName, "set", "get"))
		{
			startIndex = 3;
		}
		else if (StringUtils.startsWith(methodName, "is"))
		{
			startIndex = 2;
		}
		else
		{
			return "";
		}

		return new StringBuilder(methodName.length() - startIndex).append(Character.toLowerCase(methodName.charAt(startIndex)))
				.append(methodName, startIndex + 1, methodName.length()).toString();
	}

	private Object tryConvert(final Method method, final Object value)
	{
		if (method.getReturnType().isPrimitive())
		{
			return convertNullForPrimitive(method, value);
		}
		else if (method.getReturnType().isEnum())
		{
			return tryConvertToEnum(method, value);
		}
		return value;
	}

	private Object tryConvertToEnum(final Method method, final Object value)
	{
		if (null == value)
		{
			return value;
		}
		// A stored value that is already of the enum type is returned as is.
		if (method.getReturnType().isAssignableFrom(value.getClass()))
		{
			return value;
		}
		if (!method.getReturnType().isEnum())
		{
			return value;
		}
		// Matches the value's string form against constant names. For example, a stored "RED"
		// becomes Color.RED, and an unknown name returns null after the warning.
		final Object result = EnumUtils.getEnum((Class) method.getReturnType(), String.valueOf(value));
		if (null == result)
		{
			LOG.warn("Type {}: cannot convert value {} to type {} ", method.getDeclaringClass().getName(), String.valueOf(value),
					method.getReturnType().getName());
		}

		return result;
	}

	@Override
	public void setChangeListener(final ChangeListener changeListener)
	{
		// The listener is held by the wrapped object, not by this handler.
		this.managed.setChangeListener(changeListener);
	}
}
