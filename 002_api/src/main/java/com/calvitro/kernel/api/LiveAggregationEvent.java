package com.calvitro.kernel.api;

/**
 * Base class for aggregation events. Every update to a live data aggregation (i.e., key and value position) will emit this event to all frontend cluster nodes.
 *
 */
public class LiveAggregationEvent extends AggregationEvent {

    private static final long serialVersionUID = 8288979693661975274L;

    private final String[] previousGroup;
    private final String[] currentGroup;

    /**
     * Constructs a new {@link LiveAggregationEvent}.
     *
     * @param tenantId
     *            the id of the tenant the aggregation saved its value in.
     * @param aggregationName
     *            the name of the aggregation.
     * @param previousGroup
     *            the group keys of the previous entry.
     * @param currentGroup
     *            the group keys of the updated entry.
     */
    public LiveAggregationEvent(final String tenantId, final String aggregationName, final String[] previousGroup, final String[] currentGroup) {
        super(tenantId, aggregationName);
        // Both arrays are kept as passed, without copying, and the getters return those same
        // arrays. Null or empty groups are not rejected. Comparing previous and current groups
        // shows which entry changed.
        this.previousGroup = previousGroup;
        this.currentGroup = currentGroup;
    }

    public String[] getPreviousGroup() {
        return previousGroup;
    }

    public String[] getCurrentGroup() {
        return currentGroup;
    }
}
