/*
 * Tells the lazy-loading logic which locale languages to load: only the language of the
 * LocaleService's current locale.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.commons.context.LocaleService;
import com.calvitro.kernel.services.persistence.LazyLoadLocalesStrategy;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.springframework.beans.factory.annotation.Required;

public class DefaultLocaleLoadStrategy implements LazyLoadLocalesStrategy
{

	private LocaleService localeService;

	@Override
	public Set<String> getLanguages()
	{
		final Locale currentLocale = localeService.getCurrentLocale();
		if (currentLocale != null)
		{
			return Collections.singleton(currentLocale.getLanguage());
		}
		// Returns null, not an empty set, when the current locale is null.
		return null;
	}

	/**
	 * @param localeService the localeService to set
	 */
	@Required
	public void setLocaleService(LocaleService localeService)
	{
		this.localeService = localeService;
	}

}
