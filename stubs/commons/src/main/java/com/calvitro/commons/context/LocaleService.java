/*
 * Stand-in for com.calvitro.commons.context.LocaleService of the maker's commons library (not
 * available): the member the kernel calls, and the configured default locale.
 */
package com.calvitro.commons.context;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Gives the locale of the current thread, as Spring binds it for a web request, or else the
 * configured default locale.
 */
public class LocaleService
{
	private Locale defaultLocale;

	/**
	 * @return the locale bound to this thread, else the default locale; null when neither is set
	 */
	public Locale getCurrentLocale()
	{
		final LocaleContext context = LocaleContextHolder.getLocaleContext();
		final Locale locale = context == null ? null : context.getLocale();
		return locale != null ? locale : defaultLocale;
	}

	public void setDefaultLocale(final Locale defaultLocale)
	{
		this.defaultLocale = defaultLocale;
	}
}
