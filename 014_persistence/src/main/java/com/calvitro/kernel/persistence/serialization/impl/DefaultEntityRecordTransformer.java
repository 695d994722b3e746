/*
 * Rebuilds an entity record from a map produced by JSON deserialization. transform reads a type
 * code, an optional id map and a nested raw values map from the input, builds an id bound to the
 * current tenant, and converts the raw values using the type system's description of that type
 * code. It then wraps the values with the tenant and type code in a new record. A null input, or a
 * conversion that yields null, returns null instead of a record.
 */
package com.calvitro.kernel.persistence.serialization.impl;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.conversion.ValueConverter;
import com.calvitro.kernel.persistence.metadata.MetadataProvider;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.Map;

import org.springframework.beans.factory.annotation.Required;

public class DefaultEntityRecordTransformer implements EntityRecordTransformer
{

	/**
	 * Top-level keys read from the incoming map, plus the key that holds the id's own value inside
	 * the nested id map.
	 */
	@SuppressWarnings("squid:S1192")
	private static final String VALUESMAP_TYPECODE = "typeCode";

	@SuppressWarnings("squid:S1192")
	private static final String VALUESMAP_HYBRISID_MAP = "hybrisId";

	@SuppressWarnings("squid:S1192")
	private static final String VALUESMAP_VALUES = "valuesMap";

	@SuppressWarnings("squid:S1192")
	private static final String HYBRISID_MAP_SERIALIZED_KEY = "key";

	private ValueConverter valueConverter;

	private TypeSystem typeSystem;

	private MetadataProvider metadataProvider;

	private TenantContextService tenantContextService;


	@Override
	public Object transform(final Map<String, Object> values)
	{

		if (values == null)
		{
			return null;
		}

		final String typeCode = (String) values.get(VALUESMAP_TYPECODE);

		final Map<?, ?> hybrisIdMap = (Map<?, ?>) values.get(VALUESMAP_HYBRISID_MAP);

		HybrisId hybrisId = null;

		if (hybrisIdMap != null)
		{
			// The id map must hold a "key" entry, since its toString() is taken directly. That
			// value, the type code and the current tenant form the id. Without an id map the
			// record keeps a null id.
			hybrisId = HybrisId.valueOf(hybrisIdMap.get(HYBRISID_MAP_SERIALIZED_KEY).toString(), typeCode,
					tenantContextService.getCurrentTenant());
		}
		final Map<String, Object> map = (Map<String, Object>) values.get(VALUESMAP_VALUES);

		// Conversion looks up the managed type by this code, so the code must name a type the type
		// system knows.
		final Map<String, Object> valuesMap = convertToValuesMap(typeCode, map);

		if (valuesMap == null)
		{
			return null;
		}

		return new EntityRecord(tenantContextService.getCurrentTenant(), typeCode, hybrisId, valuesMap);
	}

	protected Map<String, Object> convertToValuesMap(final String typeCode, final Map<String, Object> map)
	{
		// A fresh converter is made on every call and holds this type, the raw map, the value
		// converter and the metadata provider, so nothing is shared between calls.
		final ManagedObjectType managedObjectType = typeSystem.getManagedObjectType(typeCode);
		final JsonToEntityValueMapConverter converter = new JsonToEntityValueMapConverter(managedObjectType, map, valueConverter,
				metadataProvider);
		return converter.convert();
	}

	@Required
	public void setValueConverter(final ValueConverter valueConverter)
	{
		this.valueConverter = valueConverter;
	}

	@Required
	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	@Required
	public void setTenantContextService(final TenantContextService tenantContextService)
	{
		this.tenantContextService = tenantContextService;
	}

	@Required
	public void setMetadataProvider(final MetadataProvider metadataProvider)
	{
		this.metadataProvider = metadataProvider;
	}


}
