/*
 * Wraps a cached EntityRecord with a note of which attributes and languages it was loaded for, so
 * callers can ask whether a request is covered and merge in later loads. The constructor picks one
 * of four coverage forms: everything, a set of attributes cached in every language, a set of
 * languages cached with every attribute, or per-language attribute sets. contains checks a request
 * against whichever form is held, and merge returns a new wrapper with combined values and
 * coverage, leaving this one unchanged.
 */
package com.calvitro.kernel.persistence.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.utils.ImmutabilityUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

@Immutable
public class CacheEntityWrapper implements Serializable
{

	private static final long serialVersionUID = -9124566237814553903L;
	private final EntityRecord cachedEntity;
	private final SetMultimap<String, String> cachedLanguageAttributes;
	private final Set<String> fullyCachedLanguages;
	private final Set<String> fullyCachedAttributes;
	private final boolean allCached;

	private CacheEntityWrapper(final EntityRecord entityRecord, boolean allCached, Set<String> fullyCachedAttributes,
			Set<String> fullyCachedLanguages, SetMultimap<String, String> cachedLanguageAttributes)
	{
		this.cachedEntity = entityRecord;
		this.allCached = allCached;
		this.fullyCachedAttributes = fullyCachedAttributes;
		this.fullyCachedLanguages = fullyCachedLanguages;
		this.cachedLanguageAttributes = cachedLanguageAttributes;
	}

	public CacheEntityWrapper(final EntityRecord entityRecord, final Set<String> attributes, final Set<String> languages)
	{
		if (entityRecord == null)
		{
			throw new IllegalStateException("Cannot cache null entities");
		}
		this.cachedEntity = entityRecord;

		// case priorities: 1. languages 2. attributes 3. cached entity
		if (languages == null && attributes != null)
		{
			// Attributes loaded without languages count as cached in every language, since
			// contains accepts them for any language.
			this.fullyCachedAttributes = Collections.unmodifiableSet(attributes);
			this.fullyCachedLanguages = null;
			this.cachedLanguageAttributes = null;
			this.allCached = false;
		}
		else if (attributes == null && languages != null)
		{
			// Languages loaded without attributes: contains skips the attribute check for these
			// languages.
			this.fullyCachedLanguages = Collections.unmodifiableSet(languages);
			this.fullyCachedAttributes = null;
			this.cachedLanguageAttributes = null;
			this.allCached = false;
		}
		else if (attributes == null && languages == null)
		{
			// Neither set given means the whole entity was loaded.
			this.allCached = true;
			this.fullyCachedAttributes = null;
			this.fullyCachedLanguages = null;
			this.cachedLanguageAttributes = null;
		}
		else
		{
			this.allCached = false;
			this.fullyCachedAttributes = null;
			this.fullyCachedLanguages = null;
			// Both given: each language is recorded with the requested attributes, e.g. languages
			// {en, de} and attributes {name} give en to name and de to name.
			this.cachedLanguageAttributes = HashMultimap.create();
			for (String lang : languages)
			{
				this.cachedLanguageAttributes.putAll(lang, attributes);
			}
		}
	}

	public EntityRecord getEntityRecord()
	{
		return cachedEntity;
	}

	public boolean contains(final Set<String> attributes, final Set<String> languages)
	{
		if (allCached)
		{
			// Even with everything cached, requested attributes are checked against the record's
			// keys, so one missing from the loaded values counts as not cached.
			return attributes == null || cachedEntity == null || cachedEntity.getValuesMap().keySet().containsAll(attributes);
		}
		else
		{
			// definitely not cached if both attributes and languages are null
			if (attributes == null && languages == null)
			{
				return false;
			}

			// now decide considering the cached case being 1. languages 2. attributes 3. cached entity...

			// attributes == null && languages != null
			if (attributes == null)
			{
				return fullyCachedLanguages != null && fullyCachedLanguages.containsAll(languages);
			}

			// languages == null && attributes != null
			if (languages == null)
			{
				return fullyCachedAttributes != null && fullyCachedAttributes.containsAll(attributes);
			}

			for (String language : languages)
			{
				if (fullyCachedLanguages != null && fullyCachedLanguages.contains(language))
				{
					// all attributes are included
					continue;
				}
				// Otherwise the language is covered if its own attribute set or the every-language
				// attribute set contains all requested attributes.
				final Set<String> cachedAttributes = cachedLanguageAttributes == null ? null : cachedLanguageAttributes
						.get(language);
				if ((cachedAttributes == null || !cachedAttributes.containsAll(attributes))
						&& (fullyCachedAttributes == null || !fullyCachedAttributes.containsAll(attributes)))
				{
					// E.g. a wrapper built with {name} for {en}: asking {name} for {en, de} fails
					// at de.
					return false;
				}
			}
			return true;
		}
	}

	public CacheEntityWrapper merge(final EntityRecord entityRecord, final Set<String> attributes, final Set<String> languages)
	{
		if (entityRecord == null)
		{
			throw new IllegalStateException("Cannot cache null entities");
		}
		// Works on a copy of the cached values, so this wrapper's record is left as is, and the
		// new record's values are copied into it.
		Map<String, Object> values = new HashMap<>(cachedEntity.getValuesMap());
		ImmutabilityUtils.copyMapValues(entityRecord.getValuesMap(), values);
		// Type code and id come from the cached record; only the tenant is taken from the new one.
		EntityRecord newEntity = new EntityRecord(entityRecord.getTenant(), cachedEntity.getTypeCode(),
				cachedEntity.getHybrisId(), values);
		// If everything was already cached or the new load was full, coverage becomes everything.
		if (allCached || (attributes == null && languages == null))
		{
			return new CacheEntityWrapper(newEntity, true, null, null, null);
		}
		// Only languages loaded without attributes join the fully cached languages, and only
		// attributes loaded without languages join the fully cached attributes.
		Set<String> cachedLanguages = ImmutabilityUtils.unmodifiableMergedSets(fullyCachedLanguages,
				attributes == null ? languages : null);
		Set<String> cachedAttributes = ImmutabilityUtils.unmodifiableMergedSets(fullyCachedAttributes,
				languages == null ? attributes : null);
		SetMultimap<String, String> languageAttributes = null;
		if (attributes != null && languages != null)
		{
			languageAttributes = HashMultimap.create();
			for (String lang : languages)
			{
				languageAttributes.putAll(lang, attributes);
			}
		}
		if (cachedLanguageAttributes != null)
		{
			// merge the original ones from this instance
			if (languageAttributes == null)
			{
				languageAttributes = HashMultimap.create();
			}
			languageAttributes.putAll(cachedLanguageAttributes);
		}
		return new CacheEntityWrapper(newEntity, false, cachedAttributes, cachedLanguages, languageAttributes);
	}
}
