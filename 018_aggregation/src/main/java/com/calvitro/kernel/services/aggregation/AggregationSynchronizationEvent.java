package com.calvitro.kernel.services.aggregation;

import com.calvitro.kernel.api.DistributedApplicationEvent;

/**
 * Distributed event carrying the name of a live data and the tenant it
 * belongs to.
 */
public class AggregationSynchronizationEvent extends DistributedApplicationEvent {

	private static final long serialVersionUID = -153418758119165226L;

	private final String liveDataName;
	private final String tenant;

	/**
	 * Neither value is checked, so null is carried as given to receivers of the distributed event.
	 */
	public AggregationSynchronizationEvent(final Object source, final String liveDataName, final String tenant) {
		super(source);
		this.liveDataName = liveDataName;
		this.tenant = tenant;
	}

	public String getLiveDataName() {
		return liveDataName;
	}

	public String getTenant() {
		return tenant;
	}
}
