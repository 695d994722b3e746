package com.calvitro.kernel.persistence.conversion.impl;

import java.util.Date;

import org.springframework.core.convert.converter.Converter;

/**
 * Convert a millisecond {@link Long} to a {@link Date}.
 */
public class LongToDateConverter implements Converter<Long, Date> {
    @Override
    public Date convert(Long source) {
        // Milliseconds since the epoch; the source is unboxed, so null fails.
        return new Date(source);
    }
}
