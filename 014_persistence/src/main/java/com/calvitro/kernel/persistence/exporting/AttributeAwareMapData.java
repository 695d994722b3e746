/*
 * Pairs the owner id and values of an existing MapData with the name of the map attribute they
 * belong to.
 */
package com.calvitro.kernel.persistence.exporting;

public class AttributeAwareMapData<K, V> extends MapData<K, V>
{

	private final String mapAttributeName;

	public AttributeAwareMapData(final String mapAttributeName, final MapData<K, V> source)
	{
		super(source.getOwnerId(), source.getValues());
		this.mapAttributeName = mapAttributeName;
	}

	public String getMapAttributeName()
	{
		return mapAttributeName;
	}

}
