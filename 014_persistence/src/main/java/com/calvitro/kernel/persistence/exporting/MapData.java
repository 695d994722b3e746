package com.calvitro.kernel.persistence.exporting;

import com.calvitro.kernel.api.HybrisId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one map attribute of one owner, as read from a csv file.
 */
public class MapData<K, V>
{
	private final HybrisId ownerId;
	private final List<MapDataEntry<K, V>> values;

	public MapData(final HybrisId ownerId, final List<MapDataEntry<K, V>> values)
	{
		this.ownerId = ownerId;
		// Copied: the csv reader clears and refills its list for the next owner.
		this.values = new ArrayList<>(values);
	}

	public HybrisId getOwnerId()
	{
		return ownerId;
	}

	public List<MapDataEntry<K, V>> getValues()
	{
		return values;
	}

	/**
	 * The entries as a map in file order; a key given twice keeps its last value.
	 */
	public Map<K, V> getAsMap()
	{
		final Map<K, V> map = new LinkedHashMap<>();
		for (final MapDataEntry<K, V> entry : values)
		{
			map.put(entry.getKey(), entry.getValue());
		}
		return map;
	}
}
