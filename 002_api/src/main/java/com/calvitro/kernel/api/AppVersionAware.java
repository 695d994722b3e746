package com.calvitro.kernel.api;

import com.calvitro.kernel.api.AppVersion;

/**
 * Interface useful for components associated with specific application version
 */
public interface AppVersionAware
{

	/**
	 * @return the version of the application
	 */
	AppVersion getAppVersion();

}
