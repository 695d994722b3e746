/*
 * Exception type for criteria that cannot be used, a subtype of SystemException whose four
 * constructors hand message and cause unchanged to the superclass.
 */
package com.calvitro.kernel.persistence.criteria;

import com.calvitro.kernel.api.exceptions.SystemException;

public class InvalidCriteriaException extends SystemException
{
	private static final long serialVersionUID = -1431965945645004161L;

	public InvalidCriteriaException()
	{
		super();
	}

	public InvalidCriteriaException(final String message, final Throwable cause)
	{
		super(message, cause);
	}

	public InvalidCriteriaException(final String message)
	{
		super(message);
	}

	public InvalidCriteriaException(final Throwable cause)
	{
		super(cause);
	}

}
