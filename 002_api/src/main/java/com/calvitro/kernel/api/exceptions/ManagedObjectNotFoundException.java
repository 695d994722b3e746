package com.calvitro.kernel.api.exceptions;

import com.calvitro.kernel.api.HybrisId;

/**
 * Thrown when a ComplexType or ManagedObject cannot be found.
 * 
 */
public class ManagedObjectNotFoundException extends ServiceException
{

	/** auto-generated serialVersionUID */
	private static final long serialVersionUID = 1L;

	public ManagedObjectNotFoundException()
	{
		super();
	}

	/**
	 * The id describes which Managed Object was not found.
	 */
	public ManagedObjectNotFoundException(HybrisId id)
	{
		// String concatenation turns a null id into "ObjectId: null" rather than throwing.
		super("ObjectId: " + id);
	}
	
	/**
	 * @param message
	 * @param cause
	 */
	public ManagedObjectNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public ManagedObjectNotFoundException(String message)
	{
		super(message);
	}

	/**
	 * @param cause
	 */
	public ManagedObjectNotFoundException(Throwable cause)
	{
		super(cause);
	}
}
