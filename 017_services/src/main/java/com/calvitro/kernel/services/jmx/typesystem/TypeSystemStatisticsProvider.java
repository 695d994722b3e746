package com.calvitro.kernel.services.jmx.typesystem;

import java.util.Set;

/**
 * Exposes TypeSystem related statistics in JMX friendly way. Provides basic information about parameters names and
 * access to their values.
 */
public interface TypeSystemStatisticsProvider
{
	/**
	 * Returns names of available parameters
	 */
	Set<String> getParameterNames();

	/**
	 * Returns value of requested parameter name.
	 */
	String getParameter(String name);

}
