/*
 * Logs, at trace level, one message listing each import entity's type code and payload on its own
 * tab-indented line. Nothing is built unless trace is enabled.
 */
package com.calvitro.kernel.persistence.importing.streaming;

import java.util.Map;

import org.slf4j.Logger;

public final class ImportEntityUtils
{
	public static void dumpImportEntity(final Logger logger, final String logMessageMask,
			final Iterable<ImportEntity<Map<String, Object>>> entities)
	{
		if (null != entities && null != logger && logger.isTraceEnabled())
		{
			final StringBuilder resultBuilder = new StringBuilder();
			for (final ImportEntity<Map<String, Object>> entity : entities)
			{
				resultBuilder.append(String.format("%n\t%s[%s]", entity.getTypeCode(), entity.getPayload()));
			}
			// The mask receives the whole list as one argument.
			logger.trace(logMessageMask, resultBuilder.toString());
		}
	}
}
