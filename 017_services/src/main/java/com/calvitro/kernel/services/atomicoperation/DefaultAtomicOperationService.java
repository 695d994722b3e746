/*
 * Performs single-attribute atomic updates on a managed object through the persistence engine that
 * the configuration assigns to the object's runtime class. Each public method first rejects null
 * arguments, then looks up the engine and requires it to implement AtomicOperationCapable. It then
 * passes the object's id, the attribute's name and the value to that engine. The persistence
 * configuration must be injected through its setter before any call. The set methods wrap their
 * single element in a one-element set.
 */
package com.calvitro.kernel.services.atomicoperation;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.AtomicOperationService;
import com.calvitro.kernel.api.AttributeType;
import com.calvitro.kernel.api.CollectionAttributeType;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.exceptions.AtomicOperationNotSupportedException;
import com.calvitro.kernel.persistence.AtomicOperationCapable;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.config.PersistenceConfiguration;

import java.util.Collections;
import java.util.Date;

import org.springframework.beans.factory.annotation.Required;

public class DefaultAtomicOperationService implements AtomicOperationService
{

	/**
	 * Maps a model class to its persistence engine; it is null until the setter runs, so any
	 * operation called before wiring fails with NullPointerException during the engine lookup.
	 */
	private PersistenceConfiguration persistenceConfiguration;

	@Override
	public <T extends ManagedObject, M extends T, N extends Number> void increment(final M managedObject,
			final AttributeType<T, N> attribute, final N cnt)
	{
		checkArguments(managedObject, attribute, cnt);
		// The engine is chosen by the object's runtime class, not by the attribute's declared type
		// T. Only the id and the attribute name reach the engine, so the in-memory object is not
		// changed here.
		getAtomicOperationCapable(managedObject.getClass()).increment(managedObject.getId(), attribute.name(), cnt);
	}

	@Override
	public <T extends ManagedObject, M extends T, N extends Number> void max(final M managedObject,
			final AttributeType<T, N> attribute, final N cnt)
	{
		checkArguments(managedObject, attribute, cnt);
		// The Number and Date overloads of max both go to the engine's maximum; which one runs is
		// fixed at compile time by the attribute's value type.
		getAtomicOperationCapable(managedObject.getClass()).maximum(managedObject.getId(), attribute.name(), cnt);
	}

	@Override
	public <T extends ManagedObject, M extends T, D extends Date> void max(final M managedObject,
			final AttributeType<T, D> attribute, final D date)
	{
		checkArguments(managedObject, attribute, date);
		getAtomicOperationCapable(managedObject.getClass()).maximum(managedObject.getId(), attribute.name(), date);

	}

	@Override
	public <T extends ManagedObject, M extends T, N extends Number> void min(final M managedObject,
			final AttributeType<T, N> attribute, final N cnt)
	{
		checkArguments(managedObject, attribute, cnt);
		// The min overloads mirror max and delegate to the engine's minimum with the same id and
		// name arguments.
		getAtomicOperationCapable(managedObject.getClass()).minimum(managedObject.getId(), attribute.name(), cnt);

	}

	@Override
	public <T extends ManagedObject, M extends T, D extends Date> void min(final M managedObject,
			final AttributeType<T, D> attribute, final D date)
	{
		checkArguments(managedObject, attribute, date);
		getAtomicOperationCapable(managedObject.getClass()).minimum(managedObject.getId(), attribute.name(), date);
	}

	@Override
	public <T extends ManagedObject, M extends T, O> void addToSet(final M managedObject,
			final CollectionAttributeType<T, O> attribute, final O elem)
	{
		checkArguments(managedObject, attribute, elem);
		// The engine's addToSet takes a collection, so the element is wrapped in an immutable
		// singleton set; how a duplicate element is treated is left to the engine.
		getAtomicOperationCapable(managedObject.getClass()).addToSet(managedObject.getId(), attribute.name(),
				Collections.singleton(elem));
	}

	@Override
	public <T extends ManagedObject, M extends T, O> void removeFromSet(final M managedObject,
			final CollectionAttributeType<T, O> attribute, final O elem)
	{
		checkArguments(managedObject, attribute, elem);
		// Removal uses the same singleton wrapping, so only the one given element is passed to the
		// engine.
		getAtomicOperationCapable(managedObject.getClass()).removeFromSet(managedObject.getId(), attribute.name(),
				Collections.singleton(elem));
	}

	/**
	 * The engine is looked up on every call with no caching. An engine that is not
	 * AtomicOperationCapable causes AtomicOperationNotSupportedException, whose message names the
	 * engine's class.
	 */
	private AtomicOperationCapable getAtomicOperationCapable(final Class<?> modelClass)
	{
		final PersistenceEngine persistenceEngine = persistenceConfiguration.getEngineForModel(modelClass);
		if (persistenceEngine instanceof AtomicOperationCapable)
		{
			return (AtomicOperationCapable) persistenceEngine;
		}
		else
		{
			throw new AtomicOperationNotSupportedException(persistenceEngine.getClass().getName()
					+ " does not support atomic operations");
		}
	}

	/**
	 * Guava's checkArgument throws IllegalArgumentException with the given message, and the checks
	 * run in order, so only the first null argument is reported. They run before the engine
	 * lookup, so bad input fails without consulting the configuration.
	 */
	private <T extends ManagedObject, M extends T, O> void checkArguments(final M managedObject,
			final AttributeType<T, O> attribute, final O value)
	{
		Preconditions.checkArgument(managedObject != null, "managedObject cannot be null");
		Preconditions.checkArgument(attribute != null, "attribute cannot be null");
		Preconditions.checkArgument(value != null, "value cannot be null");
	}

	/**
	 * Same rule for collection attributes; a null element is still reported with the message
	 * "value cannot be null".
	 */
	private <T extends ManagedObject, M extends T, O> void checkArguments(final M managedObject,
			final CollectionAttributeType<T, O> attribute, final O elem)
	{
		Preconditions.checkArgument(managedObject != null, "managedObject cannot be null");
		Preconditions.checkArgument(attribute != null, "attribute cannot be null");
		Preconditions.checkArgument(elem != null, "value cannot be null");
	}

	/**
	 * Marks the configuration as a mandatory Spring property; this setter is the only place the
	 * field is assigned.
	 */
	@Required
	public void setPersistenceConfiguration(final PersistenceConfiguration persistenceConfiguration)
	{
		this.persistenceConfiguration = persistenceConfiguration;
	}

}
