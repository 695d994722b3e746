/*
 * Change propagator that exposes an underlying generic managed object.
 */
package com.calvitro.kernel.services.persistence;

import com.calvitro.kernel.utils.ChangePropagator;

public interface GenericManagedObjectHandler extends ChangePropagator
{
	GenericManagedObject getGenericManagedObject();
}
