/*
 * Starts an OnDemandTasksHandler on a worker thread and feeds it through the static addTask queue:
 * first a LITE task that counts down a latch, then a ThreadProfiler. Shutdown must clear the
 * profiler's active flag and also end the thread named "apminsight-ON_DEMAND-profiler". Each
 * condition is polled for up to 10 seconds because the handler runs tasks on its own thread.
 */
package com.calvodex.apminsight.agent.ondemand;

import com.calvodex.apminsight.agent.metrics.InProcessAgent;
import com.calvodex.apminsight.agent.service.profiler.ThreadProfiler;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The task handler thread as the agent services start it: a queued task runs, and an on-demand
 * thread profile (a HEAVY task that samples for minutes) is aborted by shutdown.
 */
class OnDemandTasksHandlerTest {

    @Test
    void queuedTaskRunsAndShutdownAbortsHeavyProfiler() throws Exception {
        InProcessAgent.start();
        WorkerThreadFactory.getInstance().newThread(new OnDemandTasksHandler(), "ondemand-task-handler").start();

        final CountDownLatch ran = new CountDownLatch(1);
        OnDemandTasksHandler.addTask(new OnDemandTask("test-task", OnDemandTask.TaskWeightage.LITE) {
            @Override
            public void runTask() {
                ran.countDown();
            }

            @Override
            public boolean abortTask() {
                return false;
            }
        });
        assertTrue(ran.await(10, TimeUnit.SECONDS), "queued task did not run");

        // The poll below waits only until this profiler reports itself active; it is still
        // sampling when shutdown is called.
        OnDemandTasksHandler.addTask(new ThreadProfiler(120, 60, 5));
        assertTrue(waitFor(true), "thread profiler did not start");

        assertTrue(OnDemandTasksHandler.shutdown());
        assertTrue(waitFor(false), "thread profiler still active after shutdown");
        // The cleared flag alone does not show that the sampling thread has ended, so thread
        // liveness is polled as well.
        long deadline = System.currentTimeMillis() + 10000;
        while (profilerThreadAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(profilerThreadAlive(), "profiler thread still running after shutdown");
    }

    /**
     * Polls every 50 ms for up to 10 seconds until the active flag equals the wanted value, then
     * returns a final check. A timeout therefore yields false rather than an exception.
     */
    private static boolean waitFor(boolean active) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (ThreadProfiler.isProfilerActive() != active && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return ThreadProfiler.isProfilerActive() == active;
    }

    private static boolean profilerThreadAlive() {
        // Checks every thread the JVM reports as live, matching its name exactly.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("apminsight-ON_DEMAND-profiler")) {
                return true;
            }
        }
        return false;
    }
}
