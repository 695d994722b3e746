package com.calvitro.kernel.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * This event is fired when a tenant has been created. The event could be initiated on a different node or a kernel
 * lifecycle service and it will be propagated to local {@link KernelLifecycleService} using the local lifecycle
 * manager service.
 */
public class TenantsCreatedEvent extends KernelLifecycleEvent {
	private static final long serialVersionUID = -2353564281725539783L;

	private final Set<String> tenants;
	
	public TenantsCreatedEvent(final Object source, final Set<String> tenants) {
		super(source);
		// The set is stored without copying, so later changes by the caller show through
		// getTenants.
		this.tenants = tenants;
	}

	public Set<String> getTenants() {
		// This returns a read-only view, not a copy; it reflects the stored set.
		return Collections.unmodifiableSet(tenants);
	}

	@Override
	public String toString() {
		// A null tenants set fails here with a NullPointerException.
		return super.toString() + "tenants:{" + Arrays.deepToString(tenants.toArray()) + "}";
	}
}
