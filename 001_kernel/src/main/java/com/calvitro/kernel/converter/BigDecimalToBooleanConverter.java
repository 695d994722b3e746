/*
 * Converts a BigDecimal to Boolean by its truncated integer part: null stays null, 0.7 becomes 0
 * and gives false, and 2 gives true.
 */
package com.calvitro.kernel.converter;

import java.math.BigDecimal;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.core.convert.converter.Converter;

public class BigDecimalToBooleanConverter implements Converter<BigDecimal,Boolean> {
    public Boolean convert(BigDecimal source) {
        return source != null ? BooleanUtils.toBoolean(source.intValue()) : null;
    }
}
