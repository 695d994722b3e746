/*
 * Runs tasks under a time limit with two thread pools: execute hands a control runnable to the
 * controller pool, and that runnable submits the real task to the task pool, waits for it to
 * start, then waits up to the caller's timeout before cancelling it with interruption. Rejections
 * from either pool go through handleRejected, which pauses and retries before giving up.
 * Scheduled, completed, interrupted and failed counts are shared atomics read by the getters.
 * shutdown closes the controller pool before the task pool, so control tasks still running can
 * submit their work.
 */
package com.calvitro.kernel.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows to schedule tasks and execution timeout of its tasks.
 * Thread pool has two pool of threads, one pool control timeouts, one execute task.
 */
public class TimeoutThreadPoolExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(TimeoutThreadPoolExecutor.class);
    /**
     * handleRejected throws once retry exceeds RETRY_COUNT, so a submission is tried up to five
     * times, sleeping 100 ms after each of the first four rejections.
     */
    private static final int RETRY_DELAY_MS = 100;
    private static final int RETRY_COUNT = 4;

    private final ThreadPoolExecutor taskExecutor;
    private final ThreadPoolExecutor taskExecutorController;
    private boolean logFailedTasks;
    /**
     * Set only by shutdown; execute checks it before each attempt and stops submitting or retrying
     * once it is true.
     */
    private boolean isShutDown;
    /**
     * Passed to assureRun as the limit for the task to start; the caller's timeoutMs is only
     * applied after that call returns.
     */
    private int taskScheduledTimeoutMs;

    private final AtomicLong failedTasks = new AtomicLong();
    private final AtomicLong interruptedTasks = new AtomicLong();
    private final AtomicLong completedTasks = new AtomicLong();
    private final AtomicLong scheduledTasks = new AtomicLong();

    public TimeoutThreadPoolExecutor(final int corePoolSize, final int maxPoolSize) {
        // With a LinkedBlockingQueue of Integer.MAX_VALUE capacity, ThreadPoolExecutor adds
        // threads beyond corePoolSize only when the queue is full, so these pools rarely grow past
        // it.
        this(corePoolSize, maxPoolSize, 60, Integer.MAX_VALUE);
    }

    public TimeoutThreadPoolExecutor(final int corePoolSize, final int maxPoolSize,
                                     final int keepAliveTimeSeconds, final int queueSize) {
        this.logFailedTasks = true;

        this.isShutDown = false;
        this.taskScheduledTimeoutMs = 60000;

        taskExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTimeSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<>(queueSize));

        // Use the same queue size as main executor.
        taskExecutorController = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTimeSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<>(queueSize));
    }

    /**
     * Creates a control task and pushes it to controlExecutor queue.
     */
    public void execute(final Runnable task, final long timeoutMs, final String taskDescription) {
        boolean success = false;
        final Runnable controlTask = createControlTask(task, timeoutMs, taskDescription);
        int retry = 0;

        // Ends when the control task is accepted, when shutdown is seen, or when handleRejected
        // throws on the fifth rejection; that exception reaches the caller.
        while (!success && !isShutDown) {
            // Assumed true so that only the rejection path sets it back to false and loops again.
            success = true;

            try {
                if (!isShutDown) {
                    taskExecutorController.execute(controlTask);
                }
            } catch (final RejectedExecutionException e) {
                retry++;
                handleRejected(taskDescription, retry, e);
                success = false;
            }
        }
    }

    private void handleRejected(final String taskDescription, final int retry, final RejectedExecutionException e) {
        if (retry > RETRY_COUNT) {
            failedTasks.incrementAndGet();
            LOG.error("Unable to schedule task " + taskDescription + ". Error " + e.getMessage());
            // Rethrows the pool's own rejection after counting the task as failed.
            throw e;
        } else {
            if (logFailedTasks && LOG.isDebugEnabled()) {
                LOG.debug("Unable to schedule task. Retrying in [ms] " + RETRY_DELAY_MS + " : " + taskDescription);
            }
            // If the sleep is interrupted, retrySleep throws a new RejectedExecutionException,
            // ending the retries without counting the task as failed.
            retrySleep();
        }
    }

    /**
     * Creates a control task. If the task is submitted to executor's queue and is not processed within
     * taskScheduledTimeoutMs timeout - it will not be executed. Once it's started - it's gonna be interrupted by timeout.
     */
    private Runnable createControlTask(final Runnable task, final long timeoutMs, final String taskDescription) {
        // One runner per execute call, reused on every resubmission attempt of this control task.
        final TimeoutTaskRunner timeoutTask = new TimeoutTaskRunner(task);

        return new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                int retry = 0;

                while (!success) {
                    success = true;

                    Future<Void> future = null;

                    try {
                        // The cast selects the submit(Callable) overload, so the future yields
                        // Void.
                        future = taskExecutor.submit((Callable<Void>) timeoutTask);
                        scheduledTasks.incrementAndGet();
                        timeoutTask.assureRun(taskScheduledTimeoutMs, TimeUnit.MILLISECONDS);

                        // Throws TimeoutException after timeoutMs. Example: with timeoutMs 500, a
                        // task still running 500 ms after it started is counted as interrupted and
                        // cancelled.
                        future.get(timeoutMs, TimeUnit.MILLISECONDS);
                        completedTasks.incrementAndGet();
                    } catch (final TimeoutException e) {
                        interruptedTasks.incrementAndGet();
                        if (logFailedTasks) {
                            LOG.error("Timeout during processing kernel event. Make sure that event processing won't exceed eventProcessingTimeout. Task: " + taskDescription);
                        }
                        // future is set here because submit returns before any call that can throw
                        // TimeoutException; cancel(true) interrupts the worker thread.
                        future.cancel(true);
                    } catch (final RejectedExecutionException e) {
                        try {
                            // On the fifth rejection by the task pool, handleRejected counts the
                            // task as failed and throws; the control task then returns quietly
                            // instead of propagating into the controller pool.
                            handleRejected(taskDescription, ++retry, e);
                            success = false;
                        } catch (RejectedExecutionException e1) {
                            return;
                        }
                    } catch (Exception e) {
                        failedTasks.incrementAndGet();
                        if (logFailedTasks) {
                            LOG.error("Task execution error: " + taskDescription, e);
                        }
                        if (future != null) {
                            future.cancel(true);
                        }
                    }
                }
            }
        };
    }

    private void retrySleep() {
        try {
            // An interrupt during the sleep ends the retries: the flag is restored and the task
            // is rejected.
            Thread.sleep(RETRY_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RejectedExecutionException("Interrupted while waiting to retry", e);
        }
    }

    public long getScheduledTaskCount() {
        return scheduledTasks.get();
    }

    public int getQueueSize() {
        return taskExecutor.getQueue().size();
    }

    public int getControllerQueueSize() {
        return taskExecutorController.getQueue().size();
    }

    public int getPoolSize() {
        return taskExecutor.getPoolSize();
    }

    public int getControllerPoolSize() {
        return taskExecutorController.getPoolSize();
    }

    public int getActiveCount() {
        return taskExecutor.getActiveCount();
    }

    public int getActiveControllersCount() {
        return taskExecutorController.getActiveCount();
    }

    public long getInterruptedTaskCount() {
        return interruptedTasks.get();
    }

    public long getFailedTaskCount() {
        return failedTasks.get();
    }

    public long getCompletedTaskCount() {
        return completedTasks.get();
    }

    public void setLogFailedTasks(final boolean logFailedTasks) {
        this.logFailedTasks = logFailedTasks;
    }

    public void setTaskScheduledTimeoutMs(final int taskScheduledTimeoutMs) {
        this.taskScheduledTimeoutMs = taskScheduledTimeoutMs;
    }

    /**
     * Each counter is cleared separately, so a task finishing during the reset may still be
     * counted.
     */
    public void resetStats() {
        failedTasks.set(0);
        interruptedTasks.set(0);
        completedTasks.set(0);
        scheduledTasks.set(0);
    }

    public void shutdown() {
        // Set first so execute stops handing new control tasks to the pool being shut down.
        isShutDown = true;
        // The controller pool is drained first because its queued control tasks still need an open
        // task pool to submit to.
        waitTasksToFinishAndShutdown(taskExecutorController);
        waitTasksToFinishAndShutdown(taskExecutor);
    }

    private void waitTasksToFinishAndShutdown(final ThreadPoolExecutor threadPoolExecutor) {
        threadPoolExecutor.shutdown();
        try {
            // Waits without a practical limit; an interrupt is only logged, and shutdown moves on
            // to the next pool.
            threadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            LOG.error("InterruptedException fired: ", e);
        }
    }

}
