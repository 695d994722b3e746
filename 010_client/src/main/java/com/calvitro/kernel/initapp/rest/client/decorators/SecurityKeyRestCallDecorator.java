/*
 * Decorates outgoing REST calls with a security key header when a key is set. decorate reads the
 * key through getSecurityKey, so subclasses can change where the key is stored.
 */
package com.calvitro.kernel.initapp.rest.client.decorators;

import com.calvitro.commons.client.RestCallBuilder;
import com.calvitro.commons.client.RestCallDecorator;

import org.apache.commons.lang.StringUtils;

public class SecurityKeyRestCallDecorator implements RestCallDecorator
{
	public static final String SECURITY_HEADER = "X-securityKey";

	private String securityKey;

	@Override
	public RestCallBuilder decorate(final RestCallBuilder builder)
	{
		// isNotBlank skips the header for a null, empty or whitespace-only key and returns the
		// builder unchanged.
		if (StringUtils.isNotBlank(getSecurityKey()))
		{
			return builder.header(SECURITY_HEADER, getSecurityKey());
		}
		return builder;
	}

	public void setSecurityKey(final String securityKey)
	{
		this.securityKey = securityKey;
	}

	public String getSecurityKey()
	{
		return securityKey;
	}
}
