package com.calvitro.kernel.converter;

import java.math.BigInteger;

import org.springframework.core.convert.converter.Converter;

/**
 * Converter used for adapt between {@link BigInteger} and {@link String}
 */
public class BigIntegerToStringConverter implements Converter<BigInteger,String> {

    public String convert(BigInteger source) {
        // Plain base-10 digits with a leading minus, e.g. -1234; null stays null.
        return source != null ? source.toString() : null;
    }
}
