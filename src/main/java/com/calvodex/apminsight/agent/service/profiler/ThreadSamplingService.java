/*
 * Runs one sampling pass over the JVM's threads per call to run. It takes a shallow snapshot of
 * every thread and can cut that to the busiest threads by CPU time. It then fetches a deeper stack
 * for each thread that is runnable, not reported by WorkerThreadFactory as an agent thread, and
 * not in an idle call. Frames that SmartPackageFilter accepts as user code, plus each top frame,
 * go into a ProfilerData per thread id in the map the caller supplies, so repeated runs add to the
 * same entries.
 */
package com.calvodex.apminsight.agent.service.profiler;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.smart.SmartPackageFilter;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ThreadSamplingService implements Runnable
{
    /**
     * Method names that, on top of a runnable thread's stack, mark it as waiting rather than
     * working; a method of any class with one of these bare names counts.
     */
    private static final Set<String> IDLE_METHODS = new HashSet<>(Arrays.asList("wait","poll","epollWait","park","sleep","accept","socketAccept"));

    private Map<Long, ProfilerData> profilerData;
	private int profilingStacktraceDepth;
    /**
     * Zero or less means every thread is sampled; a positive value caps the pass to that many of
     * the highest-CPU threads.
     */
    private int numberOfThreads;

	public ThreadSamplingService(Map<Long, ProfilerData> profilerData, int profilingStacktraceDepth, int numberOfThreads) {
		this.profilerData = profilerData;
        this.profilingStacktraceDepth = profilingStacktraceDepth;
        this.numberOfThreads = numberOfThreads;
	}

	public void run()
	{
        try {
            Thread.currentThread().setName("apminsight-thread-sampler");
            ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();

            // Depth 1 keeps this snapshot of all threads cheap, since only the top frame is needed
            // to pick threads; the full stack is fetched later for each chosen thread.
            ThreadInfo[] allThreadsInfo = threadMxBean.getThreadInfo(threadMxBean.getAllThreadIds(), 1);

            if (numberOfThreads > 0) {
                // Highest CPU time first, then keep only the first numberOfThreads
                Arrays.sort(allThreadsInfo, new Comparator<ThreadInfo>() {
                    @Override
                    public int compare(ThreadInfo tInfo1, ThreadInfo tInfo2) {

                        try {
                            // Arguments are swapped so larger CPU times come first; if a CPU time
                            // lookup throws, the pair is treated as equal.
                            return Long.compare(threadMxBean.getThreadCpuTime(tInfo2.getThreadId()), threadMxBean.getThreadCpuTime(tInfo1.getThreadId()));
                        } catch (Throwable e) {

                        }
                        return 0;
                    }
                });
                // Clamps the cap to the threads found, e.g. 5 threads with a cap of 10 gives 5;
                // the field itself keeps the clamped value for later runs.
                numberOfThreads = allThreadsInfo.length < numberOfThreads ? allThreadsInfo.length : numberOfThreads;

                ThreadInfo[] allThreadsInfos = new ThreadInfo[numberOfThreads];
                System.arraycopy(allThreadsInfo, 0, allThreadsInfos, 0, numberOfThreads);
                allThreadsInfo = allThreadsInfos;
                allThreadsInfos = null;
            }
            for (ThreadInfo threadInfo : allThreadsInfo) {
                // Checked once per thread so an interrupted sampler stops between threads;
                // returning here skips the completion log below.
                if (Thread.currentThread().isInterrupted()) {
                    JavaAgent.logger.info("[ThreadSamplingService] Thread is interrupted. Thread Sampling stopped");
                    return;
                }
                if (isProfilableThread(threadInfo)) {
                    try {
                        JavaAgent.logger.trace("Sampling thread: " + threadInfo.getThreadName());
                        // A second lookup at the configured depth; if the thread ended after the
                        // snapshot this can give null or an empty trace, which throws here or at
                        // the top-frame read below and is logged as a per-thread warning.
                        StackTraceElement[] stacktrace = threadMxBean.getThreadInfo(threadInfo.getThreadId(), profilingStacktraceDepth).getStackTrace();

                        ProfilerData profilerData = this.profilerData.get(threadInfo.getThreadId());
                        // Entries are created on a thread's first sample and reused by later
                        // passes.
                        if (profilerData==null) {
                            profilerData = new ProfilerData(threadInfo.getThreadId());
                            this.profilerData.put(threadInfo.getThreadId(),profilerData);
                        }
                        for (StackTraceElement stacktraceElement : stacktrace) {
                            String className = stacktraceElement.getClassName();
                            if (SmartPackageFilter.getInstance().isUserPackage(className)) {
                                profilerData.addProfilerData(className + ":" + stacktraceElement.getMethodName());
                                JavaAgent.logger.trace("Adding method for tracking: " + stacktraceElement.toString());
                            }
                        }
                        // The top frame is recorded whether or not it is user code.
                        profilerData.addCurrentMethod(stacktrace[0].toString());

                    } catch (Exception e) {
                        JavaAgent.logger.warn("Exception while profiling thread (Thread might have died recently). Exception: " + e.getMessage());
                    }

                }
            }
        }catch (Throwable th){
            JavaAgent.logger.log(Level.WARN,"Error occurred while profiling the threads.",th);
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
