/*
 * Drives the job scheduler service against a real Quartz scheduler in one Spring context shared by
 * all tests. Jobs are built from worker beans and run once or on a cron expression per tenant.
 * Their effects are checked through Quartz's job and trigger state, the RecordingWorker queue, job
 * statuses and the scheduler MBean. Jobs and tenants persist from test to test, so each test uses
 * job names of its own, and only the tenant-removal test uses t3. Lookups bound to a tenant go
 * through inTenant.
 */
package com.calvitro.kernel.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.AbstractBaseJob;
import com.calvitro.kernel.api.JobDetails;
import com.calvitro.kernel.api.JobSchedulerService;
import com.calvitro.kernel.api.KernelUpToDateEvent;
import com.calvitro.kernel.api.Worker;
import com.calvitro.kernel.persistence.initialization.InitializationService;
import com.calvitro.kernel.scheduler.monitoring.jmx.SchedulerMBean;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanInfo;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The job scheduler wired by its Spring XML on the kernel's JDBC engine (in-memory HSQLDB): the system is
 * initialised once and tenants t1, t2, t3 are created.
 */
public class SchedulerJobsTest
{
	/**
	 * Upper bound in seconds for each wait on a run, a status or the burst caller; a wait that
	 * runs out ends the test with a failure instead of hanging it.
	 */
	private static final long TIMEOUT_SEC = 30;

	/**
	 * Built once in initializeSystem and closed in close; every test works on this context and its
	 * scheduler.
	 */
	private static ClassPathXmlApplicationContext ctx;
	private static JobSchedulerService jobSchedulerService;
	private static TenantContextService tenantContextService;
	private static Scheduler quartz;

	@BeforeClass
	public static void initializeSystem()
	{
		ctx = new ClassPathXmlApplicationContext("test-scheduler-context.xml");
		jobSchedulerService = ctx.getBean(JobSchedulerService.class);
		tenantContextService = ctx.getBean(TenantContextService.class);
		quartz = ctx.getBean(Scheduler.class);
		final InitializationService initializationService = ctx.getBean(InitializationService.class);
		// Initialises the system before creating the tenants the jobs run in; t3 is removed again
		// by removingTenantDeletesItsJobs.
		initializationService.initializeSystem();
		initializationService.createTenants(new HashSet<>(Arrays.asList("t1", "t2", "t3")));
	}

	@AfterClass
	public static void close()
	{
		if (ctx != null)
		{
			ctx.close();
		}
	}

	@Test
	public void systemInitializationCreatesQuartzTablesAndStartsScheduler() throws Exception
	{
		final JdbcTemplate jdbcTemplate = ctx.getBean(JdbcTemplate.class);
		for (final String table : Arrays.asList("JOB_DETAILS", "TRIGGERS", "SIMPLE_TRIGGERS", "CRON_TRIGGERS",
				"SIMPROP_TRIGGERS", "BLOB_TRIGGERS", "CALENDARS", "PAUSED_TRIGGER_GRPS", "FIRED_TRIGGERS",
				"SCHEDULER_STATE", "LOCKS"))
		{
			// Only checks that the table exists: the query throws if it is missing, and the count
			// itself is ignored.
			jdbcTemplate.queryForObject("SELECT COUNT(*) FROM QRTZ_" + table, Integer.class);
		}
		assertTrue(quartz.isStarted());
		assertFalse(quartz.isInStandbyMode());
	}

	@Test
	public void jobRunOnceExecutesWorkerInItsTenant() throws Exception
	{
		final Worker worker = ctx.getBean("recordingWorker", Worker.class);
		// The arguments are worker, job name, tenant and parameter; run while t1 is bound, the
		// worker records "t1:hello".
		jobSchedulerService.runOnce(WorkerExecutorJobFactory.createExecutorJob(worker, "onceJob", "t1", "hello"));

		assertEquals("t1:hello", RecordingWorker.RUNS.poll(TIMEOUT_SEC, TimeUnit.SECONDS));
	}

	@Test
	public void jobScheduledAgainUnderItsNameIsReplaced() throws Exception
	{
		final Worker worker = ctx.getBean("recordingWorker", Worker.class);
		final JobKey once = new JobKey("againJob", "t1");
		jobSchedulerService.runOnce(WorkerExecutorJobFactory.createExecutorJob(worker, "againJob", "t1", "p1"));
		assertEquals("t1:p1", RecordingWorker.RUNS.poll(TIMEOUT_SEC, TimeUnit.SECONDS));
		// Waits until the finished once-job has no trigger left, so the second runOnce under the
		// same name meets a job with nothing pending.
		while (!quartz.getTriggersOfJob(once).isEmpty())
		{
			Thread.sleep(50);
		}
		jobSchedulerService.runOnce(WorkerExecutorJobFactory.createExecutorJob(worker, "againJob", "t1", "p2"));
		assertEquals("t1:p2", RecordingWorker.RUNS.poll(TIMEOUT_SEC, TimeUnit.SECONDS));

		final JobKey cron = new JobKey("againCron", "t1");
		jobSchedulerService.scheduleJob(worker, "t1", "againCron", "0 0 3 * * ?", null);
		// A second cron schedule under the same name replaces the trigger instead of adding one,
		// leaving one trigger with the later expression.
		jobSchedulerService.scheduleJob(worker, "t1", "againCron", "0 0 4 * * ?", null);
		assertEquals(1, quartz.getTriggersOfJob(cron).size());
		assertEquals("0 0 4 * * ?", ((CronTrigger) quartz.getTriggersOfJob(cron).get(0)).getCronExpression());
		// at a start date, on the job's own cron schedule from then, again in place of the stored one
		final AbstractBaseJob dated = WorkerExecutorJobFactory.createExecutorJob(worker, "againCron", "t1", null);
		dated.setCronExpression("0 0 5 * * ?");
		// Two days ahead, truncated to whole seconds, because the assertion compares this exact
		// Date with the trigger's start time; e.g. 12345 ms becomes 12000 ms before the two days
		// are added.
		final Date start = new Date((System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(2)) * 1000);
		jobSchedulerService.scheduleJob(dated, start);
		final List<? extends Trigger> triggers = quartz.getTriggersOfJob(cron);
		assertEquals(1, triggers.size());
		assertEquals("0 0 5 * * ?", ((CronTrigger) triggers.get(0)).getCronExpression());
		assertEquals(start, triggers.get(0).getStartTime());
	}

	@Test
	public void runOnceCalledBackToBackWhileJobsFinishReturns() throws Exception
	{
		final Worker worker = ctx.getBean("recordingWorker", Worker.class);
		final ExecutorService caller = Executors.newSingleThreadExecutor();
		// The calls run on another thread, so a call that never returns is cut off by the timeout
		// in calls.get instead of blocking the test thread.
		final Future<?> calls = caller.submit(() -> {
			for (int i = 0; i < 25; i++)
			{
				// Each round uses a new name once and the shared name once: 25 rounds of two
				// calls, each of which must run, give 50 runs.
				jobSchedulerService.runOnce(WorkerExecutorJobFactory.createExecutorJob(worker, "burstJob" + i, "t1", "burst"));
				jobSchedulerService.runOnce(WorkerExecutorJobFactory.createExecutorJob(worker, "burstJob", "t1", "burst"));
			}
		});
		try
		{
			calls.get(TIMEOUT_SEC, TimeUnit.SECONDS);
		}
		finally
		{
			// shutdownNow interrupts the caller thread if calls.get timed out.
			caller.shutdownNow();
		}
		// One entry is expected per runOnce call: all 50 must arrive, each as "t1:burst".
		for (int i = 0; i < 50; i++)
		{
			assertEquals("t1:burst", RecordingWorker.RUNS.poll(TIMEOUT_SEC, TimeUnit.SECONDS));
		}
	}

	@Test
	public void cronJobIsScheduledPausedResumedAndDeleted() throws Exception
	{
		final JobDetails cronJob = ctx.getBean("cronJob", JobDetails.class);
		jobSchedulerService.scheduleJob(cronJob);
		final JobKey key = new JobKey("cronJob", "t1");

		// The one-argument get looks the job up in the tenant bound by inTenant.
		assertNotNull(inTenant("t1", () -> jobSchedulerService.get("cronJob")));
		assertEquals(Trigger.TriggerState.NORMAL, triggerState(key));
		jobSchedulerService.pause(cronJob);
		assertEquals(Trigger.TriggerState.PAUSED, triggerState(key));
		jobSchedulerService.resume(cronJob);
		assertEquals(Trigger.TriggerState.NORMAL, triggerState(key));
		// delete reports true for an existing job, and afterwards get finds nothing.
		assertTrue(jobSchedulerService.delete(cronJob));
		assertNull(inTenant("t1", () -> jobSchedulerService.get("cronJob")));
	}

	@Test
	public void statefulWorkerStatusIsStoredPerTenant() throws Exception
	{
		final Worker worker = ctx.getBean("statusWorker", Worker.class);
		jobSchedulerService.runOnce(WorkerExecutorJobFactory.createExecutorJob(worker, "statusJob", "t1", "a"));
		// The same job name is used in two tenants, and each keeps its own status.
		jobSchedulerService.runOnce(WorkerExecutorJobFactory.createExecutorJob(worker, "statusJob", "t2", "b"));

		assertEquals("done a", awaitStatus("t1", "statusJob"));
		assertEquals("done b", awaitStatus("t2", "statusJob"));
		assertNotNull(inTenant("t1", () -> jobSchedulerService.get("statusJob")));
		// The scheduler MBean exposes one attribute per job, named "job [tenant]", whose value is
		// that job's status.
		assertEquals("done b", ManagementFactory.getPlatformMBeanServer()
				.getAttribute(new ObjectName("com.calvitro.kernel:name=Scheduler"), "statusJob [t2]"));
	}

	@Test
	public void tenantFirstOverloadsScheduleInTheGivenTenant() throws Exception
	{
		final Worker worker = ctx.getBean("recordingWorker", Worker.class);
		// The tenant-first overload puts the job in the Quartz group named after the tenant. The
		// cron expression fires only far in the future, so the job never runs here.
		jobSchedulerService.scheduleJob(worker, "t2", "t2CronJob", "0 0 0 1 1 ? 2099", null);
		assertTrue(quartz.checkExists(new JobKey("t2CronJob", "t2")));
		assertEquals("t2", jobSchedulerService.get("t2", "t2CronJob").getTenant());

		// no cron expression: once, at once, in the given tenant rather than the job's
		jobSchedulerService.scheduleJob(WorkerExecutorJobFactory.createExecutorJob(worker, "t2OnceJob", "t1", "x"), "t2");
		// The tenant prefix of the recorded entry shows which tenant was bound during the run.
		assertEquals("t2:x", RecordingWorker.RUNS.poll(TIMEOUT_SEC, TimeUnit.SECONDS));
	}

	@Test
	public void schedulerMBeanListsTenantJobsAlsoAfterRestart() throws Exception
	{
		jobSchedulerService.scheduleJob(ctx.getBean("recordingWorker", Worker.class), "t2", "mbeanJob", "0 0 0 1 1 ? 2099", null);
		final MBeanInfo registered = ManagementFactory.getPlatformMBeanServer()
				.getMBeanInfo(new ObjectName("com.calvitro.kernel:name=Scheduler"));
		// A second MBean built from the same services receives the up-to-date event, as on a
		// restart, and must then list the same job as the registered one.
		final SchedulerMBean restarted = new SchedulerMBean(jobSchedulerService, tenantContextService);
		restarted.onApplicationEvent(new KernelUpToDateEvent(this, null));

		// Both the registered MBean and the fresh one must carry the job as an attribute named
		// "mbeanJob [t2]".
		for (final MBeanInfo info : Arrays.asList(registered, restarted.getMBeanInfo()))
		{
			assertTrue(Arrays.stream(info.getAttributes()).anyMatch(a -> "mbeanJob [t2]".equals(a.getName())));
		}
		// registered beside the statistics MBean of kernel-services-jmx-spring.xml
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("com.calvitro.kernel:name=TypeSystemStatistics")));
	}

	@Test
	public void removingTenantDeletesItsJobs() throws Exception
	{
		final AbstractBaseJob job = WorkerExecutorJobFactory.createExecutorJob(
				ctx.getBean("recordingWorker", Worker.class), "t3Job", "t3", null);
		job.setCronExpression("0 0 0 1 1 ? 2099");
		// The cron expression fires only far in the future, so the job only has to exist, not run.
		job.setRegisterOnStartup(false);
		jobSchedulerService.scheduleJob(job);
		assertTrue(quartz.checkExists(new JobKey("t3Job", "t3")));

		// Removing the tenant must remove every job in its Quartz group, which is checked by
		// listing the group's job keys.
		ctx.getBean(InitializationService.class).removeTenants(Collections.singleton("t3"));

		assertTrue(quartz.getJobKeys(GroupMatcher.jobGroupEquals("t3")).isEmpty());
	}

	private static Trigger.TriggerState triggerState(final JobKey key) throws Exception
	{
		// Requires the job to have at least one trigger and reads the state of the first.
		return quartz.getTriggerState(quartz.getTriggersOfJob(key).get(0).getKey());
	}

	/**
	 * Polls every 100 ms, with the tenant bound, until a status is set or TIMEOUT_SEC passes; on
	 * timeout it returns null, which then fails the caller's assertEquals.
	 */
	private static Serializable awaitStatus(final String tenant, final String jobName) throws Exception
	{
		final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT_SEC);
		Serializable status = null;
		while (status == null && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
			status = inTenant(tenant, () -> jobSchedulerService.getStatus(jobName));
		}
		return status;
	}

	/**
	 * Like Supplier, but its call may throw checked exceptions, as TenantContextTemplate.execute
	 * may.
	 */
	private interface Call<T>
	{
		T call() throws Exception;
	}

	/**
	 * Runs the call through the tenant context service with the given tenant bound and returns its
	 * result.
	 */
	private static <T> T inTenant(final String tenant, final Call<T> call)
	{
		return tenantContextService.executeWithTenant(new TenantContextTemplate<T>(tenant)
		{
			@Override
			public T execute() throws Exception
			{
				return call.call();
			}
		});
	}
}
