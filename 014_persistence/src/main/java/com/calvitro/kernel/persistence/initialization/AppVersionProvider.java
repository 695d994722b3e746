package com.calvitro.kernel.persistence.initialization;

import com.calvitro.kernel.api.AppVersion;

/**
 * Supplies the AppVersion the running application reports as current.
 */
public interface AppVersionProvider
{

	/**
	 * @return Returns the current {@link AppVersion}
	 */
	AppVersion getCurrentVersion();

}
