/*
 * Base for factories that turn a managed-object type into a template context: subclasses supply
 * createContext, and the two protected helpers walk the supertype chain upward. The walk stops
 * once the current type or its direct supertype has the type code "ManagedObject".
 */
package com.calvitro.kernel.codegenerator.contextfactory;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.codegenerator.context.AbstractTypeContext;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

public abstract class AbstractManagedObjectPojoContextFactory
{
	public abstract AbstractTypeContext createContext(final ManagedObjectType managedObject);

	/**
	 * Checks supertypes nearest first and returns true at the first property-aware one; for C
	 * extends B extends A extends ManagedObject it tests B, then A, then returns false.
	 */
	protected boolean hasPropertyAwareAncestor(final ManagedObjectType managedObject)
	{
		Preconditions.checkNotNull(managedObject);
		Preconditions.checkNotNull(managedObject.getSuperType());

		if ("ManagedObject".equals(managedObject.getTypeCode()) || "ManagedObject".equals(managedObject.getSuperType().getTypeCode()))
		{
			return false;
		}
		else if (managedObject.getSuperType() != null)
		{
			final ManagedObjectType superType = managedObject.getSuperType();
			return superType.isPropertyAware() ? true : hasPropertyAwareAncestor(superType);
		}
		else
		{
			return false;
		}

	}

	/**
	 * Mirror of the above: returns false at the first non-abstract supertype and true once the
	 * chain reaches ManagedObject; a null supertype makes Preconditions throw
	 * NullPointerException.
	 */
	protected boolean allAncestorsAreAbstract(final ManagedObjectType managedObject)
	{
		Preconditions.checkNotNull(managedObject);
		Preconditions.checkNotNull(managedObject.getSuperType());

		if ("ManagedObject".equals(managedObject.getTypeCode()) || "ManagedObject".equals(managedObject.getSuperType().getTypeCode()))
		{
			return true;
		}
		else if (managedObject.getSuperType() != null)
		{
			final ManagedObjectType superType = managedObject.getSuperType();
			return superType.isAbstract() ? allAncestorsAreAbstract(superType) : false;
		}
		else
		{
			return true;
		}
	}

}
