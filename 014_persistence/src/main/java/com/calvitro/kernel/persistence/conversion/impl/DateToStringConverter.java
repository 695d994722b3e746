package com.calvitro.kernel.persistence.conversion.impl;

import java.util.Date;

import org.springframework.core.convert.converter.Converter;

/**
 * Display a {@link Date} as a {@link String} in a fixed format.
 *
 */
public class DateToStringConverter extends DateConversionSupport implements Converter<Date, String> {
	@Override
	public String convert(Date source) {
		final StringBuffer stringBuffer = new StringBuffer();
		// The source must not be null. The text is written in the formatter's default time zone
		// with its offset.
		DATE_FORMAT.printTo(stringBuffer, source.getTime());
		return stringBuffer.toString();
	}

}
