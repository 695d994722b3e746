/*
 * Chooses the locale used to access an attribute value. An explicit locale wins. For a localized
 * attribute given no locale, the current locale of the attached LocaleService is used. Without an
 * attached service a DetachedObjectException is thrown. The chosen locale is passed through the
 * persistence layer's getLanguage.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.google.common.base.Preconditions;
import com.calvitro.commons.context.LocaleService;
import com.calvitro.kernel.api.exceptions.DetachedObjectException;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.util.Locale;

public class LocalizableHandler
{
	private LocaleService localeService;

	/**
	 * @param attributeType
	 * @param locale
	 * @return locale for localizable handler
	 */
	public Locale getLocale(final Attribute attributeType, final Locale locale)
	{
		Preconditions.checkNotNull(attributeType);
		// Only a localized attribute with no locale needs the service. A non-localized attribute
		// passes its locale, even null, straight to getLanguage.
		if ((locale == null) && attributeType.getModifierInfo().isLocalized())
		{
			if (this.localeService == null)
			{
				throw new DetachedObjectException(
						"Managed object is detached. Please provide locale explicitly. ");
			}
			return getLanguage(this.localeService.getCurrentLocale());
		}
		return getLanguage(locale);
	}

	private Locale getLanguage(final Locale locale)
	{
		return com.calvitro.kernel.persistence.LocalizableHandler.getLanguage(locale);
	}

	/**
	 * @param localeService
	 */
	public void attach(final LocaleService localeService)
	{
		this.localeService = localeService;
	}

	public void detach()
	{
		localeService = null;
	}

}
