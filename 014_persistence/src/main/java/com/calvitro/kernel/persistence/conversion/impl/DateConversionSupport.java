/*
 * Gives subclasses one shared date-time pattern, so the converters that print and parse dates use
 * the same layout.
 */
package com.calvitro.kernel.persistence.conversion.impl;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Helper to share date time formats across classes
 *
 */
public abstract class DateConversionSupport {
	/**
	 * Milliseconds follow a colon, and Z writes or reads a numeric offset such as +0100.
	 */
	protected static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss:SSS Z");

	@Override
	public String toString() {
		return String.format("DateTimeFormatter %s", DATE_FORMAT.toString());
	}
}
