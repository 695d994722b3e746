/*
 * Reduces a non-null locale to a new Locale built from its language alone, so en_GB becomes en,
 * since Locale getters never return null; a null input returns null.
 */
package com.calvitro.kernel.persistence;

import java.util.Locale;

/**
 * Handles Localizable content type.
 */
public final class LocalizableHandler {
    
    private LocalizableHandler() {
    }
    
    /**
     * Changes locale from e.g. "en_UK" to "en".
     */
    public static Locale getLanguage(final Locale locale) {
        if (null == locale) {
            return null;
        }
        
        if (null != locale.getLanguage() && (null != locale.getCountry() || null != locale.getVariant())) {
            return new Locale(locale.getLanguage());
        }
        
        return locale;
    }
}
