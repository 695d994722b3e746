/*
 * Spring Converter that renders a HybrisId through its toString() form, passing null through as
 * null.
 */
package com.calvitro.kernel.persistence.conversion.impl;

import com.calvitro.kernel.api.HybrisId;

import org.springframework.core.convert.converter.Converter;

public class HybrisIdToStringConverter implements Converter<HybrisId, String>
{

	@Override
	public String convert(final HybrisId source)
	{
		return source != null ? source.toString() : null;
	}

}
