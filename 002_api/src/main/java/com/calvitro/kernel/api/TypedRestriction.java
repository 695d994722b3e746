/*
 * Wraps a raw restriction to tag it with the managed type it applies to; each accessor delegates
 * to the wrapped restriction, and getAttribute and getValue alias the left and right values.
 */
package com.calvitro.kernel.api;

import java.util.Locale;

public class TypedRestriction<MANAGED extends ManagedObject> implements Restriction {
	private static final long serialVersionUID = -4100849521490717128L;

	private final Restriction restriction;

	public TypedRestriction(final Restriction restriction) {
		this.restriction = restriction;
	}

	@Override
	public String getLeftValue() {
		return restriction.getLeftValue();
	}

	@Override
	public Operator getOperator() {
		return restriction.getOperator();
	}

	@Override
	public Object getRightValue() {
		return restriction.getRightValue();
	}

	@Override
	public String getAttribute() {
		return getLeftValue();
	}

	@Override
	public Object getValue() {
		return getRightValue();
	}

	@Override
	public Locale getLocale() {
		return restriction.getLocale();
	}

	@Override
	public boolean isValueAnAttribute() {
		// This is the same as the wrapped restriction.
		return restriction.isValueAnAttribute();
	}

	@Override
	public String toString() {
		return "[restriction=" + restriction + "]";
	}

	/**
	 * Always false, whatever is wrapped, so Restrictions.not negates it as a simple restriction
	 * instead of building a NOT compound expression.
	 */
	@Override
	public boolean isCompound() {
		return false;
	}
}
