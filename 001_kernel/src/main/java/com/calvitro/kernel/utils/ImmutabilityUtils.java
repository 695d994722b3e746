/*
 * Converts collections and maps into deep copies whose nested Collection and Map values are
 * converted too. The copies are either unmodifiable views or fresh mutable HashSet, ArrayList and
 * HashMap containers. Input already wrapped in the matching Recursively* class is returned as is,
 * which also ends the recursion there. Two further helpers take the union of two sets and
 * deep-merge one map into another.
 */
package com.calvitro.kernel.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to transform Collections to immutable/mutable versions recursively.
 */
public final class ImmutabilityUtils
{
	/**
	 * Only static methods are meant to be used; with assertions enabled, reflective construction
	 * throws an AssertionError.
	 */
	private ImmutabilityUtils()
	{
		assert false;
	}

	/**
	 * A Set input becomes a HashSet and every other collection an ArrayList, so duplicates and
	 * order follow that choice. For example, a List [[1], 2] yields an unmodifiable list whose
	 * first element is itself unmodifiable.
	 */
	public static <V> Collection<V> unmodifiableCollection(final Collection<? extends V> in)
	{
		if (in instanceof RecursivelyUnmodifiableCollection)
		{
			return ((RecursivelyUnmodifiableCollection<V>) in);
		}
		// Null and empty input both give the shared empty list, even when the input is a Set.
		if (in == null || in.isEmpty())
		{
			return Collections.emptyList();
		}

		final Collection<V> result;

		if (in instanceof Set)
		{
			result = new HashSet<>();
		}
		else
		{
			result = new ArrayList<>();
		}

		for (final V value : in)
		{
			// Collection is tested before Map; every other element, arrays included, is added by
			// reference.
			if (value instanceof Collection)
			{
				result.add((V) unmodifiableCollection((Collection<?>) value));
			}
			else if (value instanceof Map)
			{
				result.add((V) unmodifiableMap((Map<?, ?>) value));
			}
			else
			{
				result.add(value);
			}
		}
		return (in instanceof Set ? Collections.unmodifiableSet((Set<V>) result)
				: Collections.unmodifiableList((List<? extends V>) result));
	}

	/**
	 * Returns a new mutable container unless the input is already a wrapper. Null gives an empty
	 * ArrayList, while an empty input still gets a fresh container of the matching kind.
	 */
	public static <V> Collection<V> modifiableCollection(Collection<? extends V> in)
	{
		if (in instanceof RecursivelyModifiableCollection)
		{
			return ((RecursivelyModifiableCollection<V>) in);
		}
		if (in == null)
		{
			return new ArrayList<>();
		}

		final Collection<V> result;

		if (in instanceof Set)
		{
			result = new HashSet<>();
		}
		else
		{
			result = new ArrayList<>();
		}

		for (final V value : in)
		{
			if (value instanceof Collection)
			{
				result.add((V) modifiableCollection((Collection<?>) value));
			}
			else if (value instanceof Map)
			{
				result.add((V) modifiableMap((Map<?, ?>) value));
			}
			else
			{
				result.add(value);

			}
		}

		return result;
	}

	/**
	 * Rebuilds the input into a HashMap and converts only the values; keys are reused unchanged.
	 * Null or empty input gives the shared empty map.
	 */
	public static <K, V> Map<K, V> unmodifiableMap(final Map<? extends K, ? extends V> in)
	{
		if (in instanceof RecursivelyUnmodifiableMap)
		{
			return ((RecursivelyUnmodifiableMap<K, V>) in);
		}
		if (in == null || in.isEmpty())
		{
			return Collections.emptyMap();
		}

		final Map<K, V> result = new HashMap<>();

		for (Map.Entry<? extends K, ? extends V> entry : in.entrySet())
		{
			if (entry.getValue() instanceof Collection)
			{
				result.put(entry.getKey(), (V) unmodifiableCollection((Collection<?>) entry.getValue()));
			}
			else if (entry.getValue() instanceof Map)
			{
				result.put(entry.getKey(), (V) unmodifiableMap((Map<?, ?>) entry.getValue()));
			}
			else
			{
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Same walk as unmodifiableMap, but the result stays a modifiable HashMap.
	 */
	public static <K, V> Map<K, V> modifiableMap(final Map<? extends K, ? extends V> in)
	{
		if (in instanceof RecursivelyModifiableMap)
		{
			return ((RecursivelyModifiableMap<K, V>) in);
		}
		if (in == null)
		{
			return new HashMap<>();
		}

		final Map<K, V> result = new HashMap<>();

		for (Map.Entry<? extends K, ? extends V> entry : in.entrySet())
		{
			if (entry.getValue() instanceof Collection)
			{
				result.put(entry.getKey(), (V) modifiableCollection((Collection<?>) entry.getValue()));
			}
			else if (entry.getValue() instanceof Map)
			{
				result.put(entry.getKey(), (V) modifiableMap((Map<?, ?>) entry.getValue()));
			}
			else
			{
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	public static <V> Set<V> unmodifiableMergedSets(final Set<V> set1, final Set<V> set2)
	{
		// Returns null only when both sets are null.
		if (set1 == null && set2 == null)
		{
			return null;
		}
		// With one set missing, the result is a read-only view of the other, so later changes to
		// that set show through.
		if (set1 == null)
		{
			return Collections.unmodifiableSet(set2);
		}
		if (set2 == null)
		{
			return Collections.unmodifiableSet(set1);
		}
		// When both are present, the union is copied and duplicates collapse.
		final Set<V> result = new HashSet<>();

		result.addAll(set1);
		result.addAll(set2);
		return Collections.unmodifiableSet(result);
	}

	/**
	 * Deep-merges src into dest: plain values overwrite, and a Map value merges into dest's
	 * existing value under the same key, which must then be a Map. Example: src {a={x=1}} and dest
	 * {a={y=2}} leave dest as {a={y=2, x=1}}.
	 */
	public static void copyMapValues(final Map<?, ?> src, final Map dest)
	{
		for (final Map.Entry<?, ?> entry : src.entrySet())
		{
			if (entry.getValue() instanceof Map)
			{
				Map<?, ?> subMap = (Map<?, ?>) dest.get(entry.getKey());
				if (subMap == null)
				{
					// With no existing sub-map, src's map is stored by reference, not copied.
					dest.put(entry.getKey(), entry.getValue());
				}
				else
				{
					// dest's sub-map is copied before merging, so the original nested map object
					// is never altered.
					subMap = new HashMap<>(subMap);
					dest.put(entry.getKey(), subMap);
					copyMapValues((Map) entry.getValue(), subMap);
				}
			}
			else
			{
				dest.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
