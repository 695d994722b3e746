/*
 * Carries a validation failure, optionally with the constraint violations found on a
 * ManagedObject; only the message-and-set constructor fills that set.
 */
package com.calvitro.kernel.api.exceptions;

import com.calvitro.kernel.api.ManagedObject;

import java.util.Set;

import javax.validation.ConstraintViolation;

public class ValidationException extends SystemException
{

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null for every constructor except the message-and-set one, so callers of
	 * getConstraintViolations must handle null.
	 */
	private final Set<ConstraintViolation<ManagedObject>> constraintViolations;

	public ValidationException()
	{
		constraintViolations = null;
	}

	public ValidationException(final String s)
	{
		super(s);
		constraintViolations = null;
	}

	public ValidationException(final Throwable cause)
	{
		super(cause);
		constraintViolations = null;
	}

	public ValidationException(String message, Throwable cause)
	{
		super(message, cause);
		constraintViolations = null;
	}

	/**
	 * Keeps the given set itself rather than a copy, so later changes to it show through the
	 * getter.
	 */
	public ValidationException(final String message, Set<ConstraintViolation<ManagedObject>> constraintViolations)
	{
		super(message);
		this.constraintViolations = constraintViolations;
	}

	public Set<ConstraintViolation<ManagedObject>> getConstraintViolations()
	{
		return constraintViolations;
	}
}
