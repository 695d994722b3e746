package com.calvitro.kernel.converter;

import java.util.Date;

import org.springframework.core.convert.converter.Converter;

/**
 * Converter used to adapt between {@link Date} and {@link String}
 */
public class DateToStringConverter extends DateConversionSupport implements Converter<Date,String> {

    public String convert(Date source) {
        StringBuffer stringBuffer = new StringBuffer();
        // Prints in the formatter's default zone with its offset; a null source throws
        // NullPointerException here.
        DATE_FORMAT.printTo(stringBuffer,source.getTime());
        return stringBuffer.toString();
    }
}
