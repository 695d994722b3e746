package com.calvitro.kernel.converter;

import java.math.BigDecimal;

import org.springframework.core.convert.converter.Converter;

/**
 * Converter used for adapt between {@link BigDecimal} and {@link java.lang.String}
 */
public class BigDecimalToStringConverter implements Converter<BigDecimal,String> {

    public String convert(BigDecimal source) {
        // May use exponent notation, e.g. 1E+3 stays 1E+3; null stays null.
        return source != null ? source.toString() : null;
    }
}
