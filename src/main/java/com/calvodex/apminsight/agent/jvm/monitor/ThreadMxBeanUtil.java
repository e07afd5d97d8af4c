package com.calvodex.apminsight.agent.jvm.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Thread CPU time, allocated bytes and thread dumps from the JVM's ThreadMXBean. Every getter
 * returns -1 where the JVM cannot measure the value or the measurement is turned off.
 */
public class ThreadMxBeanUtil {

    private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    /**
     * Null on JVMs whose bean does not offer allocated bytes.
     */
    private static com.sun.management.ThreadMXBean allocationMXBean;

    private static boolean isCpuTimeSupported = false;
    private static boolean isAllocatedMemorySupported = false;

    /**
     * Turns on thread CPU time and allocation measurement where the JVM supports them.
     */
    public static void initialize() {
        try {
            if (threadMXBean.isThreadCpuTimeSupported()) {
                if (!threadMXBean.isThreadCpuTimeEnabled()) {
                    threadMXBean.setThreadCpuTimeEnabled(true);
                }
                isCpuTimeSupported = threadMXBean.isCurrentThreadCpuTimeSupported();
            }
        } catch (Throwable th) {
            isCpuTimeSupported = false;
        }
        try {
            if (threadMXBean instanceof com.sun.management.ThreadMXBean) {
                com.sun.management.ThreadMXBean sunBean = (com.sun.management.ThreadMXBean) threadMXBean;
                if (sunBean.isThreadAllocatedMemorySupported()) {
                    if (!sunBean.isThreadAllocatedMemoryEnabled()) {
                        sunBean.setThreadAllocatedMemoryEnabled(true);
                    }
                    allocationMXBean = sunBean;
                    isAllocatedMemorySupported = true;
                }
            }
        } catch (Throwable th) {
            // The com.sun.management interface is missing on some JVMs.
            isAllocatedMemorySupported = false;
        }
    }

    public static long getCurrThreadTotalCpuTimeInNanoSec() {
        if (!isCpuTimeSupported) {
            return -1;
        }
        try {
            return threadMXBean.getCurrentThreadCpuTime();
        } catch (Throwable th) {
            return -1;
        }
    }

    public static long getThreadTotalCpuTimeInNanoSec(long threadId) {
        if (!isCpuTimeSupported) {
            return -1;
        }
        try {
            return threadMXBean.getThreadCpuTime(threadId);
        } catch (Throwable th) {
            return -1;
        }
    }

    public static long getCurrThreadAllocatedBytes() {
        return getThreadAllocatedBytes(Thread.currentThread().getId());
    }

    public static long getThreadAllocatedBytes(long threadId) {
        if (!isAllocatedMemorySupported) {
            return -1;
        }
        try {
            return allocationMXBean.getThreadAllocatedBytes(threadId);
        } catch (Throwable th) {
            return -1;
        }
    }

    /**
     * @param lockedInfo also collect the monitors and synchronizers each thread holds, where the
     *                   JVM supports it
     */
    public static ThreadInfo[] dumpAllThreads(boolean lockedInfo) {
        return threadMXBean.dumpAllThreads(lockedInfo && threadMXBean.isObjectMonitorUsageSupported(),
                lockedInfo && threadMXBean.isSynchronizerUsageSupported());
    }

    /**
     * Stack traces of the given threads, full depth. An entry is null for a thread that has ended.
     */
    public static ThreadInfo[] getThreadInfo(long[] threadIds) {
        return threadMXBean.getThreadInfo(threadIds, Integer.MAX_VALUE);
    }
}
