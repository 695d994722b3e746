/*
 * Renders a whole number as base-ten text and returns null for null input.
 */
package com.calvitro.kernel.persistence.conversion.impl;

import java.math.BigInteger;

import org.springframework.core.convert.converter.Converter;

/**
 * Convert {@link java.math.BigInteger} to {@link java.lang.String}
 */
public class BigIntegerToStringConverter implements Converter<BigInteger, String> {
	@Override
	public String convert(BigInteger source) {
		// Negative values keep their leading minus sign, so -42 becomes "-42".
		return source != null ? source.toString() : null;
	}
}
