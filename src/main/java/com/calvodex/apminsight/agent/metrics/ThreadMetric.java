package com.calvodex.apminsight.agent.metrics;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One snapshot of the JVM's threads, taken when the object is created. JvmMetric reads the
 * fields directly.
 */
public class ThreadMetric {

    /**
     * Each deadlocked thread id maps to [name, state, lock name, lock owner id, lock owner name].
     */
    LinkedHashMap<Long, List> deadlockedThreads = new LinkedHashMap<Long, List>();
    long totalStartedCount;
    /**
     * CPU load of the whole JVM process in percent, or -1 where the JVM does not report it.
     */
    double cpuUtil = -1;
    int liveCount;
    int daemonCount;
    int peakCount;
    /**
     * Threads in WAITING or TIMED_WAITING state.
     */
    int sleepCount;
    /**
     * CPU and user time of the live threads in milliseconds; 0 where thread CPU time is not
     * measured.
     */
    long totalCpuTime;
    long totalUserTime;
    int blockedThreadsCount;

    public ThreadMetric() {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        totalStartedCount = threadMXBean.getTotalStartedThreadCount();
        liveCount = threadMXBean.getThreadCount();
        daemonCount = threadMXBean.getDaemonThreadCount();
        peakCount = threadMXBean.getPeakThreadCount();

        OperatingSystemMXBean osMXBean = ManagementFactory.getOperatingSystemMXBean();
        if (osMXBean instanceof com.sun.management.OperatingSystemMXBean) {
            double processCpuLoad = ((com.sun.management.OperatingSystemMXBean) osMXBean).getProcessCpuLoad();
            cpuUtil = processCpuLoad < 0 ? -1 : processCpuLoad * 100;
        }

        boolean measureCpuTime = threadMXBean.isThreadCpuTimeSupported() && threadMXBean.isThreadCpuTimeEnabled();
        long cpuTimeNanos = 0;
        long userTimeNanos = 0;
        for (ThreadInfo threadInfo : threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds())) {
            if (threadInfo == null) {
                continue; // the thread ended meanwhile
            }
            switch (threadInfo.getThreadState()) {
                case BLOCKED:
                    blockedThreadsCount++;
                    break;
                case WAITING:
                case TIMED_WAITING:
                    sleepCount++;
                    break;
                default:
                    break;
            }
            if (measureCpuTime) {
                // -1 for a thread that ended after getThreadInfo.
                cpuTimeNanos += Math.max(threadMXBean.getThreadCpuTime(threadInfo.getThreadId()), 0);
                userTimeNanos += Math.max(threadMXBean.getThreadUserTime(threadInfo.getThreadId()), 0);
            }
        }
        totalCpuTime = TimeUnit.NANOSECONDS.toMillis(cpuTimeNanos);
        totalUserTime = TimeUnit.NANOSECONDS.toMillis(userTimeNanos);

        long[] deadlockedIds = threadMXBean.findDeadlockedThreads();
        if (deadlockedIds != null) {
            for (ThreadInfo threadInfo : threadMXBean.getThreadInfo(deadlockedIds)) {
                if (threadInfo != null) {
                    deadlockedThreads.put(threadInfo.getThreadId(), Arrays.asList(threadInfo.getThreadName(), threadInfo.getThreadState().toString(),
                            threadInfo.getLockName(), threadInfo.getLockOwnerId(), threadInfo.getLockOwnerName()));
                }
            }
        }
    }
}
