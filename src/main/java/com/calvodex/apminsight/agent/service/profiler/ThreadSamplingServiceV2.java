/*
 * Takes one snapshot of all threads through ThreadMxBeanUtil and feeds it into a shared
 * ProfilerDatav2. It orders threads by CPU time, optionally keeps only the busiest, and adds the
 * stack of each working, non-agent thread. It then records the top CPU threads, re-sorts the same
 * list by allocated bytes and records the top memory threads. When requested, the raw dump is
 * written to a file in a finally block, so it is kept even if sampling fails or is interrupted.
 */
package com.calvodex.apminsight.agent.service.profiler;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.jvm.monitor.ThreadMxBeanUtil;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.threads.ThreadDumpService;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThreadSamplingServiceV2 implements Runnable
{
    /**
     * Same idle-method rule as the first sampler, also covering accept0.
     */
    private static final Set<String> IDLE_METHODS = new HashSet<>(Arrays.asList("wait","poll","epollWait","park","sleep","accept","accept0","socketAccept"));

    private ProfilerDatav2 profilerData;
    private int numberOfThreads;
    /**
     * Size of each of the high-CPU and high-memory lists; clamped below to the number of sampled
     * threads.
     */
    private int topN;
    private boolean saveThisDump;

	public ThreadSamplingServiceV2(ProfilerDatav2 profilerData, int numberOfThreads,int topNThreads, boolean saveThisDump) {
		this.profilerData = profilerData;
        this.numberOfThreads = numberOfThreads;
        this.topN = topNThreads;
        this.saveThisDump = saveThisDump;
	}

	public void run()
	{
	    // Declared outside the try so the finally block can still save the dump if sampling fails.
	    ThreadInfo[] dump = null;
        try {
            dump = ThreadMxBeanUtil.dumpAllThreads(false);
            List<ThreadInfo> allThreadsInfo = new ArrayList<ThreadInfo>(Arrays.asList(dump));

            // Highest CPU time first
            Collections.sort(allThreadsInfo, new Comparator<ThreadInfo>() {
                @Override
                public int compare(ThreadInfo tInfo1, ThreadInfo tInfo2) {

                    try {
                        long t1 = ThreadMxBeanUtil.getThreadTotalCpuTimeInNanoSec(tInfo1.getThreadId());
                        long t2 = ThreadMxBeanUtil.getThreadTotalCpuTimeInNanoSec(tInfo2.getThreadId());
                        // Threads with zero or negative CPU time, such as when it is unavailable,
                        // sort after those with a positive time: t1=-1, t2=500 returns 1, placing
                        // tInfo1 later; two such threads compare equal.
                        if(t1<=0 || t2<=0){
                            return (t1 <= 0 && t2 <= 0) ? 0 : (t1 <= 0 ? 1 : -1);
                        }
                        // Descending by CPU time: t1=200, t2=900 returns 1, so the busier thread
                        // comes first.
                        return (t1 < t2) ? 1 : ((t1 == t2) ? 0 : -1);
                    } catch (Throwable e) {

                    }
                    return 0;
                }
            });
            if (numberOfThreads > 0) {
                numberOfThreads = allThreadsInfo.size() < numberOfThreads ? allThreadsInfo.size() : numberOfThreads;
                // Cuts to a view of the busiest threads; a value of zero or less leaves all
                // threads in, and the field keeps the clamped value for later runs.
                allThreadsInfo = allThreadsInfo.subList(0,numberOfThreads);
            }
            for (ThreadInfo threadInfo : allThreadsInfo) {
                if (Thread.currentThread().isInterrupted()) {
                    JavaAgent.logger.info("[ThreadSamplingService] Thread is interrupted. Thread Sampling stopped");
                    // Returning here still runs the finally block, so a requested dump is saved,
                    // but the high-CPU and high-memory lists are not set.
                    return;
                }
                if (isProfilableThread(threadInfo)) {
                    profilerData.addStackTrace(threadInfo.getStackTrace());
                }
            }
            topN = topN > allThreadsInfo.size() ? allThreadsInfo.size() : topN;
            // Taken right after the CPU sort, before the list is reordered by memory below.
            profilerData.setHighCPUThreads(allThreadsInfo.subList(0,topN));

            // Highest allocated bytes first
            Collections.sort(allThreadsInfo, new Comparator<ThreadInfo>() {
                @Override
                public int compare(ThreadInfo tInfo1, ThreadInfo tInfo2) {

                    try {
                        return Long.compare(ThreadMxBeanUtil.getThreadAllocatedBytes(tInfo2.getThreadId()), ThreadMxBeanUtil.getThreadAllocatedBytes(tInfo1.getThreadId()));
                    } catch (Throwable e) {

                    }

                    return 0;
                }
            });
            profilerData.setHighMemoryThreads(allThreadsInfo.subList(0,topN));
        }catch (Throwable th){
            JavaAgent.logger.log(Level.WARN,"Error occurred while sample profiling the threads.",th);
        }finally {
            if (dump != null && saveThisDump) {
                try {
                    ThreadDumpService dumpService = new ThreadDumpService(saveThisDump, null);
                    File dumpFile = dumpService.dumpToFile(dump);
                    profilerData.saveDump(dumpFile);
                } catch (Throwable th) {
                    JavaAgent.logger.log(Level.WARN, "Unable to save dump file, error occurred.", th);
                }
            }
        }
        JavaAgent.logger.log(Level.DEBUG, "[ThreadSamplingService] Sampling completed.");
	}

    private boolean isProfilableThread(ThreadInfo threadInfo){

        if (threadInfo != null && threadInfo.getThreadState() == Thread.State.RUNNABLE) {

            if (WorkerThreadFactory.getInstance().isAgentThread(threadInfo.getThreadId())) {
                return false;
            }
            if (threadInfo.getStackTrace().length==0){
                return false;
            }
            String currentExecutingMethod = threadInfo.getStackTrace()[0].getMethodName();

            if (IDLE_METHODS.contains(currentExecutingMethod)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
	
}
