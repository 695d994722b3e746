package com.calvitro.kernel.persistence.exporting;

/**
 * One key/value pair of a deserialized map attribute.
 */
public class MapDataEntry<K, V>
{
	private final K key;
	private final V value;

	public MapDataEntry(final K key, final V value)
	{
		this.key = key;
		this.value = value;
	}

	public K getKey()
	{
		return key;
	}

	public V getValue()
	{
		return value;
	}
}
