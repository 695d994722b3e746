/*
 * RuntimeException subclass holding only a message string, with no cause or extra state.
 */
package com.calvitro.kernel.initapp.exceptions;

public class SystemNotInitializedException extends RuntimeException {

	private static final long serialVersionUID = 7218081245493446838L;

	public SystemNotInitializedException(final String message)
	{
		super(message);
	}
}
