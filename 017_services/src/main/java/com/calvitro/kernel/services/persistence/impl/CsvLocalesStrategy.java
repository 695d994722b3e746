/*
 * Supplies a fixed set of languages for lazy locale loading, held as a read-only view of the given
 * set, or null when none is given.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.services.persistence.LazyLoadLocalesStrategy;

import java.util.Collections;
import java.util.Set;

public class CsvLocalesStrategy implements LazyLoadLocalesStrategy
{

	private final Set<String> languages;

	public CsvLocalesStrategy(final Set<String> languages)
	{
		this.languages = languages != null ? Collections.unmodifiableSet(languages) : null;
	}

	@Override
	public Set<String> getLanguages()
	{
		return languages;
	}

}
