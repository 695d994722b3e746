/*
 * Holds one entity's persistence state and the manager it is attached to, and applies the state
 * transitions for modification, attaching and detaching. modified turns clean states into dirty
 * ones and also records the version attribute in the holder's changes. attach sets PERSISTENT
 * states from DETACHED ones, and detach does the reverse through calculateDetachedState. Deleted
 * states reject both modification and attaching.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.PersistenceState;
import com.calvitro.kernel.api.exceptions.InvalidTransitionException;
import com.calvitro.kernel.typesystem.model.Attribute;

public class PersistenceStateHandler
{
	private PersistenceState state = PersistenceState.TRANSIENT;
	private Attribute versionAttribute;
	private PersistenceManager manager;

	public PersistenceState modified(final AttributesHolder attributesHolder)
	{
		// When attached, the manager is first synchronised with the transaction, and only then is
		// the state changed.
		if (manager != null)
		{
			manager.assureSynchronizedWithTransaction();
		}

		// Example: PERSISTENT_CLEAN becomes PERSISTENT_DIRTY and DETACHED_CLEAN becomes
		// DETACHED_DIRTY; TRANSIENT, PERSISTENT_NEW and the dirty states are left as they are.
		switch (state)
		{
			case PERSISTENT_CLEAN:
				state = PersistenceState.PERSISTENT_DIRTY;
				break;
			case DETACHED_CLEAN:
				state = PersistenceState.DETACHED_DIRTY;
				break;
			case PERSISTENT_DELETED:
			case PERSISTENT_NEW_DELETED:
				throw new InvalidTransitionException("Cannot change state of deleted object");
			default:
				break;
		}

		// The version attribute is added to the holder's changes with its current value, once per
		// change set, so that the saved changes carry the version.
		if (versionAttribute != null && !attributesHolder.containsChange(versionAttribute))
		{
			attributesHolder.addChange(versionAttribute, attributesHolder.getAttribute(versionAttribute, null), null);
		}

		return state;
	}

	public PersistenceState attach(final PersistenceManager manager, final Attribute versionAttribute)
	{
		Preconditions.checkArgument(manager != null, "Persistence manager cannot be null");
		// The argument must be the real manager, which is checked by requiring that its
		// getPersistenceManager returns itself.
		Preconditions.checkArgument(manager.getPersistenceManager() == manager, "Please set real persistence manager not a proxy");
		// Attaching again to the same manager is allowed; switching to another manager requires
		// detach first.
		if (this.manager != null && manager != this.manager)
		{
			throw new InvalidTransitionException("Cannot change manager for entity. Detach it first.");
		}
		this.versionAttribute = versionAttribute;
		this.manager = manager;
		switch (state)
		{
			case DETACHED_DIRTY:
				state = PersistenceState.PERSISTENT_DIRTY;
				break;
			case DETACHED_CLEAN:
				state = PersistenceState.PERSISTENT_CLEAN;
				break;
			case PERSISTENT_DELETED:
			case PERSISTENT_NEW_DELETED:
				throw new InvalidTransitionException("Cannot attach deleted entity");
			default:
				break;
		}

		return state;
	}

	public PersistenceState detach()
	{
		manager = null;
		// The manager is dropped before the new state is computed. For example, PERSISTENT_DIRTY
		// becomes DETACHED_DIRTY.
		state = calculateDetachedState();
		return state;
	}

	public PersistenceState getPersistenceState()
	{
		return state;
	}

	public void setCurrentPersistenceState(final PersistenceState currentPersistenceState)
	{
		this.state = currentPersistenceState;
	}

	public PersistenceManager getCurrentPersistenceManager()
	{
		return manager;
	}

	/**
	 * Maps the current state to its detached form without storing it. Deleted states count as
	 * DETACHED_DIRTY, and TRANSIENT or states that are already detached are returned unchanged.
	 */
	public PersistenceState calculateDetachedState()
	{
		switch (state)
		{
			case PERSISTENT_DIRTY:
			case PERSISTENT_DELETED:
			case PERSISTENT_NEW_DELETED:
				return PersistenceState.DETACHED_DIRTY;
			case PERSISTENT_CLEAN:
				return PersistenceState.DETACHED_CLEAN;
			default:
				return state;
		}
	}

	public boolean isDeleted()
	{
		boolean isDeleted = false;
		if (PersistenceState.PERSISTENT_DELETED.equals(state) || PersistenceState.PERSISTENT_NEW_DELETED.equals(state))
		{
			isDeleted = true;
		}
		return isDeleted;
	}

	/**
	 * Verify whether persistence state is changed or not
	 *
	 * @return {@code true} if state is changed otherwise {@code false}.
	 *
	 * @throws InvalidTransitionException
	 *            if the state is not a known persistence state.
	 */
	public boolean isChanged()
	{
		// Only the two clean states report no change; TRANSIENT, new, dirty and deleted states all
		// count as changed.
		switch (state)
		{
			case TRANSIENT:
			case DETACHED_DIRTY:
			case PERSISTENT_DIRTY:
			case PERSISTENT_NEW:
			case PERSISTENT_DELETED:
			case PERSISTENT_NEW_DELETED:
				return true;
			case PERSISTENT_CLEAN:
			case DETACHED_CLEAN:
				return false;
			default:
				throw new InvalidTransitionException("Cannot change state of deleted object");
		}

	}
}
