/*
 * Delegates languages to a locale strategy. It widens the attribute strategy's eager set with the
 * attributes a tracking registry reports for the type.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.services.persistence.LazyLoadAttributesStrategy;
import com.calvitro.kernel.services.persistence.LazyLoadLocalesStrategy;
import com.calvitro.kernel.services.persistence.LazyLoadStrategy;
import com.calvitro.kernel.services.tracking.TrackingDefinitionRegistry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AggregationAwareLazyLoadStrategy implements LazyLoadStrategy
{
	private final TrackingDefinitionRegistry trackingDefinitionRegistry;

	private final LazyLoadAttributesStrategy attributesStrategy;

	private final LazyLoadLocalesStrategy localeStrategy;

	public AggregationAwareLazyLoadStrategy(final TrackingDefinitionRegistry trackingDefinitionRegistry,
			final LazyLoadAttributesStrategy attributesStrategy, final LazyLoadLocalesStrategy localeStrategy)
	{
		this.trackingDefinitionRegistry = trackingDefinitionRegistry;
		this.attributesStrategy = attributesStrategy;
		this.localeStrategy = localeStrategy;
	}

	@Override
	public Set<String> getLanguages()
	{
		return localeStrategy.getLanguages();
	}

	@Override
	public Set<String> getAttributes(final String typeCode)
	{
		// A null set from the delegate, meaning all attributes are lazy, is returned unchanged, as
		// is any set when no registry was given.
		Set<String> attributes = attributesStrategy.getAttributes(typeCode);
		if (attributes != null && trackingDefinitionRegistry != null)
		{
			final Set<String> agrAttributes = trackingDefinitionRegistry.getTrackedAttributes(typeCode);
			if (agrAttributes == null)
			{
				// If the registry reports no tracked set for the type, the whole result becomes
				// null instead of the delegate's set.
				return null;
			}
			// The delegate's set is copied before adding, because the strategies here return
			// unmodifiable sets. For example, {code} plus tracked {price} yields an unmodifiable
			// {code, price}.
			attributes = new HashSet<>(attributes);
			attributes.addAll(agrAttributes);
			attributes = Collections.unmodifiableSet(attributes);
		}
		return attributes;
	}
	
	public LazyLoadAttributesStrategy getAttributesStrategy()
	{
		return attributesStrategy;
	}
	
	public LazyLoadLocalesStrategy getLocaleStrategy()
	{
		return localeStrategy;
	}

}
