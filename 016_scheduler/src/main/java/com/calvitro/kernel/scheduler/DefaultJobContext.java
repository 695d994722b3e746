/*
 * Tells a running job whether its trigger is paused and lets it read and write its status string.
 * Paused state comes from the Quartz scheduler by trigger key. Status goes through the job data
 * service under the job name. The scheduler and the data service are set after construction, and
 * each must be set before the methods that use it are called.
 */
package com.calvitro.kernel.scheduler;

import com.calvitro.kernel.api.JobContext;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.scheduler.data.JobDataService;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

/**
 * Default implementation for {@link JobContext}
 * <p>
 */
public class DefaultJobContext implements JobContext {

	private final String jobName;
	private final String triggerKey;
	private Scheduler scheduler;
	private JobDataService jobDataService;

	public DefaultJobContext(final String jobName, final String triggerKey) {
		this.jobName = jobName;
		this.triggerKey = triggerKey;
	}

	@Override
	public boolean isPaused() {
		try {
			// The key string is taken as a trigger name in Quartz's default group. A trigger that
			// does not exist gives state NONE, so it reads as not paused.
			final Trigger.TriggerState triggerState = scheduler.getTriggerState(TriggerKey.triggerKey(triggerKey));
			return Trigger.TriggerState.PAUSED == triggerState;
		} catch (final SchedulerException e) {
			// The checked scheduler failure is rethrown unchecked.
			throw new SystemException(e);
		}
	}

	@Override
	public String getStatus() {
		return jobDataService.getStatus(jobName);
	}

	@Override
	public void setStatus(final String status) {
		jobDataService.setStatus(jobName, status);
	}

	/**
	 * @param scheduler
	 *           the scheduler to set
	 */
	public void setScheduler(final Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	public void setJobDataService(final JobDataService jobDataService) {
		this.jobDataService = jobDataService;
	}

}
