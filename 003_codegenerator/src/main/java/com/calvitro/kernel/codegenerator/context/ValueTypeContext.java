/*
 * Holds a value type's attributes and a JPA flag, and builds Java source fragments from the
 * attributes for its constructor arguments, equals body and hashCode arguments. Each builder walks
 * the attributes in the collection's iteration order. Each one throws NullPointerException if the
 * attributes were never set.
 */
package com.calvitro.kernel.codegenerator.context;

import java.util.Collection;

/**
 * {@link ValueTypeContext} exposes all the information needed to create value types. It extends
 * {@link AbstractTypeContext} adding value type specific ones.
 */
public class ValueTypeContext extends AbstractTypeContext
{
	private Collection<ValueTypeAttributeContext> attributes;
	private boolean supportsJpa;

	public Collection<ValueTypeAttributeContext> getAttributes()
	{
		return attributes;
	}

	/**
	 * Writes "final Type name, " for each attribute and cuts the last two characters, so String a
	 * and int b give "final String a, final int b". With no attributes the cut throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getConstructorArguments()
	{
		final StringBuilder result = new StringBuilder();
		for (final ValueTypeAttributeContext attribute : this.attributes)
		{
			result.append("final ");
			result.append(attribute.getType());
			result.append(" ");
			result.append(attribute.getName());
			result.append(", ");
		}
		return result.substring(0, result.length() - 2);
	}

	/**
	 * Joins one Guava Objects.equal check per attribute with && on a new, indented line, so a and
	 * b give "return com...equal(this.a, other.a)", then "&& com...equal(this.b, other.b);".
	 */
	public String getEqualsMethodBody()
	{
		final StringBuilder result = new StringBuilder();
		result.append("return");
		for (final ValueTypeAttributeContext attribute : this.attributes)
		{
			result.append(" com.google.common.base.Objects.equal(this.");
			result.append(attribute.getName());
			result.append(", other.");
			result.append(attribute.getName());
			result.append(")");
			result.append("\n\t\t\t&&");
		}
		// Swaps the trailing newline, three tabs and && (six characters) for the semicolon; with
		// no attributes this turns "return" into ";".
		result.replace(result.length() - 6, result.length(), ";");

		return result.toString();
	}

	/**
	 * Lists this.a, this.b for the attributes; with none the cut throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getHashCodeAttributes()
	{
		final StringBuilder result = new StringBuilder();
		for (final ValueTypeAttributeContext attribute : this.attributes)
		{
			result.append("this.");
			result.append(attribute.getName());
			result.append(", ");
		}
		return result.substring(0, result.length() - 2);
	}

	public void setAttributes(final Collection<ValueTypeAttributeContext> attributes)
	{
		this.attributes = attributes;
	}

	public boolean isSupportsJpa()
	{
		return supportsJpa;
	}

	public void setSupportsJpa(final boolean supportsJpa)
	{
		this.supportsJpa = supportsJpa;
	}
}
