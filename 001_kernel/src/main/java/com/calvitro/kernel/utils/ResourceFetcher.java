/*
 * Looks up Spring resources that match a location pattern and returns them as an array.
 */
package com.calvitro.kernel.utils;

import org.springframework.core.io.Resource;

public interface ResourceFetcher
{

	Resource[] fetchResources(final String locationPattern);
}
