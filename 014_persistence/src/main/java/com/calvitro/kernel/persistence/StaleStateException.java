package com.calvitro.kernel.persistence;

import com.calvitro.kernel.api.exceptions.SystemException;

/**
 * Indicates that an UPDATE statement has been executed and the update could not be
 * applied because the row version in the underlying table has been changed in the
 * meantime. This could be happen due to updating of the same entity but also indirectly
 * by updating relations attached to that entity causing tables to update their row
 * versions.
 * <p>
 * For most of the cases it is safe enough to retry the update operation and apply the
 * changes to the target table thus {@link StaleStateException} is not fatal error, but a
 * signal that transaction should be rollbacked and restarted.
 * 
 */
public class StaleStateException extends SystemException
{
	/**
	 * Every constructor passes its arguments unchanged to SystemException. Callers that restart
	 * the transaction should catch this exact type.
	 */
	private static final long serialVersionUID = 1L;

	public StaleStateException()
	{
		super();
	}

	public StaleStateException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public StaleStateException(String message)
	{
		super(message);
	}

	public StaleStateException(Throwable cause)
	{
		super(cause);
	}
}
