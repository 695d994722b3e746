/*
 * Shares one static Joda formatter between the date converters, with colon-separated milliseconds
 * and a zone offset; toString reports that formatter's description.
 */
package com.calvitro.kernel.converter;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class DateConversionSupport {

    protected static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss:SSS Z");

    public String toString() {
        return String.format("DateTimeFormatter %s", DATE_FORMAT.toString());
    }
}
