/*
 * Holds the security key per thread, so the inherited decorate adds the key that the calling
 * thread set.
 */
package com.calvitro.kernel.initapp.rest.client.decorators;

public class PlatformSecurityKeyRestCallDecorator extends SecurityKeyRestCallDecorator
{
	/**
	 * A thread that never set a key reads null, so its calls carry no header.
	 */
	private final ThreadLocal<String> securityKey = new ThreadLocal<>();

	@Override
	public void setSecurityKey(final String securityKey)
	{
		this.securityKey.set(securityKey);
	}

	@Override
	public String getSecurityKey()
	{
		return securityKey.get();
	}
}
