/*
 * Lets JGroups write its log through an SLF4J logger: each JGroups level goes to the SLF4J method
 * of the same name, with fatal going to error. Overloads with format arguments check the level
 * first and build the text only when it is enabled. The plain and throwable overloads pass
 * straight through and leave the level check to SLF4J.
 */
package com.calvitro.kernel.persistence.event;

import java.util.Arrays;

import org.jgroups.logging.Log;
import org.slf4j.Logger;

/**
 * JGroups {@link Log} that writes to an SLF4J logger. JGroups passes printf-style formats
 * ("%s"), so formatted messages are built with {@link String#format}; fatal goes to error. The
 * level belongs to the SLF4J backend: setLevel does nothing and getLevel reports the finest level
 * the backend has enabled.
 */
public class JGroupsCustomLog implements Log {

    private final Logger logger;

    public JGroupsCustomLog(Logger logger) {
        this.logger = logger;
    }

    @Override
    public boolean isFatalEnabled() {
        // SLF4J has no fatal level, so fatal is enabled whenever error is.
        return logger.isErrorEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public void fatal(String msg) {
        logger.error(msg);
    }

    @Override
    public void fatal(String msg, Object... args) {
        // Checked first so String.format does not run for a message that would be dropped.
        if (logger.isErrorEnabled()) {
            logger.error(format(msg, args));
        }
    }

    @Override
    public void fatal(String msg, Throwable throwable) {
        // Passed as the throwable argument so SLF4J logs its stack trace with the message.
        logger.error(msg, throwable);
    }

    @Override
    public void error(String msg) {
        logger.error(msg);
    }

    @Override
    public void error(String format, Object... args) {
        if (logger.isErrorEnabled()) {
            logger.error(format(format, args));
        }
    }

    @Override
    public void error(String msg, Throwable throwable) {
        logger.error(msg, throwable);
    }

    @Override
    public void warn(String msg) {
        logger.warn(msg);
    }

    @Override
    public void warn(String format, Object... args) {
        if (logger.isWarnEnabled()) {
            logger.warn(format(format, args));
        }
    }

    @Override
    public void warn(String msg, Throwable throwable) {
        logger.warn(msg, throwable);
    }

    @Override
    public void info(String msg) {
        logger.info(msg);
    }

    @Override
    public void info(String format, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(format(format, args));
        }
    }

    @Override
    public void debug(String msg) {
        logger.debug(msg);
    }

    @Override
    public void debug(String format, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(format(format, args));
        }
    }

    @Override
    public void debug(String msg, Throwable throwable) {
        logger.debug(msg, throwable);
    }

    @Override
    public void trace(Object msg) {
        if (logger.isTraceEnabled()) {
            // String.valueOf turns any object into text, and a null into "null".
            logger.trace(String.valueOf(msg));
        }
    }

    @Override
    public void trace(String msg) {
        logger.trace(msg);
    }

    @Override
    public void trace(String format, Object... args) {
        if (logger.isTraceEnabled()) {
            logger.trace(format(format, args));
        }
    }

    @Override
    public void trace(String msg, Throwable throwable) {
        logger.trace(msg, throwable);
    }

    @Override
    public void setLevel(String level) {
        // SLF4J has no API to change a level; it is configured in the logging backend.
    }

    @Override
    public String getLevel() {
        // Checked from finest to coarsest, so the first enabled level wins: with a backend at
        // info, trace and debug are off and "info" is returned.
        if (logger.isTraceEnabled()) {
            return "trace";
        }
        if (logger.isDebugEnabled()) {
            return "debug";
        }
        if (logger.isInfoEnabled()) {
            return "info";
        }
        if (logger.isWarnEnabled()) {
            return "warn";
        }
        if (logger.isErrorEnabled()) {
            return "error";
        }
        // Nothing is enabled, not even error.
        return "off";
    }

    private static String format(String format, Object... args) {
        // A mismatch such as "%d" with ["x"] throws IllegalFormatConversionException, a subclass
        // of IllegalArgumentException, and the result is "%d [x]".
        try {
            // For example, "joined %s" with ["n1"] gives "joined n1"; extra arguments are ignored,
            // so "hello" with ["a"] gives "hello".
            return String.format(format, args);
        } catch (IllegalArgumentException e) {
            // A message that is not a valid format string is logged as it came, with its arguments.
            return format + " " + Arrays.toString(args);
        }
    }
}
