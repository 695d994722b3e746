/*
 * Static helper that wraps each identifier of a delimited list in an identifier quote.
 */
package com.calvitro.kernel.engine.jdbc.util;

public final class EscapeUtils
{
	private EscapeUtils()
	{

	}

	/**
	 * Escapes a list of identifier names separated with a delimiter.
	 */
	public static String escapeList(final String list, final String delimiter, final String idDelimiter)
	{
		if (list == null)
		{
			return null;
		}
		// The backslash makes the delimiter's first character literal in the regex; e.g. "a,b"
		// with "," and "`" yields `a`,`b`.
		final String[] splitted = list.split("\\" + delimiter);
		StringBuilder result = new StringBuilder();
		for (final String identifier : splitted)
		{
			if (result.length() > 0)
			{
				result.append(delimiter);
			}
			result.append(idDelimiter);
			result.append(identifier);
			result.append(idDelimiter);
		}
		return result.toString();
	}
}
