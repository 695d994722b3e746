/*
 * Maps a decimal to true when its integer part is nonzero, and passes null through as null.
 */
package com.calvitro.kernel.persistence.conversion.impl;

import java.math.BigDecimal;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.core.convert.converter.Converter;

/**
 * Convert {@link java.math.BigDecimal} to {@link Boolean}.
 */
public class BigDecimalToBooleanConverter implements Converter<BigDecimal, Boolean> {
    @Override
    public Boolean convert(BigDecimal source) {
        // intValue drops the fraction before the zero test, so 0.7 gives false and 2.5 gives true.
        return source != null ? BooleanUtils.toBoolean(source.intValue()) : null;
    }
}
