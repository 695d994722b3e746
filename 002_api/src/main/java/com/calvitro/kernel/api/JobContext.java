package com.calvitro.kernel.api;

/**
 * The context passed to each running {@link JobWorker} that contains information relevant to the job's execution.
 *
 */
public interface JobContext {

    /**
     * Return true of this job is paused (manually or if a prior run failed. This allows the {@link JobWorker} to decide if additional work should be completed if the job is running
     * over a longer period of time or requires multiple passes in order to fulfill the job's objectives.
     *
     * @return true if the job is configured to pause after an error.
     */
    boolean isPaused();

    /**
     * Returns the current status of the running job.
     *
     * @return the current status
     */
    String getStatus();

    /**
     * Updates the current status of the job.
     *
     * @param status
     *            - a human-readable status string.
     */
    void setStatus(String status);
}
