package com.calvitro.kernel.services.aggregation;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Information about synchronization.
 */
@Immutable
public class SynchronizationInfo
{
    private static final Logger LOG = LoggerFactory.getLogger(SynchronizationInfo.class);

    private final String liveDataName;
    private final long synchTimestamp; // milestone milisecond value
    private final long switchTimestamp; // milestone milisecond value
    private final int readCollection; // collection id for read value

    public SynchronizationInfo(final String liveDataName, final long synchTimestamp, final long switchTimestamp,
                    final int readCollection)
    {
        this.liveDataName = liveDataName;
        this.synchTimestamp = synchTimestamp;
        this.switchTimestamp = switchTimestamp;
        this.readCollection = readCollection;
    }

    /**
     * Reads the keys written by asMap; a missing key is logged and defaults to 0.
     */
    public SynchronizationInfo(final String liveDataName, final Map<String, Object> values)
    {
        final String message = "Error reading aggregation synchronization info ({}). "
                    + "Clear aggregation synchronization information in MongoDB.";

        this.liveDataName = liveDataName;
        synchTimestamp = longValue(values, "synchTimestamp", message);
        switchTimestamp = longValue(values, "switchTimestamp", message);
        readCollection = intValue(values, "readCollection", message);
    }

    private long longValue(final Map<String, Object> values, final String key, final String message)
    {
        if(values.get(key) == null)
        {
            LOG.error(message, key);
            return 0L;
        }
        // The stored value must be a Long (an Integer in intValue below); any other numeric type
        // throws ClassCastException.
        return (Long)values.get(key);
    }

    private int intValue(final Map<String, Object> values, final String key, final String message)
    {
        if(values.get(key) == null)
        {
            LOG.error(message, key);
            return 0;
        }
        return (Integer)values.get(key);
    }

    public SynchronizationInfo canceledSynchronizationInfo()
    {
        // Cancel clears the synchronization timestamp and keeps the switch timestamp and read
        // collection.
        return new SynchronizationInfo(liveDataName, 0L, switchTimestamp, readCollection);
    }

    public SynchronizationInfo stoppedSynchronizationInfo()
    {
        // Stop records now as the switch time and makes the former job collection the read
        // collection.
        return new SynchronizationInfo(liveDataName, 0L, System.currentTimeMillis(), getJobWriteCollection());
    }

    public long getSynchTimestamp()
    {
        return synchTimestamp;
    }

    public int getReadCollection()
    {
        return readCollection;
    }

    public final long getSwitchTimestamp()
    {
        return switchTimestamp;
    }


    // the job writes into the collection that is not used for reading
    public int getJobWriteCollection()
    {
        // Toggles between 0 and 1: read 0 gives job 1, read 1 gives job 0.
        return (readCollection + 1) % 2;
    }

    public String getLiveDataNameForRead()
    {
        // Example: name "orders" with read collection 1 gives "orders_1".
        return liveDataName + "_" + getReadCollection();
    }

    public String getLiveDataNameForJob()
    {
        return liveDataName + "_" + getJobWriteCollection();
    }

    /**
     * Test if given timestamp indicates, that synchronization is ON.
     *
     * @param timestamp
     *           timestamp to compare with synchronized time point.
     * @return {@code true} if synchronization is ON.
     */
    public boolean isSynchronized(final long timestamp)
    {
        // A timestamp of 0 means synchronization is off; timestamps at or after the milestone
        // count as synchronized.
        return (getSynchTimestamp() > 0 && timestamp >= getSynchTimestamp());
    }

    public Map<String, Object> asMap()
    {
        final Map<String, Object> map = new HashMap<String, Object>();
        // These keys must match those read by the map constructor.
        map.put("synchTimestamp", synchTimestamp);
        map.put("switchTimestamp", switchTimestamp);
        map.put("readCollection", readCollection);
        return map;
    }

    public String getCollectionNameForArchive()
    {
        return liveDataName + "_archive";
    }

    /**
     * Tests if a POJO with the given timestamp is obsolete for the synchronization.
     *
     * @return true if the given timestamp is older than the time of switching synch parameters.
     */
    public boolean isObsolete(final long timestamp)
    {
        // A switch timestamp of 0 means no switch has happened, so nothing counts as obsolete.
        return getSwitchTimestamp() > 0 && timestamp < getSwitchTimestamp();
    }

}
