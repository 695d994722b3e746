package com.calvitro.kernel.api;

/**
 * Returned by PersistenceManager.getState. TRANSIENT means never attached, PERSISTENT_* means
 * attached to the current context, DETACHED_* means no longer attached; the _NEW variants mark
 * objects not yet committed.
 */
public enum PersistenceState
{
	/**
	 * The {@link ManagedObject} was created but never attached yet.
	 */
	TRANSIENT,
	/**
	 * The {@link ManagedObject} was created and attached but has not been commited yet.
	 */
	PERSISTENT_NEW,
	/**
	 * The {@link ManagedObject} was created and attached but was deleted before it was commited.
	 */
	PERSISTENT_NEW_DELETED,
	/**
	 * A {@link ManagedObject} is unchanged compared to persistence.
	 */
	PERSISTENT_CLEAN,
	/**
	 * A {@link ManagedObject} has changed compared to persistence and needs to be commited.
	 */
	PERSISTENT_DIRTY,
	/**
	 * A {@link ManagedObject} has been deleted after attaching but has not been comitted yet.
	 */
	PERSISTENT_DELETED,
	/**
	 * A {@link ManagedObject} has been detached from {@link PersistenceContext} but not has been changed.
	 */
	DETACHED_CLEAN,
	/**
	 * A {@link ManagedObject} has been detached from {@link PersistenceContext} and has been changed.
	 */
	DETACHED_DIRTY;
}
