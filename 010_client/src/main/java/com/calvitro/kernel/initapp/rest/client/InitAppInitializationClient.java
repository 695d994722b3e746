/*
 * Client for the init-app initialization endpoints. Each method builds a body or path, sends it
 * through the injected GenericRestClient, and on a RestResponseException hands unwrap the
 * exception types that endpoint may report. Tenant sets travel as a ListOfTenantsDto and remote
 * imports as a ResourceURL. File uploads go as multipart forms, and flag queries read a text body
 * that is parsed with Boolean.valueOf.
 */
package com.calvitro.kernel.initapp.rest.client;

import com.google.common.base.Preconditions;
import com.calvitro.commons.client.RestResponseException;
import com.calvitro.kernel.initapp.api.InitializationFacade;
import com.calvitro.kernel.initapp.dtos.ListOfTenantsDto;
import com.calvitro.kernel.initapp.dtos.ResourceURL;
import com.calvitro.kernel.initapp.exceptions.IllegalOperationException;
import com.calvitro.kernel.initapp.exceptions.ImportResourceFailedException;
import com.calvitro.kernel.initapp.exceptions.InternalServerException;
import com.calvitro.kernel.initapp.exceptions.SystemNotInitializedException;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Set;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;

public class InitAppInitializationClient extends AbstractInitAppClient implements InitializationFacade
{

	/**
	 * MessageFormat patterns where {0} is replaced by the tenant name.
	 */
	private static final String INITIALIZE_SCHEMA_URI = "/initializeSchema/tenant/{0}";
	private static final String LOAD_PROJECT_DATA_URI = "/loadProjectData/tenant/{0}";

	public InitAppInitializationClient(final String applicationName)
	{
		super(applicationName);
	}

	@Override
	public void initializeSystem()
	{
		try
		{
		// The call asks for a plain-text reply read as a String, and the method ignores that
		// reply.
		getClient().call("/initializeSystem").accept("text/plain").post(String.class);
		}
		catch (RestResponseException e)
		{
			e.unwrap(IllegalOperationException.class, InternalServerException.class);
		}
	}

	@Override
	public boolean isUpToDate()
	{
		try
		{
			// Boolean.valueOf yields true only for the text true in any letter case; any other
			// body, null included, gives false.
			return Boolean.valueOf(getClient().call("/isUpToDate").get(String.class).getResult());
		}
		catch (RestResponseException e)
		{
			// unwrap's result takes the method's return type, so the same call fits methods with
			// and without a return value.
			return  e.unwrap(InternalServerException.class);
		}
	}

	@Override
	public boolean isBlocked()
	{
		try
		{
			return Boolean.valueOf(getClient().call("/isBlocked").get(String.class).getResult());
		}
		catch (RestResponseException e)
		{
			return  e.unwrap(InternalServerException.class);
		}
	}

	@Override
	public void createTenants(final Set<String> tenants)
	{
		try
		{
			ListOfTenantsDto tenantsDto = new ListOfTenantsDto();
			tenantsDto.setTenants(tenants);
			// The server decides what to do with the tenant set; the client sends it as is.
			getClient().call("/createTenants").post(tenantsDto);
		}
		catch (RestResponseException e)
		{
			e.unwrap(SystemNotInitializedException.class, IllegalArgumentException.class, InternalServerException.class,
					IllegalStateException.class);
		}
	}

	@Override
	public void removeTenants(final Set<String> tenants)
	{
		try
		{
			ListOfTenantsDto tenantsDto = new ListOfTenantsDto();
			tenantsDto.setTenants(tenants);
			getClient().call("/removeTenants").post(tenantsDto);
		}
		catch (RestResponseException e)
		{
			// The same exception types as createTenants, a 500 included.
			e.unwrap(SystemNotInitializedException.class, IllegalArgumentException.class, IllegalStateException.class,
					InternalServerException.class);
		}
	}

	@Override
	public Set<String> getInitializedTenants()
	{
		try
		{
			// The server's tenant list comes back unwrapped from its ListOfTenantsDto.
			return getClient().call("/getInitializedTenants").get(ListOfTenantsDto.class).getResult().getTenants();
		}
		catch (RestResponseException e)
		{
			return e.unwrap(SystemNotInitializedException.class, InternalServerException.class);
		}
	}

	@Deprecated
	@Override
	public void initialDataForTenants(final Set<String> tenants)
	{
		try
		{
			ListOfTenantsDto tenantsDto = new ListOfTenantsDto();
			tenantsDto.setTenants(tenants);
			getClient().call("/initialDataForTenants").post(tenantsDto);
		}
		catch (RestResponseException e)
		{
			e.unwrap(SystemNotInitializedException.class, IllegalArgumentException.class, IllegalStateException.class,
					InternalServerException.class);
		}
	}

	@Override
	public void importResource(final String tenant, final String url, final boolean incremental, final boolean ignoreErrors)
	{
		try
		{
			// Tenant, URL and both flags travel together in one ResourceURL body.
			ResourceURL resourceURL = new ResourceURL();
			resourceURL.setTenant(tenant);
			resourceURL.setUrl(url);
			resourceURL.setIncremental(incremental);
			resourceURL.setIgnoreErrors(ignoreErrors);

			getClient().call("/importResource").post(resourceURL);
		}
		catch (RestResponseException e)
		{
			e.unwrap(SystemNotInitializedException.class, ImportResourceFailedException.class, InternalServerException.class);
		}
	}

	@Override
	public void importResourceAsync(final String tenant, final String url, final boolean incremental, final boolean ignoreErrors)
	{
		try
		{
			ResourceURL resourceURL = new ResourceURL();
			resourceURL.setTenant(tenant);
			resourceURL.setUrl(url);
			resourceURL.setIncremental(incremental);
			resourceURL.setIgnoreErrors(ignoreErrors);

			// Same body as importResource; only the path differs, selecting the async endpoint.
			getClient().call("/async/importResource").post(resourceURL);
		}
		catch (RestResponseException e)
		{
			e.unwrap(SystemNotInitializedException.class, ImportResourceFailedException.class, InternalServerException.class);
		}
	}

	@Override
	public void importFile(final String tenant, final InputStream inputStream, final boolean incremental,
			final boolean ignoreErrors)
	{
		try
		{
			// Form fields are strings, so both flags are sent as the text true or false.
			final FormDataMultiPart formDataMultiPart = new FormDataMultiPart();
			formDataMultiPart.field("tenant", tenant);
			// The stream goes in as the file part with a binary content type; this method neither
			// reads nor closes it.
			formDataMultiPart.bodyPart(new FormDataBodyPart("file", inputStream, MediaType.APPLICATION_OCTET_STREAM_TYPE));
			formDataMultiPart.field("incremental", Boolean.toString(incremental));
			formDataMultiPart.field("ignoreErrors", Boolean.toString(ignoreErrors));

			// The content type must be set to multipart form data so the form is sent as
			// multipart.
			getClient().call("/importFile").type(MediaType.MULTIPART_FORM_DATA_TYPE).post(formDataMultiPart);
		}
		catch (RestResponseException e)
		{
			e.unwrap(SystemNotInitializedException.class, ImportResourceFailedException.class, InternalServerException.class);
		}
	}

	@Override
	public void initializeSchema(final String tenant)
	{
		// isNotEmpty rejects null and an empty string before any request is made, with an
		// IllegalArgumentException. A blank name such as a single space passes.
		Preconditions.checkArgument(StringUtils.isNotEmpty(tenant), "Tenant name have to be provided but was null.");
		try
		{
			// The request has no body, since the tenant is carried in the path.
			getClient().call(getInitializeSchemaUriForTenant(tenant)).post();
		}
		catch (RestResponseException e)
		{
			e.unwrap(SystemNotInitializedException.class, InternalServerException.class);
		}

	}

	@Override
	public void loadProjectData(final String tenant)
	{
		// Same check as initializeSchema: null or an empty name fails before any request.
		Preconditions.checkArgument(StringUtils.isNotEmpty(tenant), "Tenant name has to be provided but was null.");
		try
		{
			getClient().call(getLoadProjectDataUriForTenant(tenant)).post();
		}
		catch (RestResponseException e)
		{
			e.unwrap(SystemNotInitializedException.class, InternalServerException.class);
		}
	}

	private String getInitializeSchemaUriForTenant(final String tenant)
	{
		// For tenant acme this yields /initializeSchema/tenant/acme.
		return MessageFormat.format(INITIALIZE_SCHEMA_URI, tenant);
	}

	private String getLoadProjectDataUriForTenant(final String tenant)
	{
		// For tenant acme this yields /loadProjectData/tenant/acme.
		return MessageFormat.format(LOAD_PROJECT_DATA_URI, tenant);
	}
}
