/*
 * Per-attribute updates on a managed object: add to a number, keep the larger or smaller of the
 * stored and the given number or date, and add or remove a set element. The bound M extends T ties
 * each property descriptor to the object's type at compile time.
 */
package com.calvitro.kernel.api;

import java.util.Date;

public interface AtomicOperationService
{

	<T extends ManagedObject, M extends T, N extends Number> void increment(M m, AttributeType<T, N> property, N value);

	<T extends ManagedObject, M extends T, N extends Number> void max(M m, AttributeType<T, N> property, N value);

	<T extends ManagedObject, M extends T, D extends Date> void max(M m, AttributeType<T, D> property, D value);

	<T extends ManagedObject, M extends T, N extends Number> void min(M m, AttributeType<T, N> property, N value);

	<T extends ManagedObject, M extends T, D extends Date> void min(M m, AttributeType<T, D> property, D value);

	<T extends ManagedObject, M extends T, O> void addToSet(M m, CollectionAttributeType<T, O> property, O value);

	<T extends ManagedObject, M extends T, O> void removeFromSet(M m, CollectionAttributeType<T, O> property, O value);

}
