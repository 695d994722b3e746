/*
 * Renders a SQL fragment, wrapping identifiers in the given delimiter string.
 */
package com.calvitro.kernel.engine.jdbc.query;

public interface DelimiterBuilder {

	CharSequence build(final String delimiter);
}
