/*
 * Turns a HybrisId into its EntityRecord with one engine read per call. The read always uses the
 * attribute set and locale set fixed at construction, so one converter instance loads the same
 * columns for every id.
 */
package com.calvitro.kernel.persistence.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceEngine;

import java.util.Set;

import org.springframework.core.convert.converter.Converter;

public class HybrisId2EntityRecordConverter implements Converter<HybrisId, EntityRecord>
{

	private final PersistenceEngine persistenceEngine;
	private final Set<String> attributes;
	private final Set<String> locales;

	public HybrisId2EntityRecordConverter(final PersistenceEngine persistenceEngine, Set<String> attributes, Set<String> languages)
	{
		this.persistenceEngine = persistenceEngine;
		this.attributes = attributes;
		this.locales = languages;
	}

	@Override
	public EntityRecord convert(HybrisId source)
	{
		return persistenceEngine.read(source, attributes, locales);
	}

}
