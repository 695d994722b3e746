/*
 * Client for the init-app migration endpoints: it checks migration state, expands, migrates,
 * cleans and updates the schema, and fetches the expand and clean scripts as text. Every method
 * passes the same three exception types to unwrap: IllegalOperationException,
 * SystemNotInitializedException and InternalServerException. Commands are bodiless POSTs and
 * queries are GETs read as a String.
 */
package com.calvitro.kernel.initapp.rest.client;

import com.calvitro.commons.client.RestResponseException;
import com.calvitro.kernel.initapp.api.MigrationFacade;
import com.calvitro.kernel.initapp.exceptions.IllegalOperationException;
import com.calvitro.kernel.initapp.exceptions.InternalServerException;
import com.calvitro.kernel.initapp.exceptions.SystemNotInitializedException;

public class InitAppMigrationClient extends AbstractInitAppClient implements MigrationFacade
{

	public InitAppMigrationClient(final String applicationName)
	{
		super(applicationName);
	}

	@Override
	public boolean isMigrationRunning()
	{
		try
		{
			// The reply is text; only true in any letter case counts as a running migration.
			return Boolean.valueOf(getClient().call("/isMigrationRunning").get(String.class).getResult());
		}
		catch (RestResponseException e)
		{
			return e.unwrap(IllegalOperationException.class, SystemNotInitializedException.class, InternalServerException.class);
		}
	}

	@Override
	public void expandSchema()
	{
		try
		{
			// A bodiless POST; the whole operation is named by the path.
			getClient().call("/expandSchema").post();
		}
		catch (RestResponseException e)
		{
			e.unwrap(IllegalOperationException.class, SystemNotInitializedException.class, InternalServerException.class);
		}
	}

	@Override
	public String getExpandSchemaScript()
	{
		try
		{
			// The script is returned exactly as the response body text.
			return getClient().call("/expandSchemaScript").get(String.class).getResult();
		}
		catch (RestResponseException e)
		{
			return e.unwrap(IllegalOperationException.class, SystemNotInitializedException.class, InternalServerException.class);
		}
	}

	@Override
	public void migrateData()
	{
		try
		{
			getClient().call("/migrateData").post();
		}
		catch (RestResponseException e)
		{
			e.unwrap(IllegalOperationException.class, SystemNotInitializedException.class, InternalServerException.class);
		}
	}

	@Override
	public void cleanSchema()
	{
		try
		{
			getClient().call("/cleanSchema").post();
		}
		catch (RestResponseException e)
		{
			e.unwrap(IllegalOperationException.class, SystemNotInitializedException.class, InternalServerException.class);
		}
	}

	@Override
	public String getCleanSchemaScript()
	{
		try
		{
			// Same as getExpandSchemaScript, but for the clean step.
			return getClient().call("/cleanSchemaScript").get(String.class).getResult();
		}
		catch (RestResponseException e)
		{
			return e.unwrap(IllegalOperationException.class, SystemNotInitializedException.class, InternalServerException.class);
		}
	}

	@Override
	public void update()
	{
		try
		{
			// The method is named update, but the path it posts to is /updateSchema.
			getClient().call("/updateSchema").post();
		}
		catch (RestResponseException e)
		{
			e.unwrap(IllegalOperationException.class, SystemNotInitializedException.class, InternalServerException.class);
		}
	}
}
