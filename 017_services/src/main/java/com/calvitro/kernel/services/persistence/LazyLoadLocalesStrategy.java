/*
 * Supplies a set of language strings for lazy loading of localized values.
 */
package com.calvitro.kernel.services.persistence;

import java.util.Set;

public interface LazyLoadLocalesStrategy
{

	Set<String> getLanguages();
}
