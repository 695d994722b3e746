/*
 * Renders a decimal as text and returns null for null input.
 */
package com.calvitro.kernel.persistence.conversion.impl;

import java.math.BigDecimal;

import org.springframework.core.convert.converter.Converter;

/**
 * Convert {@link BigDecimal} to {@link String}
 */
public class BigDecimalToStringConverter implements Converter<BigDecimal, String> {
	@Override
	public String convert(BigDecimal source) {
		// toString may use exponent notation: a value with unscaled 1 and scale -3 prints as 1E+3.
		return source != null ? source.toString() : null;
	}
}
