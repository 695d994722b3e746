/*
 * Fetches attribute values of a stored entity from the PersistenceService on demand and merges
 * them into an AttributesHolder. attach sets the service and detach clears it. The per-attribute
 * loads and loadAllAttributes read only when the holder has an id and the value is not already
 * present. Localized attributes are read for a single language, plain ones by name, and
 * loadAllAttributes batches every missing name into one read. Properties are read as the PROPERTY
 * attribute and merged into the holder as a map.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LazyLoadHandler
{
	/**
	 * Null while detached; lazyLoadAttribute and lazyLoadLocalizedAttribute then read nothing.
	 */
	private PersistenceService persistenceService;

	/**
	 * @param type
	 * @param attributesHolder
	 */
	public void loadAttribute(final Attribute type, final Locale locale, final AttributesHolder attributesHolder)
	{
		// Localized values need a language for the read, so they take a separate path.
		if (type.getModifierInfo().isLocalized())
		{
			lazyLoadLocalizedAttribute(type, locale, attributesHolder);
		}
		else
		{
			lazyLoadAttribute(type, attributesHolder);
		}
	}

	/**
	 * @param persistenceService
	 */
	public void attach(final PersistenceService persistenceService)
	{
		this.persistenceService = persistenceService;
	}

	public void detach()
	{
		this.persistenceService = null;
	}

	private void lazyLoadAttribute(final Attribute type, final AttributesHolder attributesHolder)
	{
		final HybrisId id = attributesHolder.getId();

		// Nothing is read when detached, when the holder has no id, or when the attribute is
		// already in the holder.
		if ((this.persistenceService != null) && (id != null) && !attributesHolder.contains(type.getName()))
		{
			// A null languages argument is passed because the attribute is not localized.
			final EntityRecord record = this.persistenceService.read(id, Collections.singleton(type.getName()), null);
			attributesHolder.mergeAttributes(record);
		}
	}

	private void lazyLoadLocalizedAttribute(final Attribute type, final Locale locale, final AttributesHolder attributesHolder)
	{
		final String attributeName = type.getName();
		final HybrisId id = attributesHolder.getId();
		// A localized value is held as a map from Locale to value.
		final Map<Locale, Object> values = (Map) attributesHolder.getAttribute(type);

		// With a null locale this reads whenever the handler is attached and an id exists.
		// Otherwise it reads only when the locale has no entry yet.
		if ((this.persistenceService != null) && (id != null) && ((values == null) || (locale == null) || !values.containsKey(locale)))
		{
			// Only the language is requested; Locale.GERMANY asks for "de". A null locale passes
			// null languages.
			final Set<String> languages = (locale == null) ? null : Collections.singleton(locale.getLanguage());
			final EntityRecord record = this.persistenceService.read(id, Collections.singleton(attributeName), languages);
			attributesHolder.mergeAttributes(record);
		}
	}

	/**
	 * @param letype
	 * @param attributesHolder
	 */

	public void loadAllAttributes(final ManagedObjectType letype, final AttributesHolder attributesHolder)
	{
		final HybrisId id = attributesHolder.getId();

		// Without an id the object was never stored, so there is nothing to read.
		if ((id != null))
		{
			final Collection<Attribute> attributes = letype.getAttributes();
			final Set<String> toLoad = new HashSet<>();

			for (final Attribute att : attributes)
			{
				if (!attributesHolder.contains(att.getName()))
				{
					toLoad.add(att.getName());
				}
			}
			// The read is skipped when the holder already contains every attribute of the type.
			if (!toLoad.isEmpty())
			{
				final EntityRecord record = this.persistenceService.read(id, toLoad, null);
				attributesHolder.mergeAttributes(record);
			}
		}
	}

	public void loadProperties(final AttributesHolder attributesHolder)
	{
		final HybrisId id = attributesHolder.getId();
		// Properties are read once: after PROPERTY is in the holder, later calls do nothing.
		if (id != null && !attributesHolder.contains(PropertyAware.PROPERTY.name()))
		{
			final EntityRecord record = this.persistenceService.read(id, Collections.singleton(PropertyAware.PROPERTY.name()),
					null);
			// A null record leaves the holder unchanged.
			if (record != null)
			{
				final Map<String, ? extends Serializable> properties = (Map) record
						.getAttribute(PropertyAware.PROPERTY.name());
				attributesHolder.mergeProperties(properties);
			}
		}
	}

	public void loadProperty(final Attribute attributeType, final Locale locale, final AttributesHolder attributesHolder)
	{
		// The attribute and locale are used only for this null check; all properties are loaded
		// together.
		if (attributeType != null)
		{
			loadProperties(attributesHolder);
		}
	}

	public void loadAllProperties(final ManagedObjectType managedObjectType, final AttributesHolder attributesHolder)
	{
		// Types that are not property aware load nothing.
		if (null != managedObjectType && managedObjectType.isPropertyAware())
		{
			loadProperties(attributesHolder);
		}
	}

}
