/*
 * Turns epoch milliseconds into a Date; the Long is unboxed, so it must not be null.
 */
package com.calvitro.kernel.converter;

import java.util.Date;

import org.springframework.core.convert.converter.Converter;

public class LongToDateConverter implements Converter<Long,Date> {
    @Override
    public Date convert(Long source) {
        return new Date(source);
    }
}
