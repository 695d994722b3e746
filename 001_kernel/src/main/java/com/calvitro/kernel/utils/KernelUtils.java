/*
 * Collects static helpers: null-to-empty defaults, a fold (reduce) and a group-then-fold
 * (mapReduce) built on Guava iterables, string joining, quiet closing, bean cloning and bean
 * property extraction. It also has silent wrappers that rethrow checked exceptions unchecked.
 * mapReduce relies on head, tail and reduce together. values() feeds the per-class getter cache
 * into reduce, folding the getters into an ImmutableMap builder.
 */
package com.calvitro.kernel.utils;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Closeable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KernelUtils
{

	private static final Logger log = LoggerFactory.getLogger(KernelUtils.class);

	/**
	 * For each class, maps every bean property that has both a getter and a setter to its getter,
	 * so read-only properties such as class are left out. Each class is introspected once on first
	 * use and never evicted, since the builder sets no limits.
	 */
	private static final LoadingCache<Class, Map<String, Method>> cache = CacheBuilder.newBuilder()
			.build(new CacheLoader<Class, Map<String, Method>>()
			{
				@Override
				public Map<String, Method> load(final Class clazz) throws Exception
				{
					final PropertyDescriptor[] props = Introspector.getBeanInfo(clazz).getPropertyDescriptors();
					final HashMap<String, Method> map = new HashMap<>();
					for (final PropertyDescriptor pd : props)
					{
						if (pd.getReadMethod() != null && pd.getWriteMethod() != null)
						{
							map.put(pd.getName(), pd.getReadMethod());
						}
					}
					return map;
				}
			});

	public static String nil2Empty(final String string)
	{
		return string != null ? string : "";
	}

	public static <Q> Iterable<Q> null2Empty(final Iterable<Q> it)
	{
		if (it == null)
		{
			return Collections.emptyList();
		}
		return it;
	}


	/**
	 * A fold step: it takes the accumulator first and the next element second, and returns the new
	 * accumulator.
	 */
	public interface Function2<A, B>
	{
		B apply(B input, A b);
	}

	@SuppressWarnings("unchecked")
	public static <A, B> B reduce(final Iterable<A> iterable, final B initial, final Function2<A, B> func)
	{
		// The one-slot array lets the anonymous predicate update the accumulator. It is typed by
		// initial's runtime class, so initial must not be null. Every accumulator that func
		// returns must be an instance of that same class, or the store throws ArrayStoreException.
		final B[] aggregate = (B[]) Array.newInstance(initial.getClass(), 1);
		aggregate[0] = initial;
		// The predicate always returns true, so Iterables.all visits every element in order.
		Iterables.all(iterable, new Predicate<A>()
		{
			public boolean apply(@Nullable final A item)
			{
				aggregate[0] = func.apply(aggregate[0], item);
				return true;
			}
		});
		return aggregate[0];
	}


	public static <T> Iterable<T> mapReduce(final Iterable<T> classes, //
			final Function<T, String> map, //
			final Function2<T, T> reduce)
	{
		// Groups elements by the string key, keeping first-seen key order, then folds each group
		// starting from its first element. Example: [a1, b1, a2] keyed by first letter gives
		// groups a=[a1, a2] and b=[b1], which produce reduce(a1, a2) and then b1. The transform is
		// lazy, so each iteration repeats the folds.
		return Iterables.transform(Multimaps.index(classes, map).asMap().values(), new Function<Collection<T>, T>()
		{
			@Nullable
			@Override
			public T apply(@Nullable final Collection<T> input)
			{
				return reduce(tail(input), head(input), reduce);
			}
		});
	}

	public static <T> T head(final Iterable<T> input)
	{
		// Throws IndexOutOfBoundsException when input is empty.
		return Iterables.get(input, 0);
	}

	public static <T> Iterable<T> tail(final Iterable<T> input)
	{
		// Lazy view that is empty when input has a single element.
		return Iterables.skip(input, 1);
	}


	@Nullable
	public static <T> T cloneObj(@Nullable final T input)
	{
		if (input == null)
		{
			return null;
		}
		try
		{
			// A property-by-property copy made by BeanUtils; reflective failures are rethrown
			// unchecked with the input in the message.
			return (T) BeanUtils.cloneBean(input);
		}
		catch (IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e)
		{
			throw new RuntimeException("unable to cloneObj:" + input, e);
		}
	}

	public static CharSequence join(final CharSequence... elements)
	{
		return join(null, Arrays.asList(elements));
	}

	public static CharSequence join(final Character separator, final CharSequence... elements)
	{
		return join(separator, Arrays.asList(elements));
	}

	/**
	 * Zero elements give "" and a single element is returned as is, even when null; otherwise a
	 * StringBuilder is returned. Null elements add nothing but still get separators, so join(',',
	 * "a", null, "b") gives "a,,b". A null separator puts nothing between elements.
	 */
	public static CharSequence join(final Character separator, final Iterable<? extends CharSequence> iterable)
	{
		final Iterator<? extends CharSequence> iterator = iterable.iterator();

		// handle zero and one elements before
		// building a buffer
		if (!iterator.hasNext())
		{
			return "";
		}

		final CharSequence first = iterator.next();
		if (!iterator.hasNext())
		{
			return first;
		}

		// two or more elements
		final StringBuilder buf = new StringBuilder(128); // Java default is 16
		if (first != null)
		{
			buf.append(first);
		}

		while (iterator.hasNext())
		{
			if (separator != null)
			{
				buf.append(separator);
			}
			final CharSequence obj = iterator.next();
			if (obj != null)
			{
				buf.append(obj);
			}
		}

		return buf;
	}

	public static CharSequence concat(final CharSequence... elements)
	{
		return concat(Arrays.asList(elements));
	}


	public static CharSequence concat(final Iterable<? extends CharSequence> iterable)
	{
		final StringBuilder sb = new StringBuilder(128);
		for (final CharSequence charSequence : iterable)
		{
			// Unlike join, a null element is appended as the text null.
			sb.append(charSequence);
		}
		return sb;
	}

	public static void closeQuietly(final Closeable c)
	{
		if (c == null)
		{
			return;
		}
		try
		{
			c.close();
		}
		catch (final Exception e)
		{
			// Any exception, unchecked ones included, is only logged with its message; the stack
			// trace is dropped.
			log.warn("error closing:{}, message:{}", c, e.getMessage());
		}
	}


	@SuppressWarnings("unchecked")
	public static Map<String, Object> values(final Object bean)
	{
		// Invokes each cached getter on bean and skips null results, so absent properties get no
		// key. Getter failures, including InvocationTargetException, are rethrown through
		// Throwables.propagate. Entry order follows the cached HashMap.
		return reduce(cache.getUnchecked(bean.getClass()).entrySet(),
				ImmutableMap.<String, Object> builder(), //
				new Function2<Map.Entry<String, Method>, ImmutableMap.Builder<String, Object>>()
				{
					@Override
					public ImmutableMap.Builder<String, Object> apply(
							final ImmutableMap.Builder<String, Object> initial,
							final Map.Entry<String, Method> item)
					{
						try
						{
							final Object value = item.getValue().invoke(bean);
							if (value != null)
							{
								initial.put(item.getKey(), value);
							}
							return initial;
						}
						catch (final Exception e)
						{
							throw Throwables.propagate(e);
						}

					}
				}).build();
	}

	/**
	 * Returns a wrapper that rethrows checked exceptions from func as RuntimeException; unchecked
	 * ones pass through unchanged.
	 */
	public static <T, R> java.util.function.Function<T, R> silent(final FailingFunction<T, R> func)
	{
		return args -> {
			try
			{
				return func.apply(args);
			}
			catch (final Exception e)
			{
				throw Throwables.propagate(e);
			}

		};
	}

	public static <T> Consumer<T> silent(final FailingConsumer<T> func)
	{
		return args -> {
			try
			{
				func.accept(args);
			}
			catch (final Exception e)
			{
				throw Throwables.propagate(e);
			}
		};
	}

	/**
	 * Unlike the other two overloads, this one calls func immediately and returns its value.
	 */
	public static <T> T silent(final FailingSupplier<T> func)
	{
		try
		{
			return func.get();
		}
		catch (final Exception e)
		{
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Counterparts of the java.util.function types whose single method may throw checked
	 * exceptions, for use with silent.
	 */
	@FunctionalInterface
	public interface FailingConsumer<T>
	{

		void accept(T t) throws Exception;
	}

	@FunctionalInterface
	public interface FailingFunction<T, R>
	{

		R apply(T t) throws Exception;
	}

	@FunctionalInterface
	public interface FailingSupplier<T>
	{
		T get() throws Exception;
	}
}
