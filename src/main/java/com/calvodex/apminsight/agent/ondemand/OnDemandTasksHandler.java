package com.calvodex.apminsight.agent.ondemand;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the tasks queued with {@link #addTask(OnDemandTask)}. The handler thread takes each task
 * off the queue and starts it on a worker thread of its own, so a long task (a thread profiler
 * waits for minutes) never holds back the ones queued after it.
 */
public class OnDemandTasksHandler implements Runnable {

    private static final BlockingQueue<OnDemandTask> taskQueue = new LinkedBlockingQueue<OnDemandTask>();

    private static final Set<OnDemandTask> runningTasks = ConcurrentHashMap.newKeySet();

    private static final AtomicInteger completedCount = new AtomicInteger();
    private static final AtomicInteger failedCount = new AtomicInteger();

    private static volatile boolean isRunning = false;
    private static volatile Thread handlerThread;

    /**
     * Queues a task. It starts as soon as the handler thread takes it.
     */
    public static void addTask(OnDemandTask task) {
        if (task == null) {
            return;
        }
        taskQueue.offer(task);
        JavaAgent.logger.info("[OnDemandTasksHandler] Task queued: " + task);
    }

    @Override
    public void run() {
        isRunning = true;
        handlerThread = Thread.currentThread();
        JavaAgent.logger.info("[OnDemandTasksHandler] ON DEMAND task handler started");
        while (isRunning) {
            try {
                startTask(taskQueue.take());
            } catch (InterruptedException ie) {
                // shutdown interrupts the wait; the loop condition decides whether to go on.
            } catch (Throwable th) {
                JavaAgent.logger.log(Level.WARN, "[OnDemandTasksHandler] Unable to start ON DEMAND task", th);
            }
        }
        JavaAgent.logger.info("[OnDemandTasksHandler] ON DEMAND task handler stopped");
    }

    private void startTask(final OnDemandTask task) {
        runningTasks.add(task);
        WorkerThreadFactory.getInstance().newThread(new Runnable() {
            @Override
            public void run() {
                JavaAgent.logger.info("[OnDemandTasksHandler] Task started: " + task);
                try {
                    task.runTask();
                    completedCount.incrementAndGet();
                    JavaAgent.logger.info("[OnDemandTasksHandler] Task completed: " + task);
                } catch (Throwable th) {
                    failedCount.incrementAndGet();
                    JavaAgent.logger.log(Level.WARN, "[OnDemandTasksHandler] Task failed: " + task, th);
                } finally {
                    runningTasks.remove(task);
                }
            }
        }, "ondemand-" + task.getTaskName()).start();
    }

    /**
     * Stops the handler, drops the queued tasks and aborts the running HEAVY tasks. LITE tasks are
     * short and are left to finish.
     *
     * @return true when every running HEAVY task accepted the abort
     */
    public static boolean shutdown() {
        isRunning = false;
        Thread thread = handlerThread;
        if (thread != null) {
            thread.interrupt();
        }
        taskQueue.clear();
        boolean allAborted = true;
        for (OnDemandTask task : runningTasks) {
            if (task.getWeightage() == OnDemandTask.TaskWeightage.HEAVY) {
                try {
                    allAborted &= task.abortTask();
                } catch (Throwable th) {
                    allAborted = false;
                    JavaAgent.logger.log(Level.WARN, "[OnDemandTasksHandler] Unable to abort task " + task, th);
                }
            }
        }
        return allAborted;
    }

    public static String getOnDemandTaskStats() {
        return "ON DEMAND tasks - queued: " + taskQueue.size() + ", running: " + runningTasks + ", completed: "
                + completedCount.get() + ", failed: " + failedCount.get();
    }
}
