package com.calvitro.kernel.converter;

import java.util.Date;

import org.joda.time.DateTime;
import org.springframework.core.convert.converter.Converter;

/**
 * Converter used to adapt between {@link java.lang.String} and {@link Date}
 */
public class StringToDateConverter extends DateConversionSupport implements Converter<String,Date> {

    public Date convert(String source) {
        // Must match the shared pattern exactly, offset and milliseconds included, or Joda throws
        // IllegalArgumentException.
        DateTime parsed = DATE_FORMAT.parseDateTime(source);
        return parsed.toDate();
    }
}
