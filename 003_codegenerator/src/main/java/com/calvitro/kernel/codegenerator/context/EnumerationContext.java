package com.calvitro.kernel.codegenerator.context;

import java.util.List;

/**
 * {@link EnumerationContext} exposes all the information needed to create enumerations. It extends
 * {@link AbstractTypeContext} adding the enumeration values.
 */
public class EnumerationContext extends AbstractTypeContext
{
	/**
	 * In the order the type system yields the values; null until set.
	 */
	private List<EnumerationValueContext> enumerationValues;

	public List<EnumerationValueContext> getEnumerationValues()
	{
		return enumerationValues;
	}

	public void setEnumerationValues(final List<EnumerationValueContext> enumerationValues)
	{
		this.enumerationValues = enumerationValues;
	}
}
