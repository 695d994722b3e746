/*
 * Turns an integer flag into a Boolean: zero gives false, and any other value, such as -1 or 2,
 * gives true.
 */
package com.calvitro.kernel.persistence.conversion.impl;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.core.convert.converter.Converter;

/**
 * Convert an int to Boolean.
 */
public class IntegerToBooleanConverter implements Converter<Integer, Boolean> {
    @Override
    public Boolean convert(Integer integer) {
        return BooleanUtils.toBoolean(integer);
    }
}
