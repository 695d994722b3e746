/*
 * Collects the grouping keys and aggregates parsed from one aggregation POJO, together with the
 * target type code and the scheduling flags. AggregationPojoScanner creates a model, then calls
 * group and aggregate once per annotated field, then calls validate. After that, readers use
 * getAttributes to learn which attribute paths the type must expose. The collections are filled
 * after construction and are returned as the internal instances, not as copies.
 */
package com.calvitro.kernel.services.aggregation;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.AggregateOperator;
import com.calvitro.kernel.api.enums.GroupOperation;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

@Immutable
public class AggregationModel implements Serializable {

	private static final long serialVersionUID = -3145890021620118286L;

	private final String name;
	private final String cronExpression;
	private final boolean live;
	private final boolean sendEvent;
	private final Map<Integer, AggregationGroup> groups = new HashMap<>();
	private final Set<Aggregate> aggregates = new HashSet<>();
	private final String typeCode;
	private final Class<?> pojo;

	public AggregationModel(final String typeCode, final Class<?> pojo, final String name, final String cronExpression, final boolean live, final boolean sendEvent) {
		super();
		this.typeCode = typeCode;
		this.pojo = pojo;
		this.name = name;
		this.cronExpression = cronExpression;
		this.live = live;
		this.sendEvent = sendEvent;
	}

	public void group(final int position, final String attribute, final Field field,
					  final GroupOperation operation) {
		final Integer pos = Integer.valueOf(position);
		// A second group at the same position is rejected rather than replacing the first one; the
		// message names the offending field.
		if (groups.containsKey(pos)) {
			throw new IllegalArgumentException("Position in grouped element should be unique. " + field);
		}
		groups.put(pos, new AggregationGroup(position, attribute, field, operation));
	}

	public void aggregate(final AggregateOperator operator, final String attribute, final Field field) {
		// Aggregate does not override equals or hashCode, so each call adds a new entry even when
		// its arguments repeat an earlier call.
		aggregates.add(new Aggregate(operator, attribute, field));
	}

	public void validate() {
		// The check passes only if the positions are exactly 1 through n, where n is the group
		// count. Example: {1,2,3} passes. {1,3} has size 2, so 1 and 2 are checked, and the check
		// fails on 2. An empty map passes.
		for (int i = 0; i < groups.size(); i++) {
			Preconditions.checkArgument(groups.containsKey(Integer.valueOf(i + 1)),
					"Inconsistent groups priorities detected. Use subsequent numbers starting from 1 (1,2,3...)");
		}
	}

	public Map<Integer, AggregationGroup> getGroups() {
		return groups;
	}


	public Set<Aggregate> getAggregates() {
		return aggregates;
	}

	public Class<?> getPojo() {
		return this.pojo;
	}

	public String getTypeCode() {
		return typeCode;
	}

	/**
	 * Union of the group and aggregate attribute paths, with duplicates collapsed, so an attribute
	 * used both as a key and as an aggregate appears once.
	 */
	public Set<String> getAttributes() {
		final Set<String> attributes = new HashSet<>();
		for (final Map.Entry<Integer, AggregationGroup> entry : groups.entrySet()) {
			attributes.add(entry.getValue().getAttribute());
		}
		for (final Aggregate aggregate : aggregates) {
			attributes.add(aggregate.getAttribute());
		}
		return attributes;
	}

	public String getName() {
		return name;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public boolean isLive() {
		return live;
	}

	public boolean isSendEvent() {
		return sendEvent;
	}

	@Override
	public String toString() {
		return pojo.toString();
	}
}
