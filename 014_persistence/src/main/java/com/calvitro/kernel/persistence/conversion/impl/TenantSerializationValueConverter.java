package com.calvitro.kernel.persistence.conversion.impl;

import com.calvitro.kernel.api.HybrisId;

/**
 * {@link DefaultValueConverter} implementation that deserializes {@link HybrisId} strings with the current tenant.
 */
public class TenantSerializationValueConverter extends DefaultValueConverter
{

	@Override
	protected HybrisId deserializeHybrisId(final String serializedHybrisId)
	{
		// The current tenant from the context is passed to parsing, not only the string.
		return HybrisId.valueOf(serializedHybrisId,getTenantContextService().getCurrentTenant());
	}
}
