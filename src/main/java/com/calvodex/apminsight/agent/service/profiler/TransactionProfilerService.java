package com.calvodex.apminsight.agent.service.profiler;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.jvm.monitor.ThreadMxBeanUtil;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.management.ThreadInfo;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * While an on-demand thread profile runs, keeps the IDs of the threads that are inside a
 * transaction and, on each run, adds their current stacks to the profile. Only one profile runs at
 * a time, so the state is static.
 */
public class TransactionProfilerService implements Runnable {

    /**
     * Read on every tracker attach, so callers return at once while no profile runs.
     */
    private static volatile boolean isProfilingActive = false;

    private static final Set<Long> txnThreadIds = ConcurrentHashMap.newKeySet();

    private final ProfilerDatav2 profilerData;

    public TransactionProfilerService(ProfilerDatav2 profilerData) {
        this.profilerData = profilerData;
        txnThreadIds.clear();
        isProfilingActive = true;
    }

    public static void addTxnToProfiler(long threadId) {
        if (!isProfilingActive) {
            return;
        }
        txnThreadIds.add(threadId);
    }

    public static void removeTxnFromProfiler(long threadId) {
        if (!isProfilingActive) {
            return;
        }
        txnThreadIds.remove(threadId);
    }

    @Override
    public void run() {
        if (!isProfilingActive || txnThreadIds.isEmpty()) {
            return;
        }
        try {
            long[] ids = new long[txnThreadIds.size()];
            int count = 0;
            for (Iterator<Long> iterator = txnThreadIds.iterator(); iterator.hasNext() && count < ids.length; ) {
                ids[count++] = iterator.next();
            }
            ThreadInfo[] infos = ThreadMxBeanUtil.getThreadInfo(count == ids.length ? ids : Arrays.copyOf(ids, count));
            for (int i = 0; i < infos.length; i++) {
                if (infos[i] == null) {
                    // The thread has ended without leaving its transaction.
                    txnThreadIds.remove(ids[i]);
                    continue;
                }
                profilerData.addStackTrace(infos[i].getStackTrace());
            }
        } catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN, "[TransactionProfilerService] Unable to sample transaction threads", th);
        }
    }

    /**
     * Ends the profile: later attaches are ignored again.
     */
    public void reset() {
        isProfilingActive = false;
        txnThreadIds.clear();
    }
}
