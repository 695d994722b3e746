/*
 * Sends aggregation recalculation requests to the init-app service. Class names are wrapped in a
 * ListOfClassNamesDto and posted, either globally or for one tenant. Any RestResponseException is
 * passed to unwrap with InternalServerException as the single expected type.
 */
package com.calvitro.kernel.initapp.rest.client;

import com.calvitro.commons.client.RestResponseException;
import com.calvitro.kernel.initapp.api.AggregationFacade;
import com.calvitro.kernel.initapp.dtos.ListOfClassNamesDto;
import com.calvitro.kernel.initapp.exceptions.InternalServerException;

import java.util.Set;

public class InitAppAggregationClient extends AbstractInitAppClient implements AggregationFacade
{

	public InitAppAggregationClient(final String applicationName)
	{
		super(applicationName);
	}

	@Override
	public void recalculateAggregations(final Set<String> classNames)
	{
		try
		{
			// The set is sent as the body's only content, so an empty set still produces a
			// request.
			ListOfClassNamesDto classNamesDto = new ListOfClassNamesDto();
			classNamesDto.setClassNames(classNames);
			getClient().call("/recalculateAggregations").post(classNamesDto);
		}
		catch (RestResponseException e)
		{
			e.unwrap(InternalServerException.class);
		}
	}

	@Override
	public void recalculateAggregationsForTenant(final String tenant, final Set<String> classNames)
	{
		try
		{
			ListOfClassNamesDto classNamesDto = new ListOfClassNamesDto();
			classNamesDto.setClassNames(classNames);
			// The tenant is passed as the argument for the %s placeholder, so tenant acme targets
			// /recalculateAggregations/tenant/acme.
			getClient().call("/recalculateAggregations/tenant/%s",  new Object[]{tenant}).post(classNamesDto);
		}
		catch (RestResponseException e)
		{
			e.unwrap(InternalServerException.class);
		}
	}
}
