/*
 * Lazily creates one shared single-thread scheduled executor with threads from
 * WorkerThreadFactory; every caller gets the same instance, so all scheduled tasks run one after
 * another on that thread.
 */
package com.calvodex.apminsight.agent.memoryleaks.monitor.collections;

import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * One scheduler, on a single agent thread, for all periodic work of leak detection.
 */
public class SchedulerManager {

    private static volatile ScheduledExecutorService globalScheduler;

    public static ScheduledExecutorService getGlobalScheduler() {
        if (globalScheduler == null) {
            synchronized (SchedulerManager.class) {
                // Checked again under the class lock so two racing threads create only one
                // executor; volatile makes the assigned executor visible to threads that skip the
                // lock.
                if (globalScheduler == null) {
                    globalScheduler = Executors.newSingleThreadScheduledExecutor(WorkerThreadFactory.getInstance());
                }
            }
        }
        return globalScheduler;
    }
}
