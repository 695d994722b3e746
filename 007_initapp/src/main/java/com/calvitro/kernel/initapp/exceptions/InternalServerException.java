/*
 * Unchecked, message-only exception that propagates without throws clauses on the methods it
 * passes.
 */
package com.calvitro.kernel.initapp.exceptions;

public class InternalServerException extends RuntimeException {

	private static final long serialVersionUID = -8195388569815274904L;

	public InternalServerException(final String message) {
		super(message);
	}

}
