/*
 * Maps an Integer to Boolean through BooleanUtils: zero gives false, any other value gives true,
 * and null gives false.
 */
package com.calvitro.kernel.converter;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.core.convert.converter.Converter;

public class IntegerToBooleanConverter implements Converter<Integer,Boolean> {
    public Boolean convert(Integer integer) {
        return BooleanUtils.toBoolean(integer);
    }
}
