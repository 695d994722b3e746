/*
 * Base for the init-app REST clients: it keeps the endpoint name from construction and sets it on
 * whatever GenericRestClient is injected later.
 */
package com.calvitro.kernel.initapp.rest.client;

import com.calvitro.commons.client.GenericRestClient;

public abstract class AbstractInitAppClient
{
	private final String endPointName;
	private GenericRestClient client;

	public AbstractInitAppClient(final String applicationName)
	{
		this.endPointName = applicationName;
	}

	public void setClient(final GenericRestClient client)
	{
		this.client = client;
		// setClient must run before any subclass call, because getClient returns this field
		// unchanged.
		this.client.setEndpointName(endPointName);
	}

	protected GenericRestClient getClient()
	{
		return client;
	}
}
