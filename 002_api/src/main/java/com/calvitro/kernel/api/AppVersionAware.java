package com.calvitro.kernel.api;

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
