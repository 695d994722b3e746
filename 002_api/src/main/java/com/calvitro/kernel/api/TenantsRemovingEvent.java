/*
 * Event carrying the set of tenants about to be removed; getTenants returns a read-only view over
 * the constructor's set, so changes the creator makes later still show through.
 */
package com.calvitro.kernel.api;

import java.util.Collections;
import java.util.Set;

/**
 * This event is fired before a tenant is removed.
 */
public class TenantsRemovingEvent extends KernelLifecycleEvent {
	private static final long serialVersionUID = -2353564281725539783L;

	private final Set<String> tenants;

	public TenantsRemovingEvent(final Object source, final Set<String> tenants) {
		super(source);
		this.tenants = tenants;
	}

	public Set<String> getTenants() {
		return Collections.unmodifiableSet(tenants);
	}
}
