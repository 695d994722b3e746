/*
 * Parses text written in the shared date-time pattern back into a Date.
 */
package com.calvitro.kernel.persistence.conversion.impl;

import java.util.Date;

import org.joda.time.DateTime;
import org.springframework.core.convert.converter.Converter;

/**
 * Convert a {@link String} to a {@link Date}.
 */
public class StringToDateConverter extends DateConversionSupport implements Converter<String, Date> {

	@Override
	public Date convert(final String source) {
		// Joda throws IllegalArgumentException unless the text matches the whole pattern,
		// including the offset.
		final DateTime parsed = DATE_FORMAT.parseDateTime(source);
		// The parsed offset fixes the instant, which toDate keeps.
		return parsed.toDate();
	}

}
