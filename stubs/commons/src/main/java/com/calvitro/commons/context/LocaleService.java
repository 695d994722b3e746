/*
 * Stand-in for com.calvitro.commons.context.LocaleService of the maker's commons library (not
 * available): the member the kernel calls.
 */
package com.calvitro.commons.context;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Gives the locale of the current thread, as Spring binds it for a web request.
 */
public class LocaleService
{
	/**
	 * @return the locale bound to this thread; null when none is set
	 */
	public Locale getCurrentLocale()
	{
		final LocaleContext context = LocaleContextHolder.getLocaleContext();
		return context == null ? null : context.getLocale();
	}
}
