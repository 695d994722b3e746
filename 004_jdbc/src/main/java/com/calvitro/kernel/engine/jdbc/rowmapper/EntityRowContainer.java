/*
 * Holds one entity's type code, tenant, id and a name-to-value attribute map while rows are read,
 * so several row mappers can fill it piece by piece before getEntityRecord turns it into an
 * EntityRecord.
 */
package com.calvitro.kernel.engine.jdbc.rowmapper;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.EntityRecord;

import java.util.HashMap;
import java.util.Map;

public class EntityRowContainer
{
	private final String typeCode;
	private final String tenant;

	/**
	 * Created lazily by getAttributeMap or put; get and isEmpty treat a null map as empty without
	 * creating it.
	 */
	private Map<String, Object> attributeMap;

	private HybrisId id;

	public EntityRowContainer(final String typeCode, final String tenant)
	{
		this.typeCode = typeCode;
		this.tenant = tenant;
	}

	/**
	 * The given map is stored as is, so later put calls write into the caller's map.
	 */
	public EntityRowContainer(final String typeCode, final String tenant, final HybrisId id, final Map<String, Object> map)
	{
		this(typeCode, tenant);
		this.id = id;
		this.attributeMap = map;
	}

	public String getTypeCode()
	{
		return typeCode;
	}

	public String getTenant()
	{
		return tenant;
	}

	public boolean isEmpty()
	{
		return attributeMap == null || attributeMap.isEmpty();
	}

	public Map<String, Object> getAttributeMap()
	{
		if (attributeMap == null)
		{
			attributeMap = new HashMap<String, Object>();
		}
		return attributeMap;
	}

	public Object get(final String key)
	{
		return attributeMap == null ? null : attributeMap.get(key);
	}

	public void put(final String key, final Object value)
	{

		getAttributeMap().put(key, value);
	}

	public EntityRecord getEntityRecord()
	{
		// Goes through getAttributeMap so the record never receives a null map.
		return new EntityRecord(tenant, typeCode, id, getAttributeMap());
	}

	public HybrisId getId()
	{
		return id;
	}



}
