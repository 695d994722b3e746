/*
 * Answers both lazy-load questions with null instead of a set, for every type code alike.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.services.persistence.LazyLoadAttributesStrategy;
import com.calvitro.kernel.services.persistence.LazyLoadLocalesStrategy;

import java.util.Set;

public class EagerLoadAllStrategy implements LazyLoadAttributesStrategy, LazyLoadLocalesStrategy
{

	@Override
	public Set<String> getLanguages()
	{
		return null;
	}

	@Override
	public Set<String> getAttributes(String typeCode)
	{
		return null;
	}

}
