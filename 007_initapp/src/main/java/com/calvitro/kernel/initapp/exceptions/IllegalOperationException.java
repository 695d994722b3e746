/*
 * Unchecked exception carrying just a message; its constructor wraps no cause.
 */
package com.calvitro.kernel.initapp.exceptions;

public class IllegalOperationException extends RuntimeException {

	private static final long serialVersionUID = 330772942596802652L;

	public IllegalOperationException(final String message) {
		super(message);
	}
}
